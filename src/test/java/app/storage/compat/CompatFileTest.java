package app.storage.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class CompatFileTest {

    /** With direct access every operation stays on the plain file; no document is needed. */
    @Test
    public void plainPathUnderPrimaryStorageIsUsedDirectly() {
        Application app = RuntimeEnvironment.getApplication();
        File root = app.getExternalFilesDir(null);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", root, "", UserHandle.getUserHandleForUid(0), "mounted").setIsPrimary(true).build());
        File plain = new File(root, "a/b.txt");
        assertTrue(FileUtils2.writeString(plain, "x"));

        CompatFile dir = new CompatFile(new File(root, "a"));
        assertTrue(dir.canRead() && dir.canWrite());
        assertArrayEquals(new String[]{"b.txt"}, dir.list());
        CompatFile file = (CompatFile) dir.listFiles()[0];
        assertEquals(plain, file.file);
        assertNull(file.getDocumentUri());
        assertTrue(file.delete());
        assertFalse(plain.exists());
    }

    /** A path inside a granted tree maps to that very document, e.g. for delete and list. */
    @Test
    public void treeResolvesAPathToItsOwnDocument() {
        CompatFile.DocumentTree tree = new CompatFile.DocumentTree(RuntimeEnvironment.getApplication(),
                new File("/storage/emulated/0/Download"),
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload"), true, true);
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3ADownload/document/primary%3ADownload%2Fa%2Fb.txt",
                tree.findDocument(new File("/storage/emulated/0/Download/a/b.txt")).getUri().toString());
        assertNull(tree.resolveDocument("/storage/emulated/0/Music"));
    }
}
