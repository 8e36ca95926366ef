/*
 * Keeps an integer dialog preference held inside a range read from styled attributes. The
 * constructors chain to the four-argument one, which reads the minimum, maximum, starting value
 * and summary flag. onGetDefaultValue and onSetInitialValue resolve the persisted integer and pass
 * it to setValue, the one path that clamps, persists and notifies. Range and value are parcelled
 * only when the preference is not persistent, and restoring them skips clamping and persistence.
 */
package xrg.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.Preference;

import app.util.StyleableIds;
import com.valderex.ts.R;

public class NumberPickerPreference extends DialogPreferenceCompat {
  /**
   * Shows the value in decimal, e.g. 7 as "7"; one shared instance is created on first use.
   */
  public static final class SimpleSummaryProvider implements Preference.SummaryProvider<Preference> {
    public static SimpleSummaryProvider instance;

    @Override
    public CharSequence provideSummary(Preference preference) {
      return Integer.toString(((NumberPickerPreference) preference).value);
    }
  }

  /**
   * Three ints are read in the order writeToParcel writes them; both sides must change together.
   */
  public static class SavedState extends Preference.BaseSavedState {
    public int value;
    public int minValue;
    public int maxValue;

    public SavedState(Parcel source) {
      super(source);
      value = source.readInt();
      minValue = source.readInt();
      maxValue = source.readInt();
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(value);
      dest.writeInt(minValue);
      dest.writeInt(maxValue);
    }

    public static final Parcelable.Creator<SavedState> CREATOR =
        new Parcelable.Creator<SavedState>() {
          public SavedState createFromParcel(Parcel in) {return new SavedState(in);}
          public SavedState[] newArray(int size) {return new SavedState[size];}
        };
  }
  public int minValue;
  public int maxValue;
  public int value;

  public NumberPickerPreference(Context context) {
    this(context, null);
  }

  /**
   * Takes the app theme's dialogPreferenceStyle when it resolves, and the platform attribute
   * otherwise.
   */
  public NumberPickerPreference(Context context, AttributeSet attrs) {
    this(context, attrs,
        TypedArrayUtils.getAttr(context,
        R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
  }

  public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    TypedArray a = context.obtainStyledAttributes(
        attrs, StyleableIds.attrsAlt, defStyleAttr, defStyleRes);
    // Takes index 4, else index 2, else 0. maxValue follows the same rule with 3 and 1. value
    // falls back to minValue, so with minimum 1 and no value attribute it starts at 1.
    minValue = TypedArrayUtils.getInt(a, 4, 2, 0);
    maxValue = a.getInt(3, a.getInt(1, 0));
    value = a.getInt(6, a.getInt(0, minValue));
    if (a.getBoolean(5, false)) {
      if (SimpleSummaryProvider.instance == null) SimpleSummaryProvider.instance = new SimpleSummaryProvider();
      setSummaryProvider(SimpleSummaryProvider.instance);
    }
    a.recycle();
  }

  @Override
  public Object onGetDefaultValue(TypedArray a, int index) {
    // An integer default missing from the array becomes minValue.
    defaultValue = a.getInt(index, minValue);
    return defaultValue;
  }

  @Override
  public void onSetInitialValue(Object defaultValue) {
    // A null default also means minValue, and a persisted int wins over either.
    int value = getPersistedInt(defaultValue != null ? (Integer) defaultValue : minValue);
    setValue(value);
  }

  /**
   * Clamps into minValue..maxValue, e.g. with range 1 to 10, 15 becomes 10 and -2 becomes 1. An
   * unchanged value skips both the write and the notification.
   */
  public void setValue(int value) {
    if (value < minValue) value = minValue;
    if (value > maxValue) value = maxValue;
    if (value != this.value) {
      this.value = value;
      persistInt(value);
      notifyChanged();
    }
  }

  @Override public Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    if (isPersistent()) {
      // No need to save instance state since it's persistent
      return superState;
    }
    // Reached only when not persistent, so the range goes into the parcel with the value.
    final SavedState myState = new SavedState(superState);
    myState.value = value;
    myState.minValue = minValue;
    myState.maxValue = maxValue;
    return myState;
  }

  @Override public void onRestoreInstanceState(Parcelable state) {
    if (state == null || !state.getClass().equals(NumberPickerPreference.SavedState.class)) {
      super.onRestoreInstanceState(state);
      return;
    }
    NumberPickerPreference.SavedState s = (NumberPickerPreference.SavedState) state;
    super.onRestoreInstanceState(s.getSuperState());
    // Fields are set directly, so a restored value is neither clamped nor persisted; notifyChanged
    // only refreshes the view.
    value = s.value;
    minValue = s.minValue;
    maxValue = s.maxValue;
    notifyChanged();
  }
}
