/*
 * Edits three preference values in one dialog. onCreate takes the opening texts from the
 * preference or from saved state. onBindDialogView applies hints, input types, line counts and the
 * texts to the three fields. On OK, onDialogClosed persists at most one of them.
 * scheduleShowSoftInput starts requestKeyboard, which keeps retrying through showKeyboardRunnable
 * until the keyboard appears, the field loses focus or the time window runs out. focusTime is the
 * shared state that ends those retries.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Space;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.valderex.ts.R;

import xrg.preference.MaterialEditTextPreference3;

/**
 * Three-field editor, like DualMaterialEditTextDialog with a third text stored under secondaryKey;
 * on confirm at most one of the three values is persisted.
 */
public class TripleMaterialEditTextDialog extends PreferenceDialogBase {
	public TextInputEditText editText;
	public TextInputEditText editText2;
	public TextInputEditText editText3;
	/**
	 * -1 means no keyboard request is pending; otherwise it is the time the request began.
	 */
	public long focusTime = -1;
	/**
	 * The texts shown when the dialog opens. They are saved across recreation, while the user's
	 * edits are not copied into these fields.
	 */
	public CharSequence originalText;
	public CharSequence originalText2;
	public CharSequence originalText3;
	/**
	 * Kept as one instance so that requestKeyboard can remove a pending retry before it posts the
	 * next one.
	 */
	public final Runnable showKeyboardRunnable = new Runnable() {
		@Override
		public void run() {
			TripleMaterialEditTextDialog.this.requestKeyboard();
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
		TextInputLayout layout3 = view.findViewById(R.id.edit_layout3);
		editText = view.findViewById(android.R.id.edit);
		editText2 = view.findViewById(R.id.edit2);
		editText3 = view.findViewById(R.id.edit3);
		Space spaceNoButtons = view.findViewById(R.id.textSpacerNoButtons);
		MaterialEditTextPreference3 preference = getPreference();
		// The spacer under the title shows only when a dialog message exists. The spacer for
		// missing buttons is always hidden.
		spaceNoTitle.setVisibility(preference.getDialogMessage() == null ? View.GONE : View.VISIBLE);
		spaceNoButtons.setVisibility(View.GONE);
		layout.setHint(preference.hint);
		layout2.setHint(preference.suffix);
		layout3.setHint(preference.prefix);
		// inputType, imeOptions and maxLines hold the three fields' input types; TYPE_NULL and -1
		// leave the layout's own settings.
		setInputType(editText, preference.inputType);
		setInputType(editText2, preference.imeOptions);
		setInputType(editText3, preference.maxLines);
		// Each call passes min lines, max lines and fixed lines, in that order. Because
		// TextView.setLines sets both bounds, a fixed count other than -1 overrides the first two.
		setLines(editText, preference.minLength, preference.maxDigits, preference.minValue);
		setLines(editText2, preference.maxLength, preference.minWidth, preference.maxValue);
		setLines(editText3, preference.minDigits, preference.maxWidth, preference.stepSize);
		// Focus goes to the first field, which is the field requestKeyboard tries first.
		editText.requestFocus();
		editText.setText(originalText);
		editText2.setText(originalText2);
		editText3.setText(originalText3);
		// Puts each cursor at the end of its text. A null opening text has become empty text, so
		// the length is 0.
		editText.setSelection(editText.getText().length());
		editText2.setSelection(editText2.getText().length());
		editText3.setSelection(editText3.getText().length());
	}

	private static void setInputType(TextInputEditText editText, int inputType) {
		if (inputType != InputType.TYPE_NULL) {
			editText.setInputType(inputType);
		}
	}

	private static void setLines(TextInputEditText editText, int minLines, int maxLines, int lines) {
		if (minLines != -1) {
			editText.setMinLines(minLines);
		}
		if (maxLines != -1) {
			editText.setMaxLines(maxLines);
		}
		if (lines != -1) {
			editText.setLines(lines);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation are the texts read from the preference: value, then
		// persistedValue, then secondaryPersistedValue. Otherwise they come back from
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			originalText = getPreference().value;
			originalText2 = getPreference().persistedValue;
			originalText3 = getPreference().secondaryPersistedValue;
		} else {
			originalText = savedInstanceState.getCharSequence("MaterialEditTextPreferenceDialogFragment3.text");
			originalText2 = savedInstanceState.getCharSequence("MaterialEditTextPreferenceDialogFragment3.text2");
			originalText3 = savedInstanceState.getCharSequence("MaterialEditTextPreferenceDialogFragment3.text3");
		}
	}

	@Override
	public void onResetClick(AlertDialog dialog, View view) {
		MaterialEditTextPreference3 preference = getPreference();
		// The second and third fields reset to defaultValue3 and secondaryDefaultValue.
		editText.setText((String) preference.defaultValue);
		editText2.setText(preference.defaultValue3);
		editText3.setText(preference.secondaryDefaultValue);
		// Moves each cursor to the end of its reset text.
		editText.setSelection(editText.getText().length());
		editText2.setSelection(editText2.getText().length());
		editText3.setSelection(editText3.getText().length());
	}

	// retries every 50 ms until the keyboard shows for the focused field, within one second of the request
	public void requestKeyboard() {
		long requestTime = this.focusTime;
		// A request counts only while focusTime is set and less than 1000 ms old, on the same
		// clock that setFocusTime uses.
		if (requestTime != -1 && requestTime + 1000 > SystemClock.currentThreadTimeMillis()) {
			// Prefers the first focused field of the first two. Otherwise it takes the third even
			// if it is unfocused, and the next check catches that case.
			TextInputEditText findFocus = this.editText != null && this.editText.isFocused() ? this.editText : this.editText2 != null && this.editText2.isFocused() ? this.editText2 : this.editText3;
			if (findFocus == null || !findFocus.isFocused()) {
				// No field has focus, for example after the dialog closed, so the request is
				// dropped and retries stop.
				setFocusTime(false);
			} else if (((InputMethodManager) findFocus.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(findFocus, 0)) {
				setFocusTime(false);
			} else {
				// Removing first keeps at most one retry queued on the field.
				findFocus.removeCallbacks(this.showKeyboardRunnable);
				findFocus.postDelayed(this.showKeyboardRunnable, 50);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the opening texts, which onCreate reads back under the same keys.
		outState.putCharSequence("MaterialEditTextPreferenceDialogFragment3.text", originalText);
		outState.putCharSequence("MaterialEditTextPreferenceDialogFragment3.text2", originalText2);
		outState.putCharSequence("MaterialEditTextPreferenceDialogFragment3.text3", originalText3);
	}

	@Override
	public void onDialogClosed(boolean z) {
		if (z) {
			// All three texts are read first. If every one fails the listener, nothing is
			// persisted.
			String text = editText.getText().toString();
			String text2 = editText2.getText().toString();
			String text3 = editText3.getText().toString();
			MaterialEditTextPreference3 preference = getPreference();
			// As in DualMaterialEditTextDialog, a field is checked only when the ones before it
			// fail isValid (callChangeListener).
			if (preference.callChangeListener(text)) {
				preference.setValueText(text);
			} else if (preference.callChangeListener(text2)) {
				preference.setStoredText(text2);
			} else if (preference.callChangeListener(text3)) {
				preference.setSecondaryStoredText(text3);
			}
		}
	}

	@Override
	public void scheduleShowSoftInput() {
		// focusTime is set first, because requestKeyboard does nothing while it is -1.
		setFocusTime(true);
		requestKeyboard();
	}

	public final MaterialEditTextPreference3 getPreference() {
		return (MaterialEditTextPreference3) super.getPreference();
	}

	public final void setFocusTime(boolean onFocus) {
		// -1 marks that no request is pending, which stops requestKeyboard.
		this.focusTime = onFocus ? SystemClock.currentThreadTimeMillis() : -1;
	}
}
