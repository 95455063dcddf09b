/*
 * Wraps one GitLab API connection for the CI commands. Each public query first resolves the
 * project from its web URL, then reads either its open merge requests or its tags. The connection
 * is built lazily on the first getInstance call, from the GITLAB_URL host and the CI_PUSH_TOKEN
 * token, and is then shared. An unknown project prints an error and ends the JVM with exit status
 * 2. A failed list query prints its stack trace and falls back to an empty result or the default
 * version 0.0.1.
 */
package com.tds.ci.gitlab;

import com.tds.ci.util.EnvUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.gitlab4j.api.Constants;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.MergeRequest;
import org.gitlab4j.api.models.MergeRequestFilter;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.api.models.Tag;

/**
 * @Description: Gitlab 访问
 */
public class TdsGitLabClient {
    private static TdsGitLabClient client;
    private GitLabApi api;
    /**
     * This is read once at class load. Stripping it from a URL only yields a project path when the
     * URL contains this exact string, trailing slash included.
     */
    public static final String host = System.getenv().getOrDefault("GITLAB_URL", "https://git.vendor.example/");

    /**
     * Only the first call reads CI_PUSH_TOKEN; every later call returns the same client.
     */
    public static TdsGitLabClient getInstance() {
        if (null == client) {
            String gitlabToken = EnvUtil.getOrAssert("CI_PUSH_TOKEN");
            client = new TdsGitLabClient();
            client.api = new GitLabApi(host, gitlabToken);
        }
        return client;
    }

    public String getMRLogs(String projectPath) {

        Project project = null;
        try {
            // Removing the host turns a project URL, such as the host followed by team/app, into
            // the path team/app that the lookup expects.
            project = api.getProjectApi().getProject(projectPath.replace(host, ""));
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        // A failed lookup leaves project null, so the process exits here instead of failing on
        // project.getId() below.
        if (null == project) {
            EnvUtil.errput(projectPath + "not exist");
            System.exit(2);
        }

        MergeRequestFilter filter = new MergeRequestFilter();
        filter.setProjectId(project.getId());
        //只查看开启状态的
        filter.setState(Constants.MergeRequestState.OPENED);
        List<MergeRequest> mergeRequests = new ArrayList<MergeRequest>();
        try {
            // If this query fails, the list stays empty and the method returns an empty string.
            mergeRequests = api.getMergeRequestApi().getMergeRequests(filter);
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        StringBuilder mrLogs = new StringBuilder();

        mergeRequests.stream().forEach(i -> {
            // Each line uses Slack's <url|text> link form: the merge request URL, then "- ", the
            // title, three spaces and the author name as the text. It is followed by @ and the
            // update time, or the creation time when there is none, formatted in GMT+8.
            Date date = i.getUpdatedAt() == null ? i.getCreatedAt() : i.getUpdatedAt();
            mrLogs.append("<").append(i.getWebUrl()).append("|").append("- ").append(i.getTitle() + "   " + i.getAuthor().getName()).append(">").append("@" + format.format(date)).append("\n");
        });
        return mrLogs.toString();
    }

    public List<String> getMrs(String projectPath){

        Project project = null;
        List<String> result = new ArrayList<>();
        try {
            project = api.getProjectApi().getProject(projectPath.replace(host, ""));
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        if (null == project) {
            EnvUtil.errput(projectPath + "not exist");
            System.exit(2);
        }

        MergeRequestFilter filter = new MergeRequestFilter();
        filter.setProjectId(project.getId());
        //只查看开启状态的
        filter.setState(Constants.MergeRequestState.OPENED);
        List<MergeRequest> mergeRequests = new ArrayList<MergeRequest>();
        try {
            mergeRequests = api.getMergeRequestApi().getMergeRequests(filter);
            // Only the source branch names are kept, one per open merge request, in the order the
            // API returned them.
            mergeRequests.stream().forEach(i->{
                result.add(i.getSourceBranch());
            });
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getLatestTag(String projectPath) {
        Project project = null;
        try {
            project = api.getProjectApi().getProject(projectPath.replace(host, ""));
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        if (null == project) {
            EnvUtil.errput(projectPath + "not exist");
            System.exit(2);
        }
        List<Tag> tags = null;
        try {
            tags = api.getTagsApi().getTags(project.getId());
        } catch (GitLabApiException e) {
            e.printStackTrace();
        }
        // No tags, or a failed tag query, yields the default 0.0.1.
        if(null == tags || tags.size()==0){
            return "0.0.1";
        }
        String tag = null;
        //跳过nb-开头的tag
        for (int i = 0; i < tags.size(); i++) {
            if(!tags.get(i).getName().toLowerCase().startsWith("nb-")){
                tag = tags.get(i).getName();
                break;
            }
        }
        if(null == tag){
            tag = "0.0.1";
        }
        //去掉开头的v
        if (tag.toLowerCase().startsWith("v")) {
            tag = tag.substring(1);
        }
        return tag;
    }


}
