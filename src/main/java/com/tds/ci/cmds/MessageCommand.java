/*
 * Sends one Slack message built from the --title, --body and --thread options and exits with
 * status 0. Any option that is not given reaches SlackUtil as null.
 */
package com.tds.ci.cmds;

import com.tds.ci.slack.SlackUtil;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * @Description: 发送一条Slack消息
 */
@CommandLine.Command(name = "message")
public class MessageCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"-t", "--title"})
    private String title;

    @CommandLine.Option(names = {"-b", "--body"})
    private String body;

    @CommandLine.Option(names = {"-ts", "--thread"})
    private String thread;

    @Override
    public Integer call() throws Exception {
        SlackUtil.sendMessage(title, body, thread);
        return 0;
    }
}
