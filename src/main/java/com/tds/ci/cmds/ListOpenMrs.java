/*
 * Prints the source branch of each open merge request in the project named by CI_PROJECT_URL, one
 * per line, using the shared GitLab client, and exits with status 0.
 */
package com.tds.ci.cmds;

import com.tds.ci.gitlab.TdsGitLabClient;
import com.tds.ci.util.EnvUtil;

import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * @Description: List-mr
 */
@CommandLine.Command(name = "list-mr")
public class ListOpenMrs implements Callable<Integer> {

    @Override
    public Integer call() throws Exception {
        String projectPath = EnvUtil.getOrAssert("CI_PROJECT_URL");
        List<String> mrs = TdsGitLabClient.getInstance().getMrs(projectPath);
        mrs.stream().forEach(i->{
            System.out.println(i);
        });
        return 0;
    }

}
