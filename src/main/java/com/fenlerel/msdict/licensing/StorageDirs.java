package com.fenlerel.msdict.licensing;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The folders where the app keeps small files that should outlive a cleared cache: the app's
 * folder on the primary external storage (and, when asked, on removable storage), then its
 * internal files folder. Folders that do not exist are left out.
 */
public final class StorageDirs {

    private StorageDirs() {
    }

    public static List<String> getStorageDirs(Context context, boolean includeRemovable) {
        List<String> dirs = new ArrayList<>();
        File[] external = context.getExternalFilesDirs(null);
        if (external != null) {
            for (int i = 0; i < external.length; i++) {
                // Index 0 is the primary external storage; later entries are removable volumes.
                if (i > 0 && !includeRemovable) {
                    break;
                }
                // Entries can be null for volumes that are not mounted; add skips them.
                add(dirs, external[i]);
            }
        }
        add(dirs, context.getFilesDir());
        return dirs;
    }

    private static void add(List<String> dirs, File dir) {
        // A missing folder is created first, and one that cannot be made is dropped. Each path is
        // listed only once.
        if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
            String path = dir.getPath();
            if (!dirs.contains(path)) {
                dirs.add(path);
            }
        }
    }
}
