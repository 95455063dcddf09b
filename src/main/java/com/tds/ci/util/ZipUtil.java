package com.tds.ci.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Zips everything under srcDir. With keepDirStructure the entries keep their paths under the
     * folder's own name, empty folders included; without it every file goes in by its bare name.
     */
    public static void toZip(String srcDir, OutputStream out, boolean keepDirStructure) {
        try {
            ZipOutputStream zos = new ZipOutputStream(out);
            File sourceFile = new File(srcDir);
            compress(sourceFile, zos, sourceFile.getName(), keepDirStructure);
            zos.finish();
        } catch (IOException e) {
            throw new RuntimeException("zip error from ZipUtil", e);
        }
    }

    public static void toZip(List<File> srcFiles, OutputStream out) {
        try {
            ZipOutputStream zos = new ZipOutputStream(out);
            for (File srcFile : srcFiles) {
                compress(srcFile, zos, srcFile.getName(), false);
            }
            zos.finish();
        } catch (IOException e) {
            throw new RuntimeException("zip error from ZipUtil", e);
        }
    }

    private static void compress(File sourceFile, ZipOutputStream zos, String name, boolean keepDirStructure) throws IOException {
        if (!sourceFile.isDirectory()) {
            zos.putNextEntry(new ZipEntry(name));
            Files.copy(sourceFile.toPath(), zos);
            zos.closeEntry();
            return;
        }
        File[] listFiles = sourceFile.listFiles();
        if (listFiles.length == 0) {
            if (keepDirStructure) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
            }
            return;
        }
        for (File file : listFiles) {
            compress(file, zos, keepDirStructure ? name + "/" + file.getName() : file.getName(), keepDirStructure);
        }
    }
}
