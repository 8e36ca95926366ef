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

import e.h.b.i_2;

/**
 * String-valued dialog preference. Attribute 11 can switch on a shared summary that shows the text
 * or not_set.
 */
@SuppressWarnings("unused")
public class BottomSheetEditTextPreference extends DialogPreferenceCompat
{
	public String text;

	public BottomSheetEditTextPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.simplifiedIds, defStyle, defStyleRes);
		if (ta.getBoolean(11, false)) {
			// Created on first use and shared by every instance.
			if (EditTextSummaryProvider.INSTANCE == null)
				EditTextSummaryProvider.INSTANCE = new EditTextSummaryProvider();
			P = EditTextSummaryProvider.INSTANCE;
			o();
		}
		ta.recycle();
	}

	public BottomSheetEditTextPreference(Context context) {
		this(context, null);
	}

	public BottomSheetEditTextPreference(Context context, AttributeSet attrs) {
		this(context, attrs, i_2.y(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
	}

	public BottomSheetEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	@Override
	public Object w(TypedArray a, int index) {
		// The raw default is also kept in defaultValue on the base class.
		return (defaultValue = a.getString(index));
	}

	@Override
	public void B(Object defaultValue) {
		setText(i((String) defaultValue));
	}

	@Override
	public boolean P() {
		// True for null or empty text, and whenever super.P() is true.
		return TextUtils.isEmpty(text) || super.P();
	}

	public void setText(String text) {
		final boolean wasBlocking = P();
		this.text = text;
		I(text);
		final boolean isBlocking = P();
		// p runs only on a change. For example, setting "abc" after "" calls p(false) only when
		// super.P() is false.
		if (isBlocking != wasBlocking) {
			p(isBlocking);
		}
		o();
	}

	@Override
	public Parcelable A() {
		final Parcelable superState = super.A();
		// When v is true, the super state is returned as is and text is not saved.
		if (v) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.text = text;
		return myState;
	}

	@Override
	public void z(Parcelable state) {
		// Exact class match: any other state, including a subclass of SavedState, goes to super
		// untouched.
		if (state != null && state.getClass().equals(SavedState.class)) {
			SavedState myState = (SavedState) state;
			super.z(myState.getSuperState());
			setText(myState.text);
		} else {
			super.z(state);
		}
	}

	public static class SavedState extends Preference.b {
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

		/**
		 * Reads text after the super state, in the same order writeToParcel writes it.
		 */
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

	public static final class EditTextSummaryProvider implements Preference.g_2
	{
		public static EditTextSummaryProvider INSTANCE;

		@Override
		public CharSequence a(Preference preference) {
        	final BottomSheetEditTextPreference p = (BottomSheetEditTextPreference) preference;
			return TextUtils.isEmpty(p.text) ? p.e_4.getString(R.string.not_set) : p.text;
		}
	}
}
