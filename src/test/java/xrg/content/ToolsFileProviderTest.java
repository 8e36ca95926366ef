/*
 * Writes a two-byte JSON report into the external cache and passes it to g.a.h.a.a.s. It then
 * checks that the intent returned carries, as EXTRA_STREAM, a content URI of the app's
 * FileProvider whose size column reads back as 2.
 */
package xrg.content;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.storage.compat.FileUtils2;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsFileProviderTest {

    /** Shared reports (external cache) go out as content URIs. */
    @Test
    public void sharesReportsThroughTheProvider() throws Exception {
        // FileProvider keeps the roots it read first, which are an earlier test's directories
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must open it before the cached roots can
        // be cleared.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        File report = new File(app.getExternalCacheDir(), "flow.json");
        // "{}" is two bytes in UTF-8, which is the size the query checks at the end.
        FileUtils2.writeString(report, "{}");
        Uri uri = g.a.h.a.a.s(app, report).getParcelableExtra(Intent.EXTRA_STREAM);
        // external_cache is the root name the URI gives the external cache directory, and the file
        // name follows it unchanged.
        assertEquals("content://com.valderex.ts.fileprovider/external_cache/flow.json", uri.toString());
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            // The query yields one row, and the cursor must be moved onto it before a column can
            // be read.
            c.moveToFirst();
            assertEquals(2, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
