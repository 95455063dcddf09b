/*
 * Prints and returns a night-build version: the latest tag not starting with nb-, with any leading
 * v removed, then a dot, then CI_COMMIT_SHORT_SHA. For example, 1.4.0 and a1b2c3d give
 * 1.4.0.a1b2c3d.
 */
package com.tds.ci.cmds;

import com.tds.ci.gitlab.TdsGitLabClient;
import com.tds.ci.util.EnvUtil;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "nb-ver")
public class NBVersion implements Callable<String> {

    @Override
    public String call() throws Exception {
        String projectPath = EnvUtil.getOrAssert("CI_PROJECT_URL");
        String tag = TdsGitLabClient.getInstance().getLatestTag(projectPath);
        String tempVersion = tag + "." + System.getenv("CI_COMMIT_SHORT_SHA");
        System.out.println(tempVersion);
        return tempVersion;
    }

}
