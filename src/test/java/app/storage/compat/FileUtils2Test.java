/*
 * Checks FileUtils2's text helpers in the external cache dir: writeString creates missing parents
 * and replaces older content, and readString gives null for an absent file.
 */
package app.storage.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtils2Test {

    @Test
    public void writeStringCreatesParentsAndOverwritesAndReadStringGivesNullWhenMissing() {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "d");
        File file = new File(dir, "f.txt");
        assertTrue(FileUtils2.writeString(file, "first, longer"));
        // The shorter second text must replace the first completely, so the read gives "二" with
        // nothing left over from the longer content.
        assertTrue(FileUtils2.writeString(file, "二"));
        assertEquals("二", FileUtils2.readString(file));
        assertNull(FileUtils2.readString(new File(dir, "missing")));
        // a parent that is a file stops the write
        assertFalse(FileUtils2.writeString(new File(file, "g.txt"), "x"));
    }
}
