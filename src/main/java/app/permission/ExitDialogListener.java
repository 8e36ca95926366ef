/*
 * Closes the activity held by the shared PermissionUtils when the dialog button is pressed,
 * whichever button or code arrives.
 */
package app.permission;

import android.content.DialogInterface;

import xrg.content.pm.PermissionUtils;

public class ExitDialogListener extends Object implements DialogInterface.OnClickListener
{
	public final PermissionUtils utils;

	public ExitDialogListener(final PermissionUtils u)
	{
		super();
        utils = u;
	}

	@Override
	public void onClick(final DialogInterface di, final int code)
	{
		utils.activity.finish();
	}
}
