/*
 * Adds a reset button to preference dialogs. onPrepareDialogBuilder adds the neutral button only
 * when the preference has a default value. onStart then takes over its click so that onResetClick,
 * which subclasses override, runs while the dialog stays open.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import xrg.preference.DialogPreferenceCompat;

/**
 * Preference dialog with a reset button labelled DialogPreferenceCompat.resetLabel. The button is
 * shown only when the preference has a default value; a click calls onResetClick and keeps the dialog open.
 */
public abstract class PreferenceDialogBase extends PreferenceDialogFragmentCompat {

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		DialogPreferenceCompat preference = (DialogPreferenceCompat) getPreference();
		if (preference.defaultValue != null) {
			// A null listener here, because onStart installs the real one once the dialog is
			// shown.
			builder.setNeutralButton(preference.resetLabel, null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after super.onStart, which shows the dialog, so its buttons exist at this point.
		final AlertDialog dialog = (AlertDialog) getDialog();
		// Replaces the dialog's own handler, which would dismiss after the click.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog and the clicked view are passed on so an override can act on either
				// one.
				onResetClick(dialog, view);
			}
		});
	}

	/**
	 * Reset: puts the preference's default value back into the dialog's fields.
	 */
	public void onResetClick(AlertDialog dialog, View view) {
	}
}
