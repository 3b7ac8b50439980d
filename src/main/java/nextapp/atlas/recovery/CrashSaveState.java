/*
 * Saves the URL, title, state and site data of a list of windows to a private app file, and reads
 * them back once, but only when the save happened within a short time before the read. write
 * stores a version number, a timestamp, a window count and then four objects per window. The
 * private constructor reads the same fields in the same order, so the two must change together.
 * read deletes the file once it has been parsed and discards results that are too old or dated in
 * the future.
 */
package nextapp.atlas.recovery;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nextapp.atlas.data.site.SiteData;
import nextapp.atlas.model.WindowModel;

public class CrashSaveState {

    /**
     * Maximum age of a save that read still accepts, in milliseconds (15 seconds).
     */
    public static long CRASH_STATE_SURVIVAL_TIME = 15 * 1000L;

    private static final String PATH = "CrashState.save";
    private static final int VERSION = 1;

    /**
     * Every failure, checked or unchecked, is swallowed, so callers get no signal that the save
     * did not complete.
     */
    public static void write(Context context, List<WindowModel> windows) {
        FileOutputStream fOut = null;
        try {
            fOut = context.openFileOutput(PATH, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fOut);

            out.writeInt(VERSION);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(windows.size());
            // Each window contributes exactly four objects, and the constructor's loop relies on
            // this count and order.
            for (WindowModel window : windows) {
                out.writeObject(window.getUrl());
                out.writeObject(window.getTitle());
                out.writeObject(window.getState());
                out.writeObject(window.getSiteData());
            }

            out.close();
        } catch (IOException e) {
        } catch (RuntimeException e) {
        } finally {
            // Closing the raw stream here also covers failures before out.close() was reached,
            // such as an exception inside the loop.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static CrashSaveState read(Context context) {
        File file = context.getFileStreamPath(PATH);
        if (file == null || !file.exists()) {
            return null;
        }

        CrashSaveState state;
        try {
            long time = System.currentTimeMillis();
            state = new CrashSaveState(context);
            // The file is removed once it has been parsed, whether or not the save is then kept,
            // so the same state is offered only once.
            file.delete();
            // With time = 100000, a saveTime of 90000 is kept, 80000 is older than 15000 ms and
            // dropped, and 100500 lies in the future and is dropped too.
            if (state.saveTime > time || state.saveTime < (time - CRASH_STATE_SURVIVAL_TIME)) {
                // Not interesting, as it's out of the time window.
                state = null;
            }
        } catch (IOException ex) {
            Log.d("nextapp.atlas", "Error reading crash state data.", ex);
            state = null;
        }
        return state;
    }

    private final long saveTime;
    private final List<WindowState> crashedWindows;

    private CrashSaveState(Context context) throws IOException {
        FileInputStream fIn = context.openFileInput(PATH);
        try {
            ObjectInputStream in = new ObjectInputStream(fIn);

            int version = in.readInt();
            if (version != VERSION) {
                throw new IOException("Crash data from different version.");
            }

            saveTime = in.readLong();
            int windowCount = in.readInt();
            List<WindowState> crashedWindows = new ArrayList<WindowState>(windowCount);
            for (int i = 0; i < windowCount; i++) {
                try {
                    String url = (String) in.readObject();
                    String title = (String) in.readObject();
                    WindowModel.State state = (WindowModel.State) in.readObject();
                    SiteData siteData = (SiteData) in.readObject();
                    crashedWindows.add(new WindowState(url, title, state, siteData));
                } catch (ClassNotFoundException ex) {
                    // Wrapping the class lookup failure, and below any runtime error such as a
                    // failed cast, in IOException lets read handle every decode problem in its one
                    // catch.
                    throw new IOException(ex);
                } catch (RuntimeException ex) {
                    throw new IOException(ex);
                }
            }

            in.close();
            this.crashedWindows = Collections.unmodifiableList(crashedWindows);
        } finally {
            fIn.close();
        }
    }

    public List<WindowState> getWindowStates() {
        return crashedWindows;
    }

    public static class WindowState {

        public final String url;
        public final String title;
        public final WindowModel.State state;
        public final SiteData siteData;

        private WindowState(String url, String title, WindowModel.State state,
                SiteData siteData) {
            this.url = url;
            this.title = title;
            this.state = state;
            this.siteData = siteData;
        }
    }
}
