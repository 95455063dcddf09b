package com.tds.ci;

import com.tds.ci.cmds.ListOpenMrs;
import com.tds.ci.cmds.MessageCommand;
import com.tds.ci.cmds.NBVersion;
import com.tds.ci.cmds.RelVersion;
import com.tds.ci.cmds.SendNightBuild;
import com.tds.ci.cmds.SendRelease;

import picocli.CommandLine;

@CommandLine.Command(name = "tds-ci", mixinStandardHelpOptions = true,
        subcommands = {ListOpenMrs.class, MessageCommand.class, NBVersion.class, RelVersion.class, SendNightBuild.class, SendRelease.class})
public class Main {

    public static void main(String[] args) {
        System.exit(new CommandLine(new Main()).execute(args));
    }
}
