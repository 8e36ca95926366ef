/*
 * Tests UriUtils.getPath2, which turns tree and document URIs from the storage and downloads
 * document providers into file paths. The test registers two storage volumes with the shadow
 * StorageManager: a primary one at the app's external files folder and a removable one under the
 * files folder. It makes both authorities resolve as document providers. Then it checks the path
 * for a volume root, a folder on the removable volume, and a download given by number.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Paths of the documents and folders the pickers hand back (the permission gate, the background). */
@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes the authority resolve as a documents provider: a ProviderInfo in the shadow package
     * manager plus an intent filter for PROVIDER_INTERFACE on the same component. The package name
     * only has to differ per authority, so it is built from the authority's hash.
     */
    private void documentsProvider(String authority) {
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = "com.android." + authority.hashCode();
        provider.name = "Documents";
        provider.authority = authority;
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    /** The storage root, a folder on the card and a download given by its plain id. */
    @Test
    public void pickedFoldersAndDownloadsResolveToTheirPaths() {
        File primary = app.getExternalFilesDir(null);
        // The folder is created so it exists on disk, and the volume built on it below carries the
        // same id, "ABCD-1234", that the tree URI names.
        File card = new File(app.getFilesDir(), "ABCD-1234");
        card.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager storage = app.getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", primary, "", UserHandle.getUserHandleForUid(0),
                "mounted").setIsPrimary(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("ABCD-1234", card, "SD", UserHandle.getUserHandleForUid(0),
                "mounted").setIsRemovable(true).build());
        documentsProvider("com.android.externalstorage.documents");
        documentsProvider("com.android.providers.downloads.documents");

        // "%3A" encodes the ':' between volume id and relative path. "primary:" with an empty path
        // resolves to the primary volume's root with a trailing slash, and "ABCD-1234:Music"
        // resolves to the card folder plus /Music.
        assertEquals(primary + "/", UriUtils.getPath2(app, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
        assertEquals(card + "/Music", UriUtils.getPath2(app, Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3AMusic")));
        // no downloads table here, so no path, but no failure either
        assertNull(UriUtils.getPath2(app, Uri.parse("content://com.android.providers.downloads.documents/document/1234")));
    }
}
