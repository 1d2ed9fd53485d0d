/*
 * Static folder helper: deletes a folder together with everything it holds.
 */
package com.belnozo.utils;

import java.io.File;

public final class DirUtils {

    /**
     * @param dir
     *            Folder to delete
     * @return True if the folder and all its content were deleted, otherwise, false
     */
    public static boolean deleteDir(File dir) {
        // A folder that can't be listed gives null; its delete below then fails if it isn't empty.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteDir(child)) {
                    return false;
                }
            }
        }

        return dir.delete();
    }
}
