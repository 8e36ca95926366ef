/*
 * Lets a subclass define its schema and its insert logic, while query, update and delete work on
 * any table the URI names. onCreate() only builds the SQLiteOpenHelper; the database is opened on
 * the first query or write, and that is when the subclass's onCreate(db) runs for a new file or
 * onUpgrade rebuilds it. Every write that changes something notifies the URI, and query registers
 * its cursor on that URI, so open cursors are told to reload.
 */
package app.prefs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider over one SQLite database. The table is the URI's last path segment, e.g.
 * "content://authority/setting" reads and writes the table "setting".
 */
public abstract class BaseContentProvider extends ContentProvider {

    private final String dbName;
    private final int version;
    /**
     * Set in onCreate(), which the platform calls before any query or write, so the other methods
     * use it without a null check.
     */
    private SQLiteOpenHelper helper;

    public BaseContentProvider(String dbName, int version) {
        this.dbName = dbName;
        this.version = version;
    }

    /**
     * Creates the tables, and their first rows, in a new database.
     */
    public abstract void onCreate(SQLiteDatabase db);

    /**
     * Inserts the values for the URI and returns the new row's URI, or null when nothing was
     * inserted.
     */
    public abstract Uri insert(SQLiteDatabase db, Uri uri, ContentValues values);

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                BaseContentProvider.this.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // A new schema version starts over: every table is dropped and onCreate(db) makes
                // them again with their first rows.
                Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT IN (?, ?)",
                        new String[]{"table", "android_metadata", "sqlite_sequence"});
                try {
                    while (cursor.moveToNext()) {
                        // The name is quoted, so a table whose name is a keyword or holds spaces
                        // still drops.
                        db.execSQL("DROP TABLE IF EXISTS \"" + cursor.getString(0) + "\"");
                    }
                } finally {
                    cursor.close();
                }
                BaseContentProvider.this.onCreate(db);
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The last path segment names the table, so the caller's selection and sort apply to that
        // table only; groupBy and having are always null.
        Cursor cursor = helper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI so the notifyChange calls in insert, update and delete reach
        // it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = insert(helper.getWritableDatabase(), uri, values);
        if (result != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    /**
     * Returns the number of rows changed; with a null selection every row of the table.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
        // As in insert and delete, observers are notified only on a real change, so an update that
        // matched 0 rows makes no one reload.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
