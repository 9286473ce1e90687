package com.up.ads.tool.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Text files in the app's files dir.
 */
public class StringUtils {

    public static void saveStringToFile(Context context, String fileName, String content) {
        // Any existing file is overwritten. Write failures are swallowed and leave no sign.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            // the cache is optional
        }
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public static String getStringFromFile(Context context, String fileName) {
        try {
            // The whole file is read into memory. A missing file gives null, not an empty string.
            return new String(Files.readAllBytes(new File(context.getFilesDir(), fileName).toPath()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }
}
