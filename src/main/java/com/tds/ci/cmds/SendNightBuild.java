/*
 * Publishes a night build. It collects the project's open merge requests as a log, settles on a
 * version, and sends the log with one artifact to Slack. A single --af file is sent as it is.
 * Otherwise --dir, or failing that the --af list, is zipped into the working directory, uploaded,
 * and then deleted.
 */
package com.tds.ci.cmds;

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

@CommandLine.Command(name = "nb", mixinStandardHelpOptions = true)
public class SendNightBuild implements Callable<Integer> {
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
        // The merge-request log is fetched before the version is settled, so an unknown project
        // ends the JVM here even when --ver is given.
        String mrLogs = TdsGitLabClient.getInstance().getMRLogs(projectPath);
        // Without --ver, the version is the latest non-nb tag plus the short commit hash. For
        // example, tag 1.4.0 and hash a1b2c3d give 1.4.0.a1b2c3d.
        if (null == version) {
            String tag = TdsGitLabClient.getInstance().getLatestTag(projectPath);
            version = tag + "." + System.getenv("CI_COMMIT_SHORT_SHA");
        }

        //项目标题-发布版本号
        String title = EnvUtil.getOrAssert("CI_PROJECT_TITLE") + "-" + version;
        // Exactly one --af file is sent unzipped. In that case --dir is ignored, because --dir
        // only takes precedence on the zip path.
        if (null != archivedFiles && archivedFiles.size() == 1) {
            SlackUtil.sendToSlack(title, mrLogs, archivedFiles.get(0), thread);
        } else {
            // The zip is named after the title. For example, project title app with version
            // 1.4.0.a1b2c3d gives app-1.4.0.a1b2c3d.zip in the current working directory, and an
            // existing file of that name is overwritten.
            File zipFile = new File(System.getProperty("user.dir") + File.separator + title + ".zip");

            FileOutputStream out = new FileOutputStream(zipFile);
            try {
                if (null != dir) {
                    ZipUtil.toZip(dir, out, true);
                } else {
                    ZipUtil.toZip(archivedFiles, out);
                }
            } catch (RuntimeException e) {
                // A runtime failure while zipping ends the command with exit status 2 once the
                // stream is closed; nothing is sent.
                e.printStackTrace();
                return 2;
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Upload exceptions that return here are printed, the zip is still deleted, and the
            // command still returns 0.
            try {
                SlackUtil.sendToSlack(title, mrLogs, zipFile, thread);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The temporary zip is deleted after the upload; a failed upload has already ended
                // the JVM with exit status 2.
                try {
                    zipFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

}
