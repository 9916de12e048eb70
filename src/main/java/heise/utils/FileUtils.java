/*
 * Static helpers for files and external storage: recursive deletion, a check that a file exists
 * and is non-empty, a list of app-specific external directories, and a mounted-state check. The
 * methods share no state and can be called in any order.
 */
package heise.utils;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class FileUtils {
    /**
     * Deletes depth-first and returns true only if every entry was removed. A null or missing path
     * counts as already deleted and returns true.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean success = true;
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return true;
        } else if (fileOrDirectory.isFile()) {
            success = fileOrDirectory.delete();
        } else {
            String[] children = fileOrDirectory.list();
            if (children != null && children.length > 0) {
                for (String child: children) {
                    // Keeps going after a child fails, so as many entries as possible are removed,
                    // while success records the failure.
                    boolean deleted = deleteRecursive(new File(fileOrDirectory, child));
                    success &= deleted;
                }
            }
            // Short-circuits so the directory itself is not deleted once any child failed, because
            // a non-empty directory cannot be deleted.
            success = success && fileOrDirectory.delete();
        }
        return success;
    }

    public static boolean isFileUsable(File file) {
        // A zero-length file counts as unusable, just as a missing file or null does.
        return file != null && file.exists() && file.length() > 0L;
    }

    public static List<File> getExternalFilesDirs(Context context) {
        // Entries are null for storage that is not available, so they are dropped. The returned
        // list may be empty but is never null.
        File[] all = ContextCompat.getExternalFilesDirs(context, null);
        List<File> dirs = new ArrayList<>();
        if (all != null) {
            for (File dir : all) {
                if (dir != null) {
                    dirs.add(dir);
                }
            }
        }
        return dirs;
    }

    public static boolean isExternalStorageMounted(File path) {
        try {
            // Any exception while querying the state is logged and treated as not mounted.
            return Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(path));
        } catch (Exception e) {
            Timber.e("Failed to retrieve storage state");
            return false;
        }
    }

    public static boolean isExternalStorageMounted(String path) {
        return isExternalStorageMounted(new File(path));
    }
}
