package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputEditText;
import com.valderex.ts.R;

import java.util.Objects;

import xrg.preference.BottomSheetEditTextPreference;

/**
 * Bottom-sheet editor for a BottomSheetEditTextPreference; the shown text survives recreation
 * under the key used below.
 */
public class BottomSheetEditTextDialog extends e.t.e_2 {
	public String originalText;
	public TextInputEditText editText;

	@Override
	public void n(View view) {
		super.n(view);
		TextView title = view.findViewById(android.R.id.title);
		Button positive = view.findViewById(android.R.id.button1);
		LinearLayout negative = view.findViewById(android.R.id.button2);
		LinearLayout spareButton = view.findViewById(android.R.id.button3);
		editText = view.findViewById(android.R.id.edit);
		positive.setText(getPreference().positiveLabel);
		e.b.a.g(negative, getPreference().negativeLabel);
		e.b.a.g(spareButton, getPreference().resetLabel);
		// Without a default value there is nothing to reset to, so the reset button is hidden.
		if (getPreference().defaultValue == null) {
			spareButton.setVisibility(View.GONE);
		}
		editText.setText(originalText);
		Objects.requireNonNull(getPreference());
		TextInputEditText editText = this.editText;
		editText.setSelection(editText.getText().length());

		BottomSheetBehavior behavior = BottomSheetBehavior.G((View) view.getParent());
		title.setText(getPreference().title);
		behavior.M(getResources().getDisplayMetrics().heightPixels);
		behavior.N(3);
		BottomSheetBehavior.c callback = new BottomSheetBehavior.c() {
			@Override
			public void c(View bottomSheet, int newState) {
				// State 5 from the callback closes the dialog the same way the buttons do:
				// g(false, false, false), then N(4).
				if (newState == 5) {
					BottomSheetEditTextDialog.this.g(false, false, false);
					behavior.N(4);
				}
			}
			@Override
			public void b(View bottomSheet, float slideOffset) {
			}
		};
		if (!behavior.T.contains(callback)) {
			behavior.T.add(callback);
		}
		positive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BottomSheetEditTextDialog.this.g(false, false, false);
				behavior.N(4);
				String text = BottomSheetEditTextDialog.this.editText.getText().toString();
				BottomSheetEditTextPreference preference = BottomSheetEditTextDialog.this.getPreference();
				// Text failing isValid is dropped silently, and the dialog has already closed.
				if (preference.isValid(text)) {
					preference.persistValue(text);
				}
			}
		});
		negative.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BottomSheetEditTextDialog.this.g(false, false, false);
				behavior.N(4);
			}
		});
		spareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BottomSheetEditTextDialog.this.editText.setText((String) BottomSheetEditTextDialog.this.getPreference().defaultValue);
				TextInputEditText editText = BottomSheetEditTextDialog.this.editText;
				editText.setSelection(editText.getText().length());
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First creation uses the preference text; after recreation the saved copy wins, even if
		// the preference changed.
		originalText = savedInstanceState == null ? getPreference().text : savedInstanceState.getString("BottomSheetEditTextPreferenceDialogFragment.text");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("BottomSheetEditTextPreferenceDialogFragment.text", originalText);
	}

	@Override
	public Dialog h(Bundle bundle) {
		f.c.a.a.i.d_2 bottomSheetDialog = new f.c.a.a.i.d_2(getActivity());
		// n() is called here directly on the freshly inflated view, so the view is wired inside
		// h().
		View inflate = getLayoutInflater().inflate(R.layout.preference_dialog_bottomsheet_edittext, null);
		bottomSheetDialog.setContentView(inflate);
		n(inflate);
		return bottomSheetDialog;
	}

	/**
	 * Nothing is persisted here; the positive button stores the value itself.
	 */
	@Override
	public void p(boolean z) {
	}

	public final BottomSheetEditTextPreference getPreference() {
		return (BottomSheetEditTextPreference) l();
	}
}
