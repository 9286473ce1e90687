/*
 * Extracts a zip archive entry by entry into a target folder and reports the outcome as an int
 * code.
 */
package com.up.ads.tool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipper {
    /**
     * Callers compare the result against these values: 3 on success and -1 on any Throwable.
     */
    public static final int SUCCESS = 3;
    public static final int FAILED = -1;

    /**
     * Unpacks the archive under destDir; SUCCESS when every entry was written.
     */
    public static int unzip(String zipPath, String destDir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    // ZipInputStream ends each read at the current entry's end, so Files.copy
                    // writes only that entry's bytes.
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return SUCCESS;
        } catch (Throwable e) {
            // Entries written before the failure stay on disk.
            return FAILED;
        }
    }
}
