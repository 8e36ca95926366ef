/*
 * Edits one text preference in a dialog field and brings up the soft keyboard for it. onCreate
 * takes the starting text from the preference or the saved state, and onBindDialogView applies the
 * preference's hint and line settings and fills the field. onDialogClosed saves the text on a
 * positive close once the change listener accepts it. scheduleShowSoftInput stamps the request
 * time, and requestKeyboard retries through a posted runnable until the keyboard shows, focus
 * leaves the field, or the window expires.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Space;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.valderex.ts.R;

import java.util.Objects;

import xrg.preference.DialogPreferenceCompat;
import xrg.preference.MaterialEditTextPreference;

public class MaterialEditTextDialog extends PreferenceDialogBase {
	public TextInputEditText editText;
	/**
	 * Request time from currentThreadTimeMillis, which counts the thread's running time; -1 means
	 * no request is pending.
	 */
	public long focusTime = -1;
	/**
	 * Starting text only; edits don't change it, so a recreated dialog restores it rather than
	 * what was typed.
	 */
	public CharSequence originalText;
	public final Runnable showKeyboardRunnable = new Runnable() {
		@Override
		public void run() {
			MaterialEditTextDialog.this.requestKeyboard();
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
		editText = view.findViewById(android.R.id.edit);
		Space spaceNoButtons = view.findViewById(R.id.textSpacerNoButtons);
		if (getPreference().getDialogMessage() == null) {
			spaceNoTitle.setVisibility(View.GONE);
		} else {
			spaceNoTitle.setVisibility(View.VISIBLE);
		}
		spaceNoButtons.setVisibility(View.GONE);
		layout.setHint(getPreference().hint);
		// Settings equal to their unset marker are left alone, TYPE_NULL for the input type and -1
		// for the rest; maxLength sets minimum lines, maxLines maximum lines and minLength an
		// exact line count.
		if (getPreference().inputType != InputType.TYPE_NULL) {
			editText.setInputType(getPreference().inputType);
		}
		if (getPreference().maxLength != -1) {
			editText.setMinLines(getPreference().maxLength);
		}
		if (getPreference().maxLines != -1) {
			editText.setMaxLines(getPreference().maxLines);
		}
		if (getPreference().minLength != -1) {
			editText.setLines(getPreference().minLength);
		}
		editText.requestFocus();
		editText.setText(originalText);
		Objects.requireNonNull(getPreference());
		TextInputEditText editText = this.editText;
		editText.setSelection(editText.getText().length());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		originalText = savedInstanceState == null ? getPreference().text : savedInstanceState.getCharSequence("MaterialEditTextPreferenceDialogFragment.text");
	}

	@Override
	public void onResetClick(androidx.appcompat.app.AlertDialog dialog, View view) {
		DialogPreferenceCompat preference = getPreference();
		preference.getClass();
		// defaultValue must be a String or the cast throws.
		editText.setText((String) preference.defaultValue);
		TextInputEditText editText = this.editText;
		editText.setSelection(editText.getText().length());
	}

	// retries every 50 ms until the keyboard shows, within one second of the request
	public void requestKeyboard() {
		long requestTime = this.focusTime;
		if (requestTime != -1 && requestTime + 1000 > SystemClock.currentThreadTimeMillis()) {
			if (this.editText != null && this.editText.isFocused()) {
				if (((InputMethodManager) this.editText.getContext().getSystemService("input_method")).showSoftInput(this.editText, 0)) {
					setFocusTime(false);
				} else {
					// Removing first keeps at most one retry queued; each retry comes 50 ms later,
					// about twenty tries within the 1000 ms window.
					this.editText.removeCallbacks(this.showKeyboardRunnable);
					this.editText.postDelayed(this.showKeyboardRunnable, 50);
				}
			} else {
				// Focus has left the field, so the pending request is dropped instead of retried.
				setFocusTime(false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("MaterialEditTextPreferenceDialogFragment.text", originalText);
	}

	@Override
	public void onDialogClosed(boolean z) {
		if (z) {
			String text = editText.getText().toString();
			MaterialEditTextPreference getPreference = getPreference();
			if (getPreference.callChangeListener(text)) {
				getPreference.setText(text);
			}
		}
	}

	@Override
	public void scheduleShowSoftInput() {
		setFocusTime(true);
		requestKeyboard();
	}

	public final MaterialEditTextPreference getPreference() {
		return (MaterialEditTextPreference) super.getPreference();
	}

	public final void setFocusTime(boolean onFocus) {
		if (onFocus) {
			this.focusTime = SystemClock.currentThreadTimeMillis();
		} else {
			this.focusTime = -1;
		}
	}
}
