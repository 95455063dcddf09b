package com.tds.ci.util;

import com.tds.ci.Stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ZipUtilTest {

    @TempDir
    Path dir;

    @Test
    void zipsFolderWithOrWithoutItsStructureAndListsOfFiles() throws Exception {
        Path dist = dir.resolve("dist");
        Files.createDirectories(dist.resolve("sub"));
        Files.createDirectories(dist.resolve("empty"));
        Files.writeString(dist.resolve("a.txt"), "A");
        Files.writeString(dist.resolve("sub/b.txt"), "B");

        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        ZipUtil.toZip(dist.toString(), kept, true);
        assertEquals(Map.of("dist/a.txt", "A", "dist/sub/b.txt", "B", "dist/empty/", ""),
                Stub.unzip(new ByteArrayInputStream(kept.toByteArray())));

        ByteArrayOutputStream flat = new ByteArrayOutputStream();
        ZipUtil.toZip(dist.toString(), flat, false);
        assertEquals(Map.of("a.txt", "A", "b.txt", "B"), Stub.unzip(new ByteArrayInputStream(flat.toByteArray())));

        ByteArrayOutputStream files = new ByteArrayOutputStream();
        ZipUtil.toZip(List.of(dist.resolve("a.txt").toFile(), dist.resolve("sub/b.txt").toFile()), files);
        assertEquals(Map.of("a.txt", "A", "b.txt", "B"), Stub.unzip(new ByteArrayInputStream(files.toByteArray())));
    }

    @Test
    void missingFileIsARuntimeException() {
        assertThrows(RuntimeException.class,
                () -> ZipUtil.toZip(List.of(dir.resolve("missing.apk").toFile()), new ByteArrayOutputStream()));
    }
}
