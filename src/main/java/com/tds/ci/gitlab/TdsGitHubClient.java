package com.tds.ci.gitlab;

import com.tds.ci.util.EnvUtil;

import java.io.File;
import java.io.IOException;

import org.kohsuke.github.GHRelease;
import org.kohsuke.github.GHReleaseBuilder;
import org.kohsuke.github.GitHub;
import org.kohsuke.github.GitHubBuilder;

/**
 * @Description: 将构建好的release包上传GITHUB
 */
public class TdsGitHubClient {
    private static TdsGitHubClient instance;
    private GitHub gitHub;

    /**
     * Creates one shared instance on first call. If building from GITHUB_TOKEN fails, the error is
     * printed and gitHub stays null.
     */
    public static TdsGitHubClient getInstance() {
        if (null == instance) {
            instance = new TdsGitHubClient();
            try {
                instance.gitHub = new GitHubBuilder().withEndpoint(System.getenv().getOrDefault("GITHUB_API_URL", "https://api.github.com")).withOAuthToken(System.getenv("GITHUB_TOKEN")).build();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    private TdsGitHubClient() {

    }

    /**
     * Creates a release for the tag in the GITHUB_RELEASE_PATH repository and attaches the file as
     * a binary asset. Any failure is reported and ends the JVM with exit status 2.
     */
    public void createRelease(String tag,String description,File file) {
        try {
            GHReleaseBuilder release = this.gitHub.getRepository(System.getenv("GITHUB_RELEASE_PATH")).createRelease(tag);
            GHRelease ghRelease = release.body(description).create();
            ghRelease.uploadAsset(file,"application/octet-stream");
            ghRelease.update();
        } catch (Exception e) {
            EnvUtil.errput("上传Github 错误");
            e.printStackTrace();
            System.exit(2);
        }
    }
}
