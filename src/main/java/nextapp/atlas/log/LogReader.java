package nextapp.atlas.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import nextapp.atlas.R;

/**
 * Reads this app's system log through the logcat tool.
 */
public class LogReader {

    /**
     * Runs "logcat -d -v time" limited to the given tags (every level) and returns its last
     * maxLines lines, oldest first. Blocks until logcat ends, so call it off the UI thread. When
     * logcat cannot be run or read (no such tool, as on a desktop JVM) the list holds one line that
     * says so, giving the reason.
     */
    public static List<String> read(Context context, String[] tags, int maxLines) {
        List<String> command = new ArrayList<String>();
        command.add("logcat");
        command.add("-d");
        command.add("-v");
        command.add("time");
        for (String tag : tags) {
            command.add(tag + ":V");
        }
        command.add("*:S");

        Deque<String> lines = new ArrayDeque<String>();
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if (maxLines <= 0) {
                        continue;
                    }
                    if (lines.size() == maxLines) {
                        lines.removeFirst();
                    }
                    lines.addLast(line);
                }
            } finally {
                in.close();
            }
            process.waitFor();
        } catch (IOException e) {
            Log.w("nextapp.atlas", "Unable to read log.", e);
            return Collections.singletonList(context.getString(R.string.log_reader_error, e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Collections.emptyList();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return new ArrayList<String>(lines);
    }
}
