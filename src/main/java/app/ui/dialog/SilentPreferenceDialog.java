/*
 * Preference dialog whose closing, positive or not, saves nothing.
 */
package app.ui.dialog;

public class SilentPreferenceDialog extends PreferenceDialogBase {

	@Override
	public void onDialogClosed(boolean positiveResult) {
	}
}
