package com.tds.ci;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Test helper: runs stubs/services.py on a free port, and the tool as its own java process against it.
 */
public class Stub implements AutoCloseable {
    public record Result(int code, String out, String err) {
    }

    public final Path out;
    private final int port;
    private final Process server;

    public Stub() throws Exception {
        out = Files.createTempDirectory("tds-stub");
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/services.py", "--port", String.valueOf(port),
                "--data", "stubs/data.json", "--out", out.toString())
                .redirectErrorStream(true).redirectOutput(out.resolve("stub.log").toFile()).start();
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Every setting the commands read, pointed at the stub and its seed. */
    public Map<String, String> env() {
        String url = "http://127.0.0.1:" + port;
        Map<String, String> env = new HashMap<>(Map.of(
                "GITLAB_URL", url + "/gitlab/", "CI_PROJECT_URL", url + "/gitlab/group/app",
                "CI_PUSH_TOKEN", "gitlab-test-token", "CI_PROJECT_TITLE", "App", "CI_COMMIT_SHORT_SHA", "ab12cd",
                "SLACK_API_URL", url + "/slack/api/", "SLACK_TOKEN", "xoxb-slack-test-token", "SLACK_CHANNEL", "builds",
                "GITHUB_API_URL", url + "/github", "GITHUB_TOKEN", "github-test-token"));
        env.put("GITHUB_RELEASE_PATH", "tds/app");
        return env;
    }

    public Result run(Map<String, String> env, File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir);
        builder.environment().keySet().removeAll(env().keySet());
        builder.environment().remove("SLACK_THREAD");
        builder.environment().putAll(env);
        File stdout = File.createTempFile("tds-out", ".txt", dir);
        File stderr = File.createTempFile("tds-err", ".txt", dir);
        int code = builder.redirectOutput(stdout).redirectError(stderr).start().waitFor();
        Result result = new Result(code, Files.readString(stdout.toPath()), Files.readString(stderr.toPath()));
        stdout.delete();
        stderr.delete();
        return result;
    }

    /** The first line the stub recorded that holds every part. */
    public String received(String... parts) throws IOException {
        List<String> lines = Files.readAllLines(out.resolve("received.jsonl"));
        return lines.stream().filter(line -> List.of(parts).stream().allMatch(line::contains)).findFirst()
                .orElseThrow(() -> new AssertionError("not received: " + List.of(parts) + " in " + lines));
    }

    /** Entry names and their contents. */
    public static Map<String, String> unzip(InputStream in) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Override
    public void close() {
        server.destroy();
    }
}
