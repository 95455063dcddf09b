/*
 * Prints and returns the release version: the project's first listed tag not starting with nb-,
 * with any leading v removed, or 0.0.1 when there is none.
 */
package com.tds.ci.cmds;

import com.tds.ci.gitlab.TdsGitLabClient;
import com.tds.ci.util.EnvUtil;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "rel-ver")
public class RelVersion implements Callable<String> {

    @Override
    public String call() throws Exception {
        String projectPath = EnvUtil.getOrAssert("CI_PROJECT_URL");
        String tag = TdsGitLabClient.getInstance().getLatestTag(projectPath);
        System.out.println(tag);
        return tag;
    }

}
