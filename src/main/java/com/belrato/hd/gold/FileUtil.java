package com.belrato.hd.gold;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Plain text file helpers for the stats file and prefix.bin. Missing files read as empty.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static boolean ifFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * All the helpers lock the class, so a write never overlaps a read-and-trim of the same file.
     * With append false, the content is replaced.
     */
    public static synchronized boolean putFileContent(String path, String content, boolean append) {
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write failed " + path, e);
            return false;
        }
    }

    public static synchronized String getFileContent(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        try {
            // The whole file is read into memory.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "read failed " + path, e);
            return "";
        }
    }

    /**
     * Renames only onto a free name, so rows still waiting in the target are never overwritten.
     */
    public static synchronized boolean fileRename(String from, String to) {
        File target = new File(to);
        // Returns false when the target exists or the rename fails, and the source file stays in
        // place.
        return !target.exists() && new File(from).renameTo(target);
    }

    /**
     * Removes the first lineCount lines from the file and returns them, joined by "\n". The file
     * is deleted once nothing is left in it.
     */
    public static synchronized String getAndDeleteFileContentLineByLine(String path, int lineCount) {
        String content = getFileContent(path);
        int end = 0;
        // Example: "a\nb\nc" with lineCount 2 stops at end 4, returns "a\nb" and leaves "c". A
        // last line without "\n" ends at the file's length.
        for (int i = 0; i < lineCount && end < content.length(); i++) {
            int next = content.indexOf('\n', end);
            end = next < 0 ? content.length() : next + 1;
        }
        String rest = content.substring(end);
        // A lineCount of 0 or less leaves the content whole. A missing or empty file is deleted,
        // and "" is returned.
        if (rest.isEmpty()) {
            new File(path).delete();
        } else {
            putFileContent(path, rest, false);
        }
        // Only the one trailing "\n" is dropped.
        return content.substring(0, end).replaceAll("\n$", "");
    }

    /**
     * Takes up to lineCount lines off the front of the file and returns each non-empty one behind
     * prefix, e.g. lines "a" and "b" with prefix "|" give "|a|b".
     */
    public static String getFormattedContent(String path, int lineCount, String lineSeparator, String prefix) {
        StringBuilder builder = new StringBuilder();
        // String.split reads lineSeparator as a regular expression. Empty pieces get no prefix.
        for (String line : getAndDeleteFileContentLineByLine(path, lineCount).split(lineSeparator)) {
            if (!line.isEmpty()) {
                builder.append(prefix).append(line);
            }
        }
        return builder.toString();
    }
}
