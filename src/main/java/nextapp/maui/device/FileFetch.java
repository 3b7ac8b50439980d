/*
 * Reads the first line of a file as text, boolean or integer, and overwrites a file with given
 * text. The readers fall back to null or a caller default when the file is absent, empty or
 * unreadable. The typed readers delegate to firstLine(String), which delegates to firstLine(File).
 */
package nextapp.maui.device;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Reads and writes small device files, such as single-value entries.
 */
public class FileFetch {

    /**
     * After trimming, only "1" or "true" in any case give true. "0", "yes" or an empty line give
     * false, and def is used only when no line was read.
     */
    public static boolean firstLineBoolean(String location, boolean def) {
        String content = firstLine(location);
        if (content == null) {
            return def;
        }
        String text = content.trim();
        if ("1".equals(text)) return true;
        if ("true".equalsIgnoreCase(text)) return true;
        return false;
    }
    
    /**
     * The line is not trimmed, so surrounding spaces or a non-numeric value make parseInt fail and
     * def is returned.
     */
    public static int firstLineInteger(String location, int def) {
        String content = firstLine(location);
        if (content == null)  {
            return def;
        }
        try {
            return Integer.parseInt(content);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String firstLine(String location) {
        if (location == null) return null;
        File file = new File(location);
        return firstLine(file);
    }
    
    /**
     * An empty file makes readLine return null. A missing file also returns null silently, while
     * other I/O errors are logged first.
     */
    public static String firstLine(File file) {
        String out = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file), 256);
            out = in.readLine();
        } catch (FileNotFoundException e) {
            // Ignore.
        } catch (IOException e) {
            Log.d("nextapp.atlas", "File error.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d("nextapp.atlas", "File error.", e);
                }
            }
        }
        return out;
    }
    
    /**
     * FileWriter replaces any existing contents. Errors from write or close propagate to the
     * caller, and close flushes the buffer so the content reaches the file.
     */
    public static void writeFile(File file, String content) throws IOException {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file));
            out.write(content);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
