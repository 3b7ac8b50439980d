/*
 * Stores per-site geolocation permission decisions in a SQLite table named site, created and
 * versioned through a private SQLiteOpenHelper. Each row holds a site string, a State value,
 * flags, an update time and an expiry time. getState looks up one site, update replaces a site's
 * row by deleting and then inserting, remove deletes rows by site or by state, and query returns
 * all rows as a cursor. Database errors are logged and reported through return values instead of
 * being thrown.
 */
package nextapp.atlas.data.geolocation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import nextapp.atlas.Atlas;

public class GeolocationStore {
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "Geolocation.db";
        
        public DatabaseHelper() {
            // The helper reads the outer store's context field, so context must be assigned before
            // the helper is built, as the constructor does.
            super(context, DATABASE_NAME, null, Atlas.CURRENT_DB_VERSION_GEOLOCATION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("nextapp.atlas", DATABASE_NAME + " Creating geolocation database version: 1");
            db.execSQL("CREATE TABLE " + TABLE_SITE + " " +
                    "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    SiteColumns.SITE + " TEXT, " +
                    SiteColumns.STATE + " INTEGER NOT NULL, " +
                    SiteColumns.FLAGS + " INTEGER NOT NULL, " +
                    SiteColumns.UPDATE_TIME + " INTEGER NOT NULL, " +
                    SiteColumns.EXPIRE_TIME + " INTEGER NOT NULL" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("nextapp.atlas", "Upgrading geolocation database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data.");
            // Any version change drops the table and recreates it, discarding all stored
            // decisions.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SITE);
            onCreate(db);
        }
    }
    
    public static class SiteColumns implements BaseColumns {
        public static final String SITE = "site";
        public static final String STATE = "state";
        public static final String FLAGS = "flags";
        public static final String UPDATE_TIME = "updateTime";
        public static final String EXPIRE_TIME = "expireTime";
    }
    
    /**
     * Positions within QUERY_COLUMNS_SITE; the two must stay in the same order.
     */
    public static interface QueryColumnsSiteIndices {
        public static final int _ID = 0;
        public static final int SITE = 1;
        public static final int STATE = 2;
        public static final int FLAGS = 3;
        public static final int UPDATE_TIME = 4;
        public static final int EXPIRE_TIME = 5;
    }
    
    static final String TABLE_SITE = "site";
    
    private static final String[] QUERY_COLUMNS_SITE;
    
    static {
        QUERY_COLUMNS_SITE = new String[] { SiteColumns._ID, SiteColumns.SITE, SiteColumns.STATE, 
                SiteColumns.FLAGS, SiteColumns.UPDATE_TIME, SiteColumns.EXPIRE_TIME };
    }
    
    private final Context context;
    
    private final DatabaseHelper dbHelper;

    public GeolocationStore(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper();
    }
    
    public State getState(String site) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            // Only the state column is fetched; if several rows share the site, the first row
            // returned is used.
            cursor = db.query(TABLE_SITE, new String[] {SiteColumns.STATE }, "site=?", new String[] {site}, null, null, null);
            if (cursor.moveToFirst()) {
                int stateValue = cursor.getInt(0);
                // Integers that match no constant come back as NO_DATA through forValue.
                return State.forValue(stateValue);
            }
        } catch (SQLiteException ex) {
            // TODO: Error handling.
            Log.e("nextapp.atlas", "Database error.", ex);
            // Null signals a database error, unlike NO_DATA, which means no row was found; callers
            // must handle both.
            return null;
        } finally {
            if (cursor != null) {
                // Close failures are logged and swallowed so they never replace the result already
                // chosen.
                try {
                    cursor.close();
                } catch (SQLiteException ex) {
                    // Eat this
                    Log.e("nextapp.atlas", "Database error.", ex);
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLiteException ex) {
                    // Eat this
                    Log.e("nextapp.atlas", "Database error.", ex);
                }
            }
        }
        
        return State.NO_DATA;
    }
    
    public Cursor query() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Sorted by state value and then by site, so rows come grouped with ALLOW (1) before
            // DENY (2), each group in alphabetical order.
            cursor = db.query(TABLE_SITE, QUERY_COLUMNS_SITE, null, null, null, null, SiteColumns.STATE + ", " + SiteColumns.SITE);
        } catch (SQLiteException ex) {
            // TODO: Error handling.
            Log.e("nextapp.atlas", "Database error.", ex);
        }
        // Null when the query fails; otherwise the caller owns the cursor and must close it.
        return cursor;
    }
    
    public boolean remove(String site) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(TABLE_SITE, SiteColumns.SITE + " = ?", new String[] { site });
            // Reports true even when no row matched the site.
            return true;
        } catch (SQLiteException ex) {
            Log.e("nextapp.atlas", "Database error.", ex);
            // TODO: Error handling.
            return false;
        }
    }
    
    public boolean remove(State state) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A null state deletes every row in the table.
            if (state == null) {
                db.delete(TABLE_SITE, null, null);
            } else {
                // Compares the enum's integer value; for example, DENY deletes rows whose state is
                // 2.
                db.delete(TABLE_SITE, SiteColumns.STATE + " = ?", new String[] { Integer.toString(state.value) });
            }
            return true;
        } catch (SQLiteException ex) {
            Log.e("nextapp.atlas", "Database error.", ex);
            // TODO: Error handling.
            return false;
        }
    }
    
    public boolean update(String site, boolean allow, long retainTime) {
        // Deleting first keeps at most one row per site on this path; if the delete fails, nothing
        // is inserted and false is returned.
        if (remove(site)) {
            long now = System.currentTimeMillis();
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(SiteColumns.SITE, site);
                values.put(SiteColumns.STATE, allow ? State.ALLOW.value : State.DENY.value);
                // Flags are always written as 0 here.
                values.put(SiteColumns.FLAGS, 0);
                values.put(SiteColumns.UPDATE_TIME, now);
                // A positive retainTime gives an absolute expiry; for example, now=1000 with
                // retainTime=500 stores 1500, while zero or a negative value stores 0.
                values.put(SiteColumns.EXPIRE_TIME, retainTime > 0 ? now + retainTime : 0);
                db.insert(TABLE_SITE, null, values);
                return true;
            } catch (SQLiteException ex) {
                Log.e("nextapp.atlas", "Database error.", ex);
            }
        }
        return false;
    }
    

    public static enum State {
        ALLOW(1),
        DENY(2),
        NO_DATA(0);
        
        /**
         * Scans the three constants in turn; a value matching none of them maps to NO_DATA instead
         * of throwing.
         */
        public static State forValue(int value) {
            for (State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return NO_DATA;
        }
        
        public final int value;
        
        private State(int value) {
            this.value = value;
        }
    }
}
