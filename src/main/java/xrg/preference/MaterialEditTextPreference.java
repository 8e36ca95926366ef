/*
 * Text-entry preference that keeps its value as text but persists it as a boolean, float, int,
 * long or comma-separated string set, chosen by valueType 1, 3, 4, 5 or 6; any other value stores
 * a plain string. The constructor reads input type, hint, length and line limits, valueType and a
 * summary switch from attrsMedium. onSetInitialValue reads the stored value in its type and turns
 * it into text. setText parses that text back into the type before persisting, so the two must
 * agree on the format. Dependents are disabled while the text is empty.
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public class MaterialEditTextPreference extends DialogPreferenceCompat
{
    /**
     * These are only read and stored here; each limit is -1 when neither of its attributes is
     * present.
     */
    public String text, hint;
    public int maxLength, maxLines, minLength, inputType, valueType;

    public MaterialEditTextPreference(Context context) {
        this(context, null);
    }

    public MaterialEditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.materialEditTextPreferenceStyle, R.attr.materialEditTextPreferenceStyle));
    }

    public MaterialEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MaterialEditTextPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.attrsMedium, defStyle, defStyleRes);

        if (ta.getBoolean(11, false)) {
            if (TextSummaryProvider.INSTANCE == null)
                TextSummaryProvider.INSTANCE = new TextSummaryProvider();
            setSummaryProvider(TextSummaryProvider.INSTANCE);
            notifyChanged();
        }
        // Each pair tries the first index and, if it is absent, the second. For example, with only
        // index 4 set to 2 inputType is 2, and with neither set it is 0.
        inputType = ta.getInt(6, ta.getInt(4, 0));
        // The hint comes from index 5, else index 0, and stays null when both are absent.
        if ((hint = ta.getString(5)) == null) {
            hint = ta.getString(0);
        }
        minLength = ta.getInt(7, ta.getInt(2, -1));
        maxLength = ta.getInt(9, ta.getInt(3, -1));
        maxLines = ta.getInt(8, ta.getInt(1, -1));
        // With no attribute, valueType is 0, which falls to the default plain-string branch in
        // both onSetInitialValue and setText.
        valueType = ta.getInt(10, 0);
        ta.recycle();
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return (defaultValue = a.getString(index));
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        // typed values fall back to the stored default when none is given
        boolean mValueSet;
        // Example with valueType 4: a default "5", given either as the argument or through
        // this.defaultValue, is parsed to 5, and getPersistedInt(5) returns the stored int or 5. A
        // default such as "5.0" makes Integer.valueOf throw NumberFormatException.
        switch (valueType) {
            case 1:
                // mValueSet is true only when both the argument and the stored default are null.
                // The getter then receives false or -1 instead.
                // onGetDefaultValue reads a default as text, so a given one is parsed to the type first.
                mValueSet = defaultValue == null && (defaultValue = this.defaultValue) == null;
                if (!mValueSet) defaultValue = Boolean.valueOf(String.valueOf(defaultValue));
                defaultValue = getPersistedBoolean(mValueSet ? false : (Boolean) defaultValue);
                break;
            case 3:
                mValueSet = defaultValue == null && (defaultValue = this.defaultValue) == null;
                if (!mValueSet) defaultValue = Float.valueOf(String.valueOf(defaultValue));
                defaultValue = getPersistedFloat(mValueSet ? -1f : (Float) defaultValue);
                break;
            case 4:
                mValueSet = defaultValue == null && (defaultValue = this.defaultValue) == null;
                if (!mValueSet) defaultValue = Integer.valueOf(String.valueOf(defaultValue));
                defaultValue = getPersistedInt(mValueSet ? -1: (Integer) defaultValue);
                break;
            case 5:
                mValueSet = defaultValue == null && (defaultValue = this.defaultValue) == null;
                if (!mValueSet) defaultValue = Long.valueOf(String.valueOf(defaultValue));
                defaultValue = getPersistedLong(mValueSet ? -1: (Long) defaultValue);
                break;
            case 6:
                // Sets have no fallback to the stored default.
                // A text default is split as setText splits it.
                if (defaultValue != null) defaultValue = new HashSet<>(Arrays.asList(String.valueOf(defaultValue).split(",")));
                defaultValue = getPersistedStringSet((Set) defaultValue);
                break;
            default:
                defaultValue = getPersistedString((String) defaultValue);
                break;
        }
        // Sets are joined with commas in HashSet order, so {b, a} may become "a,b" whatever order
        // was written; other types go through String.valueOf, so 5 becomes "5" and true becomes
        // "true".
        String value = valueType == 6 ? TextUtils.join(",", (Set) defaultValue) : defaultValue != null ? String.valueOf(defaultValue) : null;
        // setText persists the value again in its type, writing back what was just read.
        setText(value);
    }

    @Override
    public boolean shouldDisableDependents() {
        return TextUtils.isEmpty(text) || super.shouldDisableDependents();
    }

    /**
     * Text is parsed into the configured type before persisting. With valueType 4, "42" stores int
     * 42, while "" or "abc" throws from Integer.parseInt after the field is assigned but before
     * dependents or listeners are told. The boolean case never throws: anything but a
     * case-insensitive "true", null included, stores false.
     */
    public void setText(String text) {
        final boolean wasBlocking = shouldDisableDependents();
        this.text = text;
        switch (valueType) {
            case 1:
                persistBoolean(Boolean.parseBoolean(text));
                break;
            case 3:
                persistFloat(Float.parseFloat(text));
                break;
            case 4:
                persistInt(Integer.parseInt(text));
                break;
            case 5:
                persistLong(Long.parseLong(text));
                break;
            // split(",") keeps inner empty strings and drops trailing ones, and duplicates merge,
            // so "a,,b,a," stores {"a", "", "b"}; a null text stores a null set.
            case 6:
                if (text != null) {
                    final String[] values = text.split(",");
                    Set<String> value = new HashSet<>(values.length + 1);
                    for (String str: text.split(",")) {
                        value.add(str);
                    }
                    persistStringSet(value);
                } else {
                    persistStringSet(null);
                }
                break;
            default:
                persistString(text);
        }

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
        notifyChanged();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference reloads from storage, so the text goes into SavedState only when
        // it would otherwise be lost.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.text = text;
        return myState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Null state or state of any other class, subclasses included, goes straight to super.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // setText parses and persists the restored text again in the configured type.
        setText(myState.text);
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

        /**
         * Parcelable needs a public static CREATOR so the framework can rebuild SavedState from a
         * parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator() {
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

    public static final class TextSummaryProvider implements Preference.SummaryProvider
    {
        public static TextSummaryProvider INSTANCE;

        @Override
        public CharSequence provideSummary(Preference preference) {
            final MaterialEditTextPreference p = (MaterialEditTextPreference) preference;
            // Shows the text form even for typed values, for example "true" or "42", and the
            // not_set string when the text is empty or null.
            return TextUtils.isEmpty(p.text) ? p.getContext().getString(R.string.not_set) : p.text;
        }
    }


}
