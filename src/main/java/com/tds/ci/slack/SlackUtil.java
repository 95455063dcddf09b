/*
 * Posts CI notifications to a Slack channel, either as a file upload with the text as its comment
 * or as a plain message. Both public methods read the token and channel from the environment,
 * build the same bold-title text and post into a thread when one is given or configured. On any
 * failure they end the process with exit code 2 rather than returning to the caller.
 */
package com.tds.ci.slack;

import com.slack.api.Slack;
import com.slack.api.SlackConfig;
import com.slack.api.methods.request.chat.ChatPostMessageRequest;
import com.slack.api.methods.request.files.FilesUploadRequest;
import com.slack.api.methods.response.chat.ChatPostMessageResponse;
import com.slack.api.methods.response.files.FilesUploadResponse;
import com.tds.ci.util.EnvUtil;

import java.io.File;
import java.util.Arrays;

import org.apache.http.util.TextUtils;

public class SlackUtil {

    /**
     * Slack's own API, or the one SLACK_API_URL points at.
     */
    private static Slack getSlack() {
        // EnvUtil.get returns null for unset or blank values, so a whitespace-only SLACK_API_URL
        // also falls back to the default instance.
        String apiUrl = EnvUtil.get("SLACK_API_URL");
        if (null == apiUrl) {
            return Slack.getInstance();
        }
        SlackConfig config = new SlackConfig();
        config.setMethodsEndpointUrlPrefix(apiUrl);
        return Slack.getInstance(config);
    }

    public static void sendToSlack(String title, String message, File file, String thread) {
        Slack slack = getSlack();
        // Both variables are checked before any request is made; a missing one ends the process
        // with code 2 inside getOrAssert.
        String token = EnvUtil.getOrAssert("SLACK_TOKEN");
        String slackChannel = EnvUtil.getOrAssert("SLACK_CHANNEL");
        // An explicit thread wins; a null or empty one falls back to SLACK_THREAD, and if that is
        // unset too, no threadTs is set and the post goes to the channel's top level.
        String slackThread = TextUtils.isEmpty(thread) ? EnvUtil.get("SLACK_THREAD") : thread;
        try {
            StringBuilder content = new StringBuilder();
            // Asterisks render the title bold in Slack: title "Build" and message "ok" give
            // "*Build*\nok".
            content.append("*").append(title).append("*").append("\n");
            content.append(message);
            try {
                FilesUploadRequest.FilesUploadRequestBuilder uploadRequestBuilder = FilesUploadRequest.builder()
                        .file(file)
                        .filename(file.getName())
                        .channels(Arrays.asList(slackChannel))
                        .initialComment(content.toString())
                        .title(file.getName());
                if (!TextUtils.isEmpty(slackThread)) {
                    uploadRequestBuilder.threadTs(slackThread);
                }

                FilesUploadResponse filesUploadResponse = slack.methods(token).filesUpload(uploadRequestBuilder.build());
                System.out.println("upload ok " + filesUploadResponse.isOk());
                if (!filesUploadResponse.isOk()) {
                    // A response that is not ok becomes an exception carrying Slack's error code,
                    // so the catch below prints it and exits with code 2.
                    throw new RuntimeException(filesUploadResponse.getError());
                }
            } catch (Exception e) {
                EnvUtil.errput(e.getMessage());
                e.printStackTrace();
                System.exit(2);
            }
        } catch (Exception e) {
            EnvUtil.errput("通知 Slack 错误");
            e.printStackTrace();
            System.exit(2);
        }
    }

    public static void sendMessage(String title, String message, String thread) {
        Slack slack = getSlack();
        String token = EnvUtil.getOrAssert("SLACK_TOKEN");
        String slackChannel = EnvUtil.getOrAssert("SLACK_CHANNEL");
        String slackThread = TextUtils.isEmpty(thread) ? EnvUtil.get("SLACK_THREAD") : thread;
        try {
            String content = "*" + title + "*\n" + message;
            ChatPostMessageRequest.ChatPostMessageRequestBuilder builder = ChatPostMessageRequest.builder()
                    .channel(slackChannel)
                    .text(content)
                    .asUser(true);

            if (!TextUtils.isEmpty(slackThread)) {
                builder.threadTs(slackThread);
            }
            ChatPostMessageResponse chatPostMessageResponse = slack.methods(token).chatPostMessage(builder.build());
            if (!chatPostMessageResponse.isOk()) {
                throw new RuntimeException(chatPostMessageResponse.getError());
            }
            // Printed only after the ok check; passing this ts back as thread or SLACK_THREAD
            // makes later posts replies to this message.
            System.out.println("threadTs=" + chatPostMessageResponse.getTs());
        } catch (Exception e) {
            EnvUtil.errput("通知 Slack 错误");
            e.printStackTrace();
            System.exit(2);
        }
    }

}
