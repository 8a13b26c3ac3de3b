package com.fenlerel.msdict.engine.format.io;

import java.io.File;

/**
 * File helpers of the dictionary storage.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes the file or the folder with everything in it. True when nothing is left at path.
     */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles answers null when the folder cannot be listed; then only the folder itself is
        // tried.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // Results of the children are ignored. A child left behind makes the folder's
                // delete fail, and that shows in the result.
                delete(child);
            }
        }
        // Also true when nothing existed at the path to begin with.
        return file.delete() || !file.exists();
    }
}
