/*
 * Dismisses the update dialog on every check event and, when the box is checked, saves the given
 * version under app_version in the preferences; deviceOptions is not kept.
 */
package app.settings;

import android.view.View;

import app.prefs.PrefsCache;

public class VersionDismissListener implements CheckUpdateDialog.CheckedListener {
	public final PrefsCache prefs;
	public final long version;

	@Override
	public void onChecked(CheckUpdateDialog dialog, View v, boolean isChecked) {
		dialog.dismiss();
		if (isChecked) {
			prefs.prefs.edit().putLong("app_version", version)
					.apply();
		}
	}

	public VersionDismissListener(AppGlobals.DeviceOptions deviceOptions, PrefsCache prefs, long version) {
		this.prefs = prefs;
		this.version = version;
	}
}
