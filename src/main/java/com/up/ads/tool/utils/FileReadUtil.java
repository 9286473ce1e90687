/*
 * Copies one file to another path, creating the destination's parent folders first and overwriting
 * any file already there.
 */
package com.up.ads.tool.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileReadUtil {

    public static void copyFile(String src, String dest) throws IOException {
        File destFile = new File(dest);
        destFile.getParentFile().mkdirs();
        Files.copy(new File(src).toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
