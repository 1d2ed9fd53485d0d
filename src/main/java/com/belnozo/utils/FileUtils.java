/*
 * Static file helpers. One reads a whole text file into a list of lines. The other deletes a file
 * by path, but only if that file exists.
 */
package com.belnozo.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public final class FileUtils {

    /**
     * @param file
     *            File to read
     * @return All lines of the file, or null if it could not be read
     */
    public static ArrayList<String> getLines(File file) {
        // An empty file yields an empty list, not null, so an empty list and a failed read can be
        // told apart.
        ArrayList<String> stringLines = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = null;
            // readLine strips the line terminators, so each element holds only the text of one
            // line.
            while ((line = br.readLine()) != null) {
                stringLines.add(line);
            }
        } catch (IOException e) {
            // Any IOException discards the lines read so far, including a missing file when the
            // reader is opened, so callers must check for null.
            stringLines = null;
        }
        return stringLines;
    }

    /**
     * @param filename
     *            Path of the file
     * @return True if file deleted, otherwise, false
     */
    public static boolean deleteFile(String filename) {
        File file = new File(filename);
        // A missing file returns false, the same as a failed delete, so callers cannot tell the
        // two cases apart.
        if (file.exists()) {
            return file.delete();
        }

        return false;
    }
}
