/*
 * Tests CompatFile and its DocumentTree in two settings. In the first, a primary volume is
 * registered at the app's external files dir, and every call acts on the plain java.io.File with
 * no document URI. In the second, a granted tree under the external storage documents authority is
 * used: paths become document URIs and missing folders are made through a DocumentsProvider.
 * FakeDocuments maps document ids onto real folders, so what createDocument does can be checked on
 * disk.
 */
package app.storage.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // A mounted primary volume rooted at the app's external files dir, so paths under root lie
        // on primary storage.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", root, "", UserHandle.getUserHandleForUid(0), "mounted").setIsPrimary(true).build());
        File plain = new File(root, "a/b.txt");
        // writeString also makes the missing folder a, which gives the listing below a real entry.
        assertTrue(FileUtils2.writeString(plain, "x"));

        CompatFile dir = new CompatFile(new File(root, "a"));
        assertTrue(dir.canRead() && dir.canWrite());
        assertArrayEquals(new String[]{"b.txt"}, dir.list());
        // listFiles is declared with the base type, hence the cast; the child keeps the plain
        // File.
        CompatFile file = (CompatFile) dir.listFiles()[0];
        assertEquals(plain, file.file);
        assertNull(file.getDocumentUri());
        assertTrue(file.delete());
        assertFalse(plain.exists());
    }

    /** In a writable folder a new directory, nested directories and a new file are made on the plain path. */
    @Test
    public void newEntriesInAWritableFolderAreMadeDirectly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = app.getExternalFilesDir(null);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", root, "", UserHandle.getUserHandleForUid(0), "mounted").setIsPrimary(true).build());
        // mkdir makes one level, and mkdirs makes e and e/f together. createNewFile relies on d,
        // made on the line just before, so this order matters.
        assertTrue(new CompatFile(new File(root, "d")).mkdir());
        assertTrue(new CompatFile(new File(root, "e/f")).mkdirs());
        assertTrue(new CompatFile(new File(root, "d/n.txt")).createNewFile());
        assertTrue(new File(root, "e/f").isDirectory() && new File(root, "d/n.txt").isFile());
    }

    /** A path inside a granted tree maps to that very document, e.g. for delete and list. */
    @Test
    public void treeResolvesAPathToItsOwnDocument() {
        CompatFile.DocumentTree tree = new CompatFile.DocumentTree(RuntimeEnvironment.getApplication(),
                new File("/storage/emulated/0/Download"),
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload"), true, true);
        // The document id is the tree id plus the relative path, "primary:Download/a/b.txt",
        // encoded with %3A for ':' and %2F for '/' and appended after /document/ to the tree URI.
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3ADownload/document/primary%3ADownload%2Fa%2Fb.txt",
                tree.findDocument(new File("/storage/emulated/0/Download/a/b.txt")).getUri().toString());
        // A path outside the tree's root maps to no document and gives null.
        assertNull(tree.resolveDocument("/storage/emulated/0/Music"));
    }

    /** Through a granted tree, a nested folder whose parent is missing is made with that parent. */
    @Test
    public void treeCreatesMissingParentsAndTheFolderItself() {
        Application app = RuntimeEnvironment.getApplication();
        // DocumentsProvider's attachInfo accepts a provider only if it is exported, grants URI
        // permissions and has MANAGE_DOCUMENTS as both its read and write permission, so the info
        // sets all of these.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // create(info) attaches FakeDocuments under that authority, so resolver calls on the tree
        // URI reach it.
        Robolectric.buildContentProvider(FakeDocuments.class).create(info);
        File root = new File(app.getExternalFilesDir(null), "Download");
        // The tree root must already exist as a directory, because createDocument refuses a parent
        // that is not one.
        assertTrue(root.mkdirs());
        CompatFile.DocumentTree tree = new CompatFile.DocumentTree(app, root,
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload"), true, true);
        // Neither a nor a/b exists beforehand, so both must be created, parent first.
        assertTrue(tree.createDirectories(new File(root, "a/b")));
        assertTrue(new File(root, "a").isDirectory() && new File(root, "a/b").isDirectory());
    }

    /** Fake external-storage provider: document id "primary:x/y" is the file x/y under the app's external files dir. */
    public static class FakeDocuments extends DocumentsProvider {
        private File file(String docId) {
            // Drops everything up to and including the first ':', so "primary:Download/a" becomes
            // Download/a under the external files dir; an id with no ':' is used whole, because
            // indexOf gives -1.
            return new File(getContext().getExternalFilesDir(null), docId.substring(docId.indexOf(':') + 1));
        }

        @Override public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            // Throws when the parent is not a directory or the folder cannot be made; only
            // directories are ever created, whatever the mimeType.
            if (!file(parentId).isDirectory() || !new File(file(parentId), name).mkdir()) throw new FileNotFoundException(parentId);
            // The new id is the parent id plus "/" plus the name, so "primary:Download" and "a"
            // give "primary:Download/a", which file maps back to the folder just made.
            return parentId + "/" + name;
        }

        /**
         * Every child check passes, so any id is accepted as lying inside the tree.
         */
        @Override public boolean isChildDocument(String parentId, String docId) { return true; }
        @Override public boolean onCreate() { return true; }
        /**
         * The queries return empty cursors with no columns, and openDocument always throws;
         * createDocument is the only operation that does work.
         */
        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[0]); }
        @Override public Cursor queryDocument(String docId, String[] projection) { return new MatrixCursor(new String[0]); }
        @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) { return new MatrixCursor(new String[0]); }
        @Override public ParcelFileDescriptor openDocument(String docId, String mode, CancellationSignal signal) throws FileNotFoundException {
            throw new FileNotFoundException(docId);
        }
    }
}
