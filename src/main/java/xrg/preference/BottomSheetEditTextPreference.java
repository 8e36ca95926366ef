/*
 * Dialog-style preference that keeps one string, persists it on every change and disables
 * dependents while it is empty. The default is read as a string, kept in the inherited
 * defaultValue field, and replaced by any persisted string when the initial value is set. For a
 * non-persistent preference, SavedState carries the text across instance-state saving. An optional
 * shared summary provider shows the text or a not-set label.
 */
package xrg.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;

import app.util.StyleableIds;

import com.valderex.ts.R;

import androidx.core.content.res.TypedArrayUtils;

@SuppressWarnings("unused")
public class BottomSheetEditTextPreference extends DialogPreferenceCompat
{
	public String text;
	// Help text shown in the bottom sheet under the field (e.g. the placeholders a template may use)
	public CharSequence template;

	public BottomSheetEditTextPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.attrsMedium, defStyle, defStyleRes);
		// Index 11 of attrsMedium turns on the summary provider; otherwise no summary provider is
		// set here.
		if (ta.getBoolean(11, false)) {
			// The provider keeps no state, so one lazily created instance serves every preference
			// of this type.
			if (EditTextSummaryProvider.INSTANCE == null)
				EditTextSummaryProvider.INSTANCE = new EditTextSummaryProvider();
			setSummaryProvider(EditTextSummaryProvider.INSTANCE);
			notifyChanged();
		}
		ta.recycle();
	}

	public BottomSheetEditTextPreference(Context context) {
		this(context, null);
	}

	public BottomSheetEditTextPreference(Context context, AttributeSet attrs) {
		this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
	}

	public BottomSheetEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		// Also stores the raw string in the inherited field so it is kept after this call.
		return (defaultValue = a.getString(index));
	}

	@Override
	public void onSetInitialValue(Object defaultValue) {
		// getPersistedString returns its argument when nothing is stored or the preference is not
		// persistent.
		setText(getPersistedString((String) defaultValue));
	}

	@Override
	public boolean shouldDisableDependents() {
		return TextUtils.isEmpty(text) || super.shouldDisableDependents();
	}

	public void setText(String text) {
		// Dependents are told only when the blocking state flips; for example, going from "" to
		// "abc" gives wasBlocking true and isBlocking false, so notifyDependencyChange(false) runs
		// once.
		final boolean wasBlocking = shouldDisableDependents();
		this.text = text;
		persistString(text);
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
		notifyChanged();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so the text goes into SavedState
		// only when it would otherwise be lost.
		if (isPersistent()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.text = text;
		return myState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// An exact class match means state of any other class, subclasses included, goes straight
		// to super.
		if (state != null && state.getClass().equals(SavedState.class)) {
			SavedState myState = (SavedState) state;
			super.onRestoreInstanceState(myState.getSuperState());
			// setText also persists the restored text and notifies dependents and listeners.
			setText(myState.text);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	public static class SavedState extends Preference.BaseSavedState {
		public String text;

		public SavedState(Parcel source) {
			super(source);
			text = source.readString();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(text);
		}

		public static final Creator<SavedState> CREATOR =
			new Creator() {
				@Override
				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
				}

				@Override
				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
	}

	public static final class EditTextSummaryProvider implements Preference.SummaryProvider
	{
		public static EditTextSummaryProvider INSTANCE;

		@Override
		public CharSequence provideSummary(Preference preference) {
        	final BottomSheetEditTextPreference p = (BottomSheetEditTextPreference) preference;
			// The cast assumes the provider is only attached to this preference type; null or
			// empty text shows the not_set string.
			return TextUtils.isEmpty(p.text) ? p.getContext().getString(R.string.not_set) : p.text;
		}
	}
}
