/*
 * Records browsing history in a SQLite table named history, managed by a private SQLiteOpenHelper
 * that recreates the table on any version change. New visits go through addEntry, which wraps each
 * one as a HistoryEntry on a synchronized queue and then drains the queue into the database on the
 * calling thread. purgeOld and clear delete rows by age, and the two query methods return cursors
 * sorted newest first, which the caller must close. Errors are logged, and the deleting methods
 * report them by returning false.
 */
package nextapp.atlas.data.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nextapp.atlas.Atlas;
import nextapp.atlas.Settings;
import nextapp.maui.sql.WhereClauseBuilder;

public class HistoryStore {
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "History.db";
        
        public DatabaseHelper() {
            // Reads the outer store's context field, so context must be assigned before the helper
            // is constructed.
            super(context, DATABASE_NAME, null, Atlas.CURRENT_DB_VERSION_HISTORY);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("nextapp.atlas", DATABASE_NAME + " Creating history database version: 1");
            db.execSQL("CREATE TABLE " + TABLE_HISTORY + " " +
                    "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    HistoryColumns.TIME + " INTEGER NOT NULL, " +
                    HistoryColumns.URL + " TEXT, " +
                    HistoryColumns.SITE + " TEXT, " +
                    HistoryColumns.TITLE + " TEXT, " +
                    HistoryColumns.WINDOW_ID + " INTEGER NOT NULL " +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("nextapp.atlas", "Upgrading history database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data.");
            // Any version change drops the table, so all stored history is lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
            onCreate(db);
        }
    }
    
    public static class HistoryColumns implements BaseColumns {
        public static final String TIME = "time";
        public static final String URL = "url";
        public static final String SITE = "site";
        public static final String TITLE = "title";
        public static final String WINDOW_ID = "window_id";
    }
    
    /**
     * Positions within QUERY_COLUMNS_HISTORY, which lists URL before TIME, unlike the table's
     * column order; keep the two in step.
     */
    public static interface QueryColumnsHistoryIndices {
        public static final int _ID = 0;
        public static final int URL = 1;
        public static final int SITE = 2;
        public static final int TITLE = 3;
        public static final int TIME = 4;
        public static final int WINDOW_ID = 5;
    }
    
    static final String TABLE_HISTORY = "history";
    
    private static final String[] QUERY_COLUMNS_HISTORY;
    
    static {
        QUERY_COLUMNS_HISTORY = new String[] { HistoryColumns._ID, HistoryColumns.URL, HistoryColumns.SITE, HistoryColumns.TITLE, 
                HistoryColumns.TIME, HistoryColumns.WINDOW_ID };
    }
    
    private final Context context;
    private final DatabaseHelper dbHelper;
    /**
     * Holds entries waiting to be written; it is a synchronized list so that concurrent adds and
     * removes keep it consistent.
     */
    private final List<HistoryEntry> queue;
    
    public HistoryStore(Context context) {
        this.context = context;
        queue = Collections.synchronizedList(new ArrayList<HistoryEntry>());
        dbHelper = new DatabaseHelper();
    }
    
    public boolean purgeOld() {
        Settings settings = new Settings(context);
        int expiration = settings.getHistoryExpiration();
        // An expiration of 0 days wipes all history by passing a negative interval to clear.
        if (expiration == 0) {
            return clear(-1l);
        }
        
        // Converts days to an interval with Atlas.TIME_1_DAY; for example, an expiration of 7
        // deletes rows dated more than seven days before now.
        long retainInterval = expiration * Atlas.TIME_1_DAY;
        long retainTime = System.currentTimeMillis() - retainInterval;
        
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Strict comparison, so a row stamped exactly at the cutoff is kept.
            db.delete(TABLE_HISTORY, HistoryColumns.TIME + " < ?", new String[] { String.valueOf(retainTime) });
            return true;
        } catch (SQLiteException ex) {
            Log.e("nextapp.atlas", "Database error.", ex);
            // TODO: Error handling.
            return false;
        }
    }
    
    public void addEntry(String url, String title, long windowId) {
        HistoryEntry entry = new HistoryEntry(url, title, windowId);
        queue.add(entry);
        // Writing happens right away on the caller's thread, and the drain may also insert entries
        // queued by other threads.
        processQueue();
    }
    
    public boolean clear(long interval) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A negative interval deletes everything. Otherwise only rows newer than now minus
            // interval are removed; for example, 3600000 clears the last hour.
            if (interval < 0) {
                db.delete(TABLE_HISTORY, null, null);
            } else {
                long earliestTime = System.currentTimeMillis() - interval;
                db.delete(TABLE_HISTORY, HistoryColumns.TIME + " > ?", new String[] { String.valueOf(earliestTime) });
            }
            return true;
        } catch (SQLiteException ex) {
            Log.e("nextapp.atlas", "Database error.", ex);
            // TODO: Error handling.
            return false;
        }
    }
    
    public Cursor query() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(TABLE_HISTORY, QUERY_COLUMNS_HISTORY, 
                    null, null, null, null, HistoryColumns.TIME + " DESC");
        } catch (SQLiteException ex) {
            // TODO: Error handling.
            Log.e("nextapp.atlas", "Database error.", ex);
        }
        // Null when the query fails; otherwise the caller owns the cursor and must close it.
        return cursor;
    }
    
    public Cursor query(String searchTerm) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            
            WhereClauseBuilder where = new WhereClauseBuilder();
            where.addLike(HistoryColumns.TITLE, searchTerm, true, true);
            where.addLike(HistoryColumns.URL, searchTerm, true, true);
            
            cursor = db.query(TABLE_HISTORY, QUERY_COLUMNS_HISTORY, 
                    where.getConditions(true), where.getArguments(), 
                    HistoryColumns.TITLE, null,
                    HistoryColumns.TIME + " DESC");
        } catch (SQLiteException ex) {
            // TODO: Error handling.
            Log.e("nextapp.atlas", "Database error.", ex);
        }
        return cursor;
    }
    
    private HistoryEntry dequeue() {
        // Locks the list itself, the mutex Collections.synchronizedList uses, so the size check
        // and the removal act as one step.
        synchronized(queue) {
            HistoryEntry entry = null;
            if (queue.size() > 0) {
                entry = queue.remove(0);
            }
            return entry;
        }
    }
    
    private void processQueue() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // This size check runs outside the lock, so another thread may empty the queue first;
            // dequeue then returns null, which is skipped.
            while (queue.size() > 0) {
                HistoryEntry entry = dequeue();
                if (entry != null) {
                    ContentValues values = new ContentValues();
                    values.put(HistoryColumns.TIME, entry.time);
                    values.put(HistoryColumns.TITLE, entry.title);
                    values.put(HistoryColumns.URL, entry.url);
                    values.put(HistoryColumns.SITE, entry.site);
                    values.put(HistoryColumns.WINDOW_ID, entry.windowId);
                    db.insert(TABLE_HISTORY, null, values);
                }
            }
        } catch (SQLiteException ex) {
            // If the database cannot be opened, the entries stay queued and are written on the
            // next addEntry call.
            Log.e("nextapp.atlas", "Database error.", ex);
        }
    }
}
