/*
 * Restarts the permission request flow when a launched activity returns, unless the shared
 * disposable is set and not yet disposed; the ActivityResult itself is never read.
 */
package app.permission;

import xrg.content.pm.PermissionUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public class PendingCheckCallback extends Object implements ActivityResultCallback<ActivityResult>
{
	public final PermissionUtils utils;

	public PendingCheckCallback(final PermissionUtils u)
	{
		super();
        utils = u;
	}

	@Override
	public void onActivityResult(final ActivityResult ap)
	{
		PermissionUtils u = utils;
		if (u.disposable != null)
		{
			if (!u.disposable.isDisposed())
			{
				return;
			}
			u = utils;
		}
		u.requestPermissions();
	}
}
