package com.tds.ci;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each command run as `java com.tds.ci.Main <command>` against the stand-ins in stubs/.
 */
class JobsTest {
    static Stub stub;

    @TempDir
    File work;

    @BeforeAll
    static void start() throws Exception {
        stub = new Stub();
    }

    @AfterAll
    static void stop() {
        stub.close();
    }

    Stub.Result run(String... args) throws Exception {
        return stub.run(stub.env(), work, args);
    }

    void dist() throws Exception {
        Path dist = work.toPath().resolve("dist");
        Files.createDirectories(dist.resolve("sub"));
        Files.writeString(dist.resolve("a.txt"), "A");
        Files.writeString(dist.resolve("sub/b.txt"), "B");
    }

    @Test
    void listMrPrintsOpenSourceBranches() throws Exception {
        Stub.Result result = run("list-mr");
        assertEquals(0, result.code(), result.err());
        assertEquals("feature/dark-mode\nfix/login-crash\n", result.out());
    }

    @Test
    void messagePostsToChannelAndThread() throws Exception {
        Stub.Result result = run("message", "-t", "Top", "-b", "first");
        assertTrue(result.out().startsWith("threadTs="), result.out() + result.err());
        stub.received("\"channel\": \"builds\"", "\"text\": \"*Top*\\nfirst\"", "\"thread_ts\": null");

        assertEquals(0, run("message", "-t", "Reply", "-b", "second", "-ts", "111.222").code());
        stub.received("\"channel\": \"builds\"", "\"text\": \"*Reply*\\nsecond\"", "\"thread_ts\": \"111.222\"");
    }

    @Test
    void nbVerIsReleaseTagPlusShortSha() throws Exception {
        assertEquals("1.2.0.ab12cd\n", run("nb-ver").out());
    }

    @Test
    void relVerSkipsNightlyTagsDropsVAndDefaults() throws Exception {
        assertEquals("1.2.0\n", run("rel-ver").out());
        Map<String, String> env = stub.env();
        env.put("CI_PROJECT_URL", env.get("GITLAB_URL") + "group/bare");
        assertEquals("0.0.1\n", stub.run(env, work, "rel-ver").out());
    }

    @Test
    void nbSendsZipOfFolderWithMergeRequestsOrSingleFileAsItIs() throws Exception {
        dist();
        assertEquals(0, run("nb", "--dir", "dist").code());
        stub.received("\"slack_file\"", "\"filename\": \"App-1.2.0.ab12cd.zip\"", "\"initial_comment\": \"*App-1.2.0.ab12cd*\\n"
                + "<http://gitlab.test/group/app/-/merge_requests/1|- Add dark mode   Li Wei>@2026-12-02 11:30:00\\n"
                + "<http://gitlab.test/group/app/-/merge_requests/2|- Fix login crash   Anna Berg>@2026-12-03 16:00:00\\n\"");
        assertEquals(Map.of("dist/a.txt", "A", "dist/sub/b.txt", "B"),
                Stub.unzip(Files.newInputStream(stub.out.resolve("App-1.2.0.ab12cd.zip"))));
        assertFalse(new File(work, "App-1.2.0.ab12cd.zip").exists());

        Files.writeString(work.toPath().resolve("one.apk"), "apk bytes");
        assertEquals(0, run("nb", "--af", "one.apk", "--ver", "9.9").code());
        stub.received("\"slack_file\"", "\"filename\": \"one.apk\"", "\"initial_comment\": \"*App-9.9*\\n<http");
        assertEquals("apk bytes", Files.readString(stub.out.resolve("one.apk")));

        Map<String, String> env = stub.env();
        env.put("SLACK_CHANNEL", "no-such-channel");
        assertEquals(2, stub.run(env, work, "nb", "--dir", "dist").code());
    }

    @Test
    void releaseCreatesGitHubReleaseAndSendsToSlack() throws Exception {
        dist();
        assertEquals(0, run("release", "--dir", "dist").code());
        stub.received("\"github_release\"", "\"repo\": \"tds/app\"", "\"tag_name\": \"1.2.0\"");
        stub.received("\"github_asset\"", "\"name\": \"App-1.2.0.zip\"");
        stub.received("\"slack_file\"", "\"filename\": \"App-1.2.0.zip\"", "\"initial_comment\": \"*App-1.2.0*\\n正式版发布\"");
        assertEquals(Map.of("dist/a.txt", "A", "dist/sub/b.txt", "B"),
                Stub.unzip(Files.newInputStream(stub.out.resolve("App-1.2.0.zip"))));

        assertEquals(2, run("release", "--dir", "dist").code(), "tag 1.2.0 already has a release");
        assertEquals(2, run("release", "--ver", "4.0").code(), "nothing to zip");
        assertFalse(Files.exists(stub.out.resolve("App-4.0.zip")));
    }

    @Test
    void failuresExitWithStatusTwo() throws Exception {
        Map<String, String> env = stub.env();
        env.remove("CI_PROJECT_URL");
        Stub.Result missing = stub.run(env, work, "rel-ver");
        assertEquals(2, missing.code());
        assertTrue(missing.err().contains("CI_PROJECT_URL not set"), missing.err());

        env = stub.env();
        env.put("CI_PROJECT_URL", env.get("GITLAB_URL") + "group/nope");
        assertEquals(2, stub.run(env, work, "list-mr").code());

        env = stub.env();
        env.put("SLACK_TOKEN", "wrong");
        Stub.Result refused = stub.run(env, work, "message", "-t", "T", "-b", "B");
        assertEquals(2, refused.code());
        assertTrue(refused.err().contains("invalid_auth"), refused.err());
    }
}
