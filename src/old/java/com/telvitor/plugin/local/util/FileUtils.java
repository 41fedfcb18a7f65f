/*
 * Deletes every file ending in ".db" inside the folder that MediaDB reports as its database path,
 * and logs each deletion or failure. A nested FilenameFilter picks names by suffix, and the static
 * method lists and deletes the matches one by one.
 */
package com.telvitor.plugin.local.util;

import android.text.TextUtils;

import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FilenameFilter;

public class FileUtils {

    public static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Accepts a name only if it ends with the given suffix, case-sensitive; the directory argument
     * is not used.
     */
    public static class FileFilter implements FilenameFilter {
        private String fileExtension;

        public FileFilter(String fileExtension) {
            this.fileExtension = fileExtension;
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(fileExtension);
        }
    }

    public static boolean deleteOldCacheDB(){
        boolean isDelete = false;
        String pathDB = "";
        try {
            pathDB = MediaDB.getInstance().getDBPath();
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
            // If the database path cannot be read, nothing is deleted and false is returned.
            return isDelete;
        }

        if (!TextUtils.isEmpty(pathDB)) {
            FileFilter fileFilter = new FileFilter(".db");
            File[] files = new File(pathDB).listFiles(fileFilter);
            if (files != null && files.length != 0) {
                for (File file : files) {
                    if (file.exists()) {
                        String tempName = file.getAbsolutePath();
                        if (file.delete()) {
                            Logger.d(TAG, "delete DB file name @ "+tempName);
                        } else {
                            Logger.e(TAG, "not delete DB file name @ "+tempName);
                        }
                    }
                }
                // True means at least one matching file was found, even if some deletions failed;
                // a null listing or no matches leaves it false.
                isDelete = true;
            }
        }
        return isDelete;
    }

}
