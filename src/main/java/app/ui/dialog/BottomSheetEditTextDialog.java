/*
 * Edits a text preference in a Material bottom sheet instead of an alert dialog. onCreate takes
 * the starting text from the preference or the saved state. onCreateDialog inflates the sheet
 * layout and binds it itself, and onBindDialogView fills the views and wires the buttons. Saving
 * happens only in the positive button handler, after the preference's change listener accepts the
 * text; closing by any other path keeps the stored value.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.valderex.ts.R;

import java.util.Objects;

import xrg.preference.BottomSheetEditTextPreference;

public class BottomSheetEditTextDialog extends androidx.preference.PreferenceDialogFragmentCompat {
	/**
	 * Starting text of the field; typing does not update it, so a recreated dialog restores this
	 * value rather than the edited text.
	 */
	public String originalText;
	public TextInputEditText editText;

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		TextView title = view.findViewById(android.R.id.title);
		Button positive = view.findViewById(android.R.id.button1);
		LinearLayout negative = view.findViewById(android.R.id.button2);
		LinearLayout spareButton = view.findViewById(android.R.id.button3);
		editText = view.findViewById(android.R.id.edit);
		TextView template = view.findViewById(R.id.tv_template);
		// The help text (BottomSheetEditTextPreference.template) is shown under the field when set.
		if (getPreference().template == null) {
			template.setVisibility(View.GONE);
		}
		template.setText(getPreference().template);
		positive.setText(getPreference().getPositiveButtonText());
		TooltipCompat.setTooltipText(negative, getPreference().getNegativeButtonText());
		TooltipCompat.setTooltipText(spareButton, getPreference().resetLabel);
		// The reset button is hidden when the preference has no default to restore.
		if (getPreference().defaultValue == null) {
			spareButton.setVisibility(View.GONE);
		}
		editText.setText(originalText);
		Objects.requireNonNull(getPreference());
		TextInputEditText editText = this.editText;
		editText.setSelection(editText.getText().length());

		// The view's parent is the sheet container; a peek height equal to the full screen height
		// plus the expanded state make the sheet open at full size.
		BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
		title.setText(getPreference().getDialogTitle());
		behavior.setPeekHeight(getResources().getDisplayMetrics().heightPixels);
		behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {
				// 5 is BottomSheetBehavior.STATE_HIDDEN: swiping the sheet away dismisses the
				// dialog, and the sheet is then set back to collapsed.
				if (newState == 5) {
					BottomSheetEditTextDialog.this.dismiss();
					behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}
			}
			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
			}
		};
		behavior.addBottomSheetCallback(callback);
		positive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BottomSheetEditTextDialog.this.dismiss();
				behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				String text = BottomSheetEditTextDialog.this.editText.getText().toString();
				BottomSheetEditTextPreference preference = BottomSheetEditTextDialog.this.getPreference();
				// If the listener rejects the text nothing is saved, though the dialog is already
				// dismissed.
				if (preference.callChangeListener(text)) {
					preference.setText(text);
				}
			}
		});
		negative.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BottomSheetEditTextDialog.this.dismiss();
				behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		});
		spareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only fills the field with the default, which is saved only if the positive
				// button follows; defaultValue must be a String or the cast throws.
				BottomSheetEditTextDialog.this.editText.setText((String) BottomSheetEditTextDialog.this.getPreference().defaultValue);
				TextInputEditText editText = BottomSheetEditTextDialog.this.editText;
				editText.setSelection(editText.getText().length());
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		originalText = savedInstanceState == null ? getPreference().text : savedInstanceState.getString("BottomSheetEditTextPreferenceDialogFragment.text");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("BottomSheetEditTextPreferenceDialogFragment.text", originalText);
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
		View inflate = getLayoutInflater().inflate(R.layout.preference_dialog_bottomsheet_edittext, null);
		bottomSheetDialog.setContentView(inflate);
		onBindDialogView(inflate);
		return bottomSheetDialog;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
	}

	public final BottomSheetEditTextPreference getPreference() {
		return (BottomSheetEditTextPreference) super.getPreference();
	}
}
