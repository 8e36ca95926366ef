package app.permission;

import xrg.content.pm.PermissionUtils;

import e.a.k.a;

/**
 * Treats the permission result as a trigger only; the value passed to a() is never read.
 */
public class PendingCheckCallback extends Object implements e.a.k.b<a>
{
	public final PermissionUtils utils;

	public PendingCheckCallback(final PermissionUtils u)
	{
		super();
        utils = u;
	}

	@Override
	public void a(final a ap)
	{
		PermissionUtils u = utils;
		// Permissions are requested when no disposable is held, or when its d() returns true.
		if (u.disposable != null)
		{
			if (!u.disposable.d())
			{
				return;
			}
			u = utils;
		}
		u.requestPermissions();
	}
}
