/*
 * Stores the index of the tapped dialog row in utils.counter. PermissionSettingsClickListener
 * later uses that index to pick the denied entry.
 */
package app.permission;

import android.content.DialogInterface;

import xrg.content.pm.PermissionUtils;

public class PermissionItemClickListener implements DialogInterface.OnClickListener {

    public final PermissionUtils utils;

    public PermissionItemClickListener(PermissionUtils utils) {
        this.utils = utils;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        utils.counter = which;
    }
}
