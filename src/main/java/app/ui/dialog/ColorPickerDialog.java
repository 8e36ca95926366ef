/*
 * Edits a colour preference through a picker and a hex text field kept in step. Picker changes are
 * written to the field, and field text of a valid length is parsed back into the picker.
 * isAutoBufferColor marks writes made by the picker so the text watcher ignores them. On a
 * positive close the field's text, not the picker's colour, is what gets saved.
 */
package app.ui.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.valderex.ts.R;

import xrg.preference.ColorPickerPreference;
import xrg.view.ColorPicker;

public class ColorPickerDialog extends PreferenceDialogBase {

	public ColorPicker colorpicker;
	public TextInputEditText hexEditText;
	public boolean isAutoBufferColor = false;
	/**
	 * Starting colour string, which Color.parseColor must accept or binding throws; edits never
	 * change it, so recreation restores the starting colour.
	 */
	public String savedColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isAutoColor = false;
		if (savedInstanceState == null) {
			savedColor = getPreference().color;
		} else {
			savedColor = savedInstanceState.getString("ColorPickerPreferenceDialogFragment.text");
			isAutoColor = savedInstanceState.getInt("ColorPickerPreferenceDialogFragment.auto") == 1 ? true : false;
		}
		isAutoBufferColor = isAutoColor;
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);

		colorpicker = view.findViewById(R.id.colorpicker);
		hexEditText = view.findViewById(android.R.id.edit);

		int color = Color.parseColor(savedColor);
		colorpicker.setColor(color);

		colorpicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				// A picked colour goes into the field as #RRGGBB; the flag keeps the watcher below
				// from setting it back into the picker.
				isAutoBufferColor = true;
				// The mask drops alpha, so 0x80FF8800 is written as #FF8800.
				hexEditText.setText(String.format("#%06X", 0xFFFFFF & color));
				isAutoBufferColor = false;
			}
		});

		hexEditText.setText(savedColor);
		hexEditText.setSelection(hexEditText.getText().length());

		hexEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int length = s.length();
				String hexColor = s.toString();
				if (!isAutoBufferColor) {
					if (length == 6) {
						// Six bare hex digits get a leading #: "FF8800" becomes "#FF8800" with the
						// cursor at 7, and the append runs this watcher again with seven
						// characters, which reaches the picker.
						if (!hexColor.startsWith("#")) {
							hexEditText.setText("#");
							hexEditText.append(hexColor);
							hexEditText.setSelection(length + 1);
						}
					}
					// Seven characters fits #RRGGBB and nine fits #AARRGGBB; any other length only
					// changes the text.
					if (length == 7 || length == 9) {
						// Text that is not such a form, e.g. "#GGGGGG", is ignored as well.
						if (!getPreference().isValidColor(hexColor)) return;
						int color = Color.parseColor(hexColor);
						colorpicker.setColor(color);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("ColorPickerPreferenceDialogFragment.text", savedColor);
		outState.putInt("ColorPickerPreferenceDialogFragment.auto", isAutoBufferColor ? 1 : 0);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String hexEditText = this.hexEditText.getText().toString();
			ColorPickerPreference preference = getPreference();
			// The colour is stored only when the change listener accepts it.
			if (preference.callChangeListener(hexEditText)) {
				preference.setColor(hexEditText);
			}
		}
	}

	@Override
	public void onResetClick(androidx.appcompat.app.AlertDialog dialog, View view) {
		// defaultValue must be a String that Color.parseColor accepts.
		colorpicker.setColor(Color.parseColor((String) getPreference().defaultValue));
		hexEditText.setText((String) getPreference().defaultValue);
		hexEditText.setSelection(hexEditText.getText().length());
	}

	public final ColorPickerPreference getPreference() {
		return (ColorPickerPreference) super.getPreference();
	}
}
