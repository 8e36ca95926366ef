/*
 * Edits two text values of one preference in a dialog with two fields, and shows the soft keyboard
 * for whichever field has focus. onCreate takes both starting texts from the preference or the
 * saved state. onBindDialogView applies the preference's hints and line settings and fills both
 * fields, and onDialogClosed commits on a positive close. scheduleShowSoftInput starts a keyboard
 * request that requestKeyboard retries through a posted runnable until it succeeds, both fields
 * lose focus, or the time window passes.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Space;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.valderex.ts.R;

import java.util.Objects;

import xrg.preference.MaterialEditTextPreference2;

public class DualMaterialEditTextDialog extends PreferenceDialogBase {
	public TextInputEditText editText;
	public TextInputEditText editText2;
	/**
	 * Time of the pending keyboard request from currentThreadTimeMillis, which counts the thread's
	 * running time rather than wall time; -1 means no request is pending.
	 */
	public long focusTime = -1;
	public CharSequence originalText;
	public CharSequence originalText2;
	/**
	 * A single shared instance, so removeCallbacks can drop an already queued retry before a new
	 * one is posted.
	 */
	public final Runnable showKeyboardRunnable = new Runnable() {
		@Override
		public void run() {
			DualMaterialEditTextDialog.this.requestKeyboard();
		}
	};
	@Override
	public boolean needInputMethod() {
		return true;
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		Space spaceNoTitle = view.findViewById(R.id.textSpacerNoTitle);
		TextInputLayout layout = view.findViewById(R.id.edit_layout);
		TextInputLayout layout2 = view.findViewById(R.id.edit_layout2);
		editText = view.findViewById(android.R.id.edit);
		editText2 = view.findViewById(R.id.edit2);
		Space spaceNoButtons = view.findViewById(R.id.textSpacerNoButtons);
		// The top spacer shows only when the preference has a dialog message.
		if (getPreference().getDialogMessage() == null) {
			spaceNoTitle.setVisibility(View.GONE);
		} else {
			spaceNoTitle.setVisibility(View.VISIBLE);
		}
		spaceNoButtons.setVisibility(View.GONE);
		layout.setHint(getPreference().hint);
		layout2.setHint(getPreference().suffix);
		// Each setting applies only when it differs from its unset marker, TYPE_NULL or IME_NULL
		// for the types and -1 for the rest. imeOptions sets the second field's input type;
		// minLength and maxLength set the minimum lines, minDigits and maxDigits the maximum
		// lines, and minValue and maxValue the exact lines of the first and second field.
		if (getPreference().inputType != InputType.TYPE_NULL) {
			editText.setInputType(getPreference().inputType);
		}
		if (getPreference().imeOptions != EditorInfo.IME_NULL) {
			editText2.setInputType(getPreference().imeOptions);
		}
		if (getPreference().minLength != -1) {
			editText.setMinLines(getPreference().minLength);
		}
		if (getPreference().maxLength != -1) {
			editText2.setMinLines(getPreference().maxLength);
		}
		if (getPreference().minDigits != -1) {
			editText.setMaxLines(getPreference().minDigits);
		}
		if (getPreference().maxDigits != -1) {
			editText2.setMaxLines(getPreference().maxDigits);
		}
		if (getPreference().minValue != -1) {
			editText.setLines(getPreference().minValue);
		}
		if (getPreference().maxValue != -1) {
			editText2.setLines(getPreference().maxValue);
		}
		editText.requestFocus();
		editText.setText(originalText);
		editText2.setText(originalText2);
		Objects.requireNonNull(getPreference());
		TextInputEditText editText = this.editText;
		editText.setSelection(editText.getText().length());
		TextInputEditText editText2 = this.editText2;
		editText2.setSelection(editText2.getText().length());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			originalText = getPreference().value;
			originalText2 = getPreference().persistedValue;
		} else {
			originalText = savedInstanceState.getCharSequence("MaterialEditTextPreferenceDialogFragment2.text");
			originalText2 = savedInstanceState.getCharSequence("MaterialEditTextPreferenceDialogFragment2.text2");
		}
	}

	@Override
	public void onResetClick(androidx.appcompat.app.AlertDialog dialog, View view) {
		MaterialEditTextPreference2 preference = getPreference();
		preference.getClass();
		editText.setText((String) preference.defaultValue);
		TextInputEditText editText = this.editText;
		editText.setSelection(editText.getText().length());
		// The first field takes defaultValue, which must be a String for the cast, and the second
		// takes defaultValue2.
		editText2.setText(preference.defaultValue2);
		TextInputEditText editText2 = this.editText2;
		editText2.setSelection(editText2.getText().length());
	}

	// retries every 50 ms until the keyboard shows for the focused field, within one second of the request
	public void requestKeyboard() {
		long requestTime = this.focusTime;
		if (requestTime != -1 && requestTime + 1000 > SystemClock.currentThreadTimeMillis()) {
			if (this.editText == null || !this.editText.isFocused()) {
				if (this.editText2 == null || !this.editText2.isFocused()) {
					setFocusTime(false);
					return;
				}
			}
			// The first field wins when focused; otherwise the second, which the check above has
			// shown to be focused.
			TextInputEditText findFocus = this.editText != null && this.editText.isFocused() ? this.editText : this.editText2;
			// A false result reposts the attempt 50 ms later, so the 1000 ms window allows about
			// twenty tries.
			if (((InputMethodManager) findFocus.getContext().getSystemService("input_method")).showSoftInput(findFocus, 0)) {
				setFocusTime(false);
			} else {
				findFocus.removeCallbacks(this.showKeyboardRunnable);
				findFocus.postDelayed(this.showKeyboardRunnable, 50);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("MaterialEditTextPreferenceDialogFragment2.text", originalText);
		outState.putCharSequence("MaterialEditTextPreferenceDialogFragment2.text2", originalText2);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String text = editText.getText().toString();
			MaterialEditTextPreference2 getPreference = getPreference();
			// The first text goes to the change listener first; only if it is rejected is the
			// second text offered and stored with setStoredText, so at most one value is saved per
			// close.
			if (getPreference.callChangeListener(text)) {
				getPreference.setValueFromString(text);
			} else {
				String text2 = editText2.getText().toString();
				if (getPreference.callChangeListener(text2)) {
					getPreference.setStoredText(text2);
				}
			}
		}
	}

	@Override
	public void scheduleShowSoftInput() {
		// Records the request time first, since requestKeyboard does nothing while focusTime is
		// -1.
		setFocusTime(true);
		requestKeyboard();
	}

	public final MaterialEditTextPreference2 getPreference() {
		return (MaterialEditTextPreference2) super.getPreference();
	}

	public final void setFocusTime(boolean onFocus) {
		if (onFocus) {
			this.focusTime = SystemClock.currentThreadTimeMillis();
		} else {
			this.focusTime = -1;
		}
	}
}
