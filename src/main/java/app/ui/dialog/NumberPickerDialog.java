/*
 * Edits an int preference with a plain NumberPicker. onBindDialogView loads the range and the
 * current value, the reset button puts back the default, and onDialogClosed saves the picked value
 * when OK is pressed and the change listener accepts it.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import xrg.preference.NumberPickerPreference;

/**
 * Picks an int within the preference's minValue..maxValue.
 */
public class NumberPickerDialog extends PreferenceDialogBase {
	public NumberPicker numberPicker;

	@Override
	protected View onCreateDialogView(Context context) {
		return new NumberPicker(context);
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The view is always the NumberPicker made by onCreateDialogView, so the cast holds.
		numberPicker = (NumberPicker) view;
		// The range is set before the value because NumberPicker clamps setValue to min..max. With
		// the default 0..0 range, 10 would become 0.
		numberPicker.setMinValue(getPreference().minValue);
		numberPicker.setMaxValue(getPreference().maxValue);
		numberPicker.setValue(getPreference().value);
	}

	@Override
	public void onResetClick(AlertDialog dialog, View view) {
		// defaultValue must be an Integer, otherwise the cast throws. The base class shows the
		// reset button only when a default exists.
		numberPicker.setValue((Integer) getPreference().defaultValue);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Takes a number still being typed into the picker.
			numberPicker.clearFocus();
			int value = numberPicker.getValue();
			NumberPickerPreference preference = getPreference();
			// When the listener rejects the value, the stored value stays as it was.
			if (preference.callChangeListener(value)) {
				preference.setValue(value);
			}
		}
	}

	public final NumberPickerPreference getPreference() {
		return (NumberPickerPreference) super.getPreference();
	}
}
