/*
 * Publishes a release. It settles on a version, sends the artifact to Slack with a fixed release
 * note, and creates a GitHub release for the version tag with the artifact attached. A single --af
 * file is sent unzipped, to Slack first and then to GitHub. Otherwise --dir, or failing that the
 * --af list, is zipped into the working directory, released on GitHub, sent to Slack, and deleted.
 * The GitHub release body is empty in both paths.
 */
package com.tds.ci.cmds;

import com.tds.ci.gitlab.TdsGitHubClient;
import com.tds.ci.gitlab.TdsGitLabClient;
import com.tds.ci.slack.SlackUtil;
import com.tds.ci.util.EnvUtil;
import com.tds.ci.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "release", mixinStandardHelpOptions = true)
public class SendRelease implements Callable<Integer> {

    @CommandLine.Option(names = "--af", description = "需要发布的产物文件列表", paramLabel = "")
    private List<File> archivedFiles;

    @CommandLine.Option(names = "--dir", description = "需要发布的文件夹， 优先发布文件夹")
    private String dir;

    @CommandLine.Option(names = "--ver")
    String version;

    @CommandLine.Option(names = {"-ts", "--thread"})
    private String thread;

    @Override
    public Integer call() throws Exception {

        String projectPath = EnvUtil.getOrAssert("CI_PROJECT_URL");
        // A missing, empty or blank --ver falls back to the latest non-nb tag with any leading v
        // removed. For example, tag v2.1.0 gives 2.1.0. Unlike the night build, no commit hash is
        // appended.
        if (null == version || version.length() == 0 || version.trim().length() == 0) {
            version = TdsGitLabClient.getInstance().getLatestTag(projectPath);
        }

        //项目标题-发布版本号
        String title = EnvUtil.getOrAssert("CI_PROJECT_TITLE") + "-" + version;

        if (null != archivedFiles && archivedFiles.size() == 1) {
            SlackUtil.sendToSlack(title, "正式版发布", archivedFiles.get(0), thread);
            // Here Slack is sent before the GitHub release, which is the reverse of the order on
            // the zip path below.
            TdsGitHubClient.getInstance().createRelease(version, "", archivedFiles.get(0));
        } else {
            // The zip is named after the title. For example, project title app with version 2.1.0
            // gives app-2.1.0.zip in the working directory, replacing any file of that name.
            File zipFile = new File(System.getProperty("user.dir") + File.separator + title + ".zip");
            FileOutputStream out = new FileOutputStream(zipFile);
            try {
                if (null != dir) {
                    ZipUtil.toZip(dir, out, true);
                } else {
                    ZipUtil.toZip(archivedFiles, out);
                }
            } catch (RuntimeException e) {
                // Nothing is released from a failed zip: exit status 2 once the stream is closed.
                e.printStackTrace();
                return 2;
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A failed GitHub release or Slack upload ends the JVM with exit status 2 before the
            // next step; any other error is printed and the rest still runs.
            try {
                //上传Github
                TdsGitHubClient.getInstance().createRelease(version, "", zipFile);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                SlackUtil.sendToSlack(title, "正式版发布", zipFile, thread);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Deletion runs after both uploads, even when either one threw an exception that
                // was caught above.
                zipFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

}
