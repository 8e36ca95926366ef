/*
 * Preference holding a color as a hex string such as #80FF0000. Any value that is not #RRGGBB or
 * #AARRGGBB is forced to #FFFFFFFF. The styled attribute, the persisted value and restored
 * instance state all pass through the same check. setColor persists the string, tells dependents
 * when their disabled state changes and refreshes. When the preference is not persistent,
 * SavedState carries the color across recreation, and an optional shared summary provider shows
 * the raw string.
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

import java.util.regex.Pattern;

public class ColorPickerPreference extends DialogPreferenceCompat
{
    public String color;

    public ColorPickerPreference(Context context) {
        this(context, null);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.colorPickerPreferenceStyle, R.attr.colorPickerPreferenceStyle));
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableIds.simpleAttrs, defStyleAttr, defStyleRes);

        // Index 1 of simpleAttrs gives the starting color, and a missing or malformed value
        // becomes white; onSetInitialValue may later replace it.
        color = TypedArrayUtils.getString(attributes, 1, 0);
        if (!isValidColor(color)) {
            color = "#FFFFFFFF";
        }

        // Index 2 of simpleAttrs turns on the summary provider, which is created once and shared.
        if (attributes.getBoolean(2, false)) {
            if (ColorSummaryProvider.INSTANCE == null)
                ColorSummaryProvider.INSTANCE = new ColorSummaryProvider();
            setSummaryProvider(ColorSummaryProvider.INSTANCE);
            notifyChanged();
        }
        attributes.recycle();
    }


    public final boolean isValidColor(String color) {
        // Needs # and then exactly 6 or 8 hex digits in either case, so #1a2B3c and #801A2B3C pass
        // while #FFF and 1A2B3C fail. The isEmpty check handles null before Pattern.matches sees
        // it.
        return !TextUtils.isEmpty(color) && Pattern.matches("^(#[0-9a-fA-F]{6}|#[0-9a-fA-F]{8}){1}$", color);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return defaultValue = a.getString(index);
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        // A persisted color wins over the default; if the result is invalid or null, setColor
        // stores white.
        setColor(getPersistedString((String) defaultValue));
    }

    @Override
    public boolean shouldDisableDependents() {
        return TextUtils.isEmpty(color) || super.shouldDisableDependents();
    }

    public void setColor(String color) {
        // Validating before anything is stored means invalid input, null included, is persisted as
        // #FFFFFFFF and never as given.
        if (!isValidColor(color)) {
            color = "#FFFFFFFF";
        }

        final boolean wasBlocking = shouldDisableDependents();
        this.color = color;
        persistString(color);
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
        notifyChanged();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference reloads from storage, so the color is saved only when it would
        // otherwise be lost.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.color = color;
        return myState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Null state or state of any other class, subclasses included, goes straight to super
        // unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // setColor checks the color again, so a restored value that fails the pattern still ends
        // up as white.
        setColor(myState.color);
    }

    public static class SavedState extends Preference.BaseSavedState {
        public String color;

        public SavedState(Parcel source) {
            super(source);
            color = source.readString();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(color);
        }

        /**
         * Parcelable needs a public static CREATOR so the framework can rebuild SavedState from a
         * parcel.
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

    public static final class ColorSummaryProvider implements Preference.SummaryProvider
    {
        public static ColorSummaryProvider INSTANCE;

        @Override
        public CharSequence provideSummary(Preference preference) {
        	final ColorPickerPreference p = (ColorPickerPreference) preference;
        	// Shows the stored string as it is, for example #FFFFFFFF, with no not-set label.
        	return p.color;
        }
        
    }
}
