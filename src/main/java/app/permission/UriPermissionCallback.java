/*
 * Handles a URI returned from an activity result. Tree URIs for primary Android/obb and
 * Android/data take a persistable read and write grant and drop the matching pseudo-permission
 * from both permissions and deniedUris; any other URI is granted only when it equals
 * pendingPermission. Every call, even with a null URI, ends in requestPermissions.
 */
package app.permission;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.util.Set;

import xrg.content.pm.PermissionUtils;

public class UriPermissionCallback extends Object implements androidx.activity.result.ActivityResultCallback<Uri>
{
	public final PermissionUtils utils;

	public UriPermissionCallback(final PermissionUtils u)
	{
		super();
        utils = u;
	}

	@Override
	public void onActivityResult(final Uri uri)
	{
		if (uri != null)
		{
			final String uriStr = uri.toString();
			switch (uriStr)
			{
				// Case labels are matched whatever their order, so default runs only for other
				// URIs; its break stops a fall-through into the obb case.
				default :
				{
					if (uriStr.equals(utils.pendingPermission))
					{
						final ContentResolver cr = utils.activity.getContentResolver();
						final int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
						// The persistable grant survives restarts; the URI string is the key
						// removed from deniedUris.
						cr.takePersistableUriPermission(uri, flag);
						utils.deniedUris.remove(uriStr);
					}
				}
				break;
				case "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fobb" :
				{
					final ContentResolver cr = utils.activity.getContentResolver();
					final int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

					cr.takePersistableUriPermission(uri, flag);
					final Set<String> pn = utils.permissions;
					final String path = "android.permission.WRITE_ANDROID_OBB";

					pn.remove(path);
					utils.deniedUris.remove(path);
				}
				break;
				case "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata" :
				{
					final ContentResolver cr = utils.activity.getContentResolver();
					final int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

					cr.takePersistableUriPermission(uri, flag);
					final Set<String> pn = utils.permissions;
					final String path = "android.permission.WRITE_ANDROID_DATA";

					pn.remove(path);
					utils.deniedUris.remove(path);
				}
			}
		}
		utils.requestPermissions();
	}
}
