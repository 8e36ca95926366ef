/*
 * Exercises MyContentProvider through the application's ContentResolver under Robolectric. The
 * table holds one seeded settings row, which callers update with no selection. Inserts are
 * answered only on CONTENT_URI. A database left at an older version is replaced when it is opened.
 * Robolectric gives each test a new application, so every test starts from the seeded row.
 */
package com.valderex.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Fails unless there is a row, and returns the cursor already on it; callers close it with
     * try.
     */
    private Cursor first(String... columns) {
        Cursor cursor = resolver.query(MyContentProvider.CONTENT_URI, columns, null, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    /** Callers read the one seeded row and write it with update(..., null, null) == 1. */
    @Test
    public void seededRowIsReadAndUpdatedThroughTheResolver() {
        try (Cursor c = first("text_succinct", "update_time", "ip_limit", "ip_source", "app_run_day")) {
            assertEquals("耗:[TD]", c.getString(0));
            assertEquals(300, c.getInt(1));
            assertEquals(1, c.getInt(2));
            assertEquals("0", c.getString(3));
            assertEquals(0, c.getInt(4));
            assertEquals(1, c.getCount());
        }
        List<Uri> changes = new ArrayList<>();
        // With a null Handler the observer is called directly on the notifying thread.
        // notifyForDescendants is false, so only a change sent for CONTENT_URI itself is recorded.
        resolver.registerContentObserver(MyContentProvider.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        ContentValues values = new ContentValues();
        values.put("app_run_day", 3);
        // A null selection hits every row, so a count of 1 also proves the table still has just
        // the seeded row.
        assertEquals(1, resolver.update(MyContentProvider.CONTENT_URI, values, null, null));
        try (Cursor c = first("app_run_day")) {
            assertEquals(3, c.getInt(0));
        }
        // The change is sent for CONTENT_URI itself, not for a row URI.
        assertEquals(MyContentProvider.CONTENT_URI, changes.get(0));
    }

    @Test
    public void insertAppendsTheRowIdOnlyForTheSettingTable() {
        ContentValues values = new ContentValues();
        values.put("user", "u");
        // Row id 2, because the seeded row holds id 1.
        assertEquals(ContentUris.withAppendedId(MyContentProvider.CONTENT_URI, 2),
                resolver.insert(MyContentProvider.CONTENT_URI, values));
        // Another path under the same authority inserts nothing and gives null.
        assertNull(resolver.insert(Uri.parse("content://com.valderex.ts.contentprovider/other"), values));
        // Only the inserted row has user "u", so the seeded row survives.
        assertEquals(1, resolver.delete(MyContentProvider.CONTENT_URI, "user = ?", new String[]{"u"}));
    }

    /** A database of an older schema version is replaced by a new seeded table. */
    @Test
    public void versionChangeRecreatesTheSeededTable() {
        // Written before the first query opens my.db, so the provider meets this old table.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("my.db", 0, null);
        old.execSQL("CREATE TABLE setting (_id INTEGER PRIMARY KEY, user TINYTEXT)");
        old.execSQL("INSERT INTO setting (user) VALUES ('a'), ('b')");
        // Version 6 marks it as the older schema; both rows and the missing window_radius column
        // must be gone afterwards.
        old.setVersion(6);
        old.close();
        // This query makes the provider open my.db and rebuild the table with a single seeded row:
        // user "" and window_radius 5.
        try (Cursor c = first("user", "window_radius")) {
            assertEquals(1, c.getCount());
            assertEquals("", c.getString(0));
            assertEquals(5, c.getInt(1));
        }
    }
}
