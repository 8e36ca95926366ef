/*
 * Keeps an edit-text dialog preference whose value is persisted in the type chosen by valueType,
 * plus a plain text entry stored under the attribute-supplied key. The constructor reads styled
 * attributes into public fields. onSetInitialValue then loads the typed value through
 * setValueFromString, and afterwards the text entry through getStoredText and setStoredText. Both
 * setters follow one pattern: note whether dependents were disabled, change state, call
 * notifyDependencyChange only if that changed, then call notifyChanged. Instance state is
 * parcelled only when the preference is not persistent.
 */
package xrg.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.Preference;

import app.util.StyleableIds;
import com.valderex.ts.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MaterialEditTextPreference2 extends DialogPreferenceCompat {
  /**
   * One lazily created instance is shared by every preference that turns it on. It casts its
   * argument to MaterialEditTextPreference2, so it serves only this class. An empty or null value
   * shows the not_set string; any other value is shown as is.
   */
  public static final class SimpleSummaryProvider implements Preference.SummaryProvider<Preference> {
    public static SimpleSummaryProvider instance;

    @Override
    public CharSequence provideSummary(Preference preference) {
      MaterialEditTextPreference2 p = (MaterialEditTextPreference2) preference;
      return TextUtils.isEmpty(p.value) ? p.getContext().getString(R.string.not_set) : p.value;
    }
  }

  /**
   * The parcel constructor reads the two strings in the order writeToParcel writes them, so the
   * two must change together.
   */
  public static class SavedState extends Preference.BaseSavedState {
    public String value;
    public String persistedValue;

    public SavedState(Parcel source) {
      super(source);
      value = source.readString();
      persistedValue = source.readString();
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeString(value);
      dest.writeString(persistedValue);
    }

    public static final Parcelable.Creator<SavedState> CREATOR =
        new Parcelable.Creator<SavedState>() {
          public SavedState createFromParcel(Parcel in) {return new SavedState(in);}
          public SavedState[] newArray(int size) {return new SavedState[size];}
        };
  }

  /**
   * The fields below are filled once by the constructor. The bound, length and digit fields hold
   * -1 when no attribute gives them; inputType, imeOptions and valueType hold 0.
   */
  public int inputType;
  public int imeOptions;
  public String key;
  /**
   * Text form of the current typed value. An empty value disables dependents through
   * shouldDisableDependents.
   */
  public String value;
  public String hint;
  public String suffix;
  public int valueType;
  public int minValue;
  public int maxValue;
  public int minLength;
  public int maxLength;
  public int minDigits;
  public int maxDigits;
  /**
   * Last text passed to setStoredText, kept even when nothing is written.
   */
  public String persistedValue;
  /**
   * Fallback text for the entry under key when that entry is missing.
   */
  public String defaultValue2;

  public MaterialEditTextPreference2(Context context, AttributeSet attrs) {
    super(
        context,
        attrs,
        TypedArrayUtils.getAttr(
            context,
            R.attr.materialEditTextPreference2Style,
            R.attr.materialEditTextPreference2Style),
        0);
    // Uses the same style attribute as the super call. Where two indices are read, the first wins
    // when present and the second is only its fallback, e.g. hint takes index 6, else index 0.
    TypedArray a =
        context.obtainStyledAttributes(
            attrs,
            StyleableIds.attrsLarge,
            TypedArrayUtils.getAttr(
                context,
                R.attr.materialEditTextPreference2Style,
                R.attr.materialEditTextPreference2Style),
            0);
    // When the boolean at index 18 is set, the shared summary provider is created if needed and
    // installed.
    if (a.getBoolean(18, false)) {
      if (SimpleSummaryProvider.instance == null) SimpleSummaryProvider.instance = new SimpleSummaryProvider();
      setSummaryProvider(SimpleSummaryProvider.instance);
    }
    key = a.getString(10);
    defaultValue2 = a.getString(5);
    inputType = a.getInt(8, a.getInt(4, 0));
    imeOptions = a.getInt(9, 0);
    String temp = a.getString(6);
    hint = temp != null ? temp : a.getString(0);
    suffix = a.getString(7);
    minValue = a.getInt(11, a.getInt(2, -1));
    maxValue = a.getInt(12, -1);
    minLength = a.getInt(15, a.getInt(3, -1));
    maxLength = a.getInt(16, -1);
    minDigits = a.getInt(13, a.getInt(1, -1));
    maxDigits = a.getInt(14, -1);
    valueType = a.getInt(17, 0);
    a.recycle();
  }

  /**
   * Reads the text under the key field, not getKey(), which the persist calls use. It returns
   * defaultReturnValue when persistence is off or that entry is missing.
   */
  public String getStoredText(String defaultReturnValue)
  {
    if (!shouldPersist()) return defaultReturnValue;
    getPreferenceDataStore();
    return getPreferenceManager().getSharedPreferences().getString(key, defaultReturnValue);
  }
  /**
   * Sets value, then persists s in the type valueType selects. Numeric types need parseable text,
   * since the parse calls throw otherwise. Bool gives true only for "true" in any case, so null or
   * "yes" gives false.
   */
  public void setValueFromString(String s) {
    // Taken before value changes, so a flip can be detected afterwards: value going from "" to "3"
    // re-enables dependents.
    final boolean wasBlocking = shouldDisableDependents();
    value = s;
    switch(valueType) {
      case 1: // Bool
        persistBoolean(Boolean.parseBoolean(s));
        break;
      case 3: // Float
        persistFloat(Float.parseFloat(s));
        break;
      case 4: // Int
        persistInt(Integer.parseInt(s));
        break;
      case 5: // Long
        persistLong(Long.parseLong(s));
        break;
      case 6: // StringSet
        if (s != null) {
          // String.split drops trailing empty tokens, so "a,b," gives {a, b}, while "a,,b" keeps
          // an empty token. Duplicates collapse in the set.
          String[] split = s.split(",");
          Set<String> set = new HashSet<>(split.length + 1);
          for (String tk : split) set.add(tk);
          persistStringSet(set);
        }
        else persistStringSet(null);
        break;
      case 2: // String
      default:
        persistString(s);
        break;
    }
    final boolean isBlocking = shouldDisableDependents();
    if (isBlocking != wasBlocking) notifyDependencyChange(isBlocking);
    notifyChanged();
  }
  /**
   * Records text, then writes it under key only when persistence is on and it differs from the
   * stored text, so a repeated value causes no write. apply() commits without waiting. The
   * notifications run even when nothing was written.
   */
  public void setStoredText(String text) {
    final boolean wasBlocking = shouldDisableDependents();
    persistedValue = text;
    if (shouldPersist() && !TextUtils.equals(text, getStoredText(null))) {
      getPreferenceDataStore();
      SharedPreferences.Editor e = getPreferenceManager().getSharedPreferences().edit();
      e.putString(key, text);
      e.apply();
    }
    final boolean isBlocking = shouldDisableDependents();
    if (isBlocking != wasBlocking) notifyDependencyChange(isBlocking);
    notifyChanged();
  }

  /**
   * Keeps the default as text in the inherited defaultValue field, so onSetInitialValue may get a
   * String whatever valueType is.
   */
  @Override
  public Object onGetDefaultValue(TypedArray a, int index) {
    defaultValue = a.getString(index);
    return defaultValue;
  }

  /**
   * An empty or null value disables dependents, on top of the inherited rule.
   */
  @Override
  public boolean shouldDisableDependents() {
    return TextUtils.isEmpty(value) || super.shouldDisableDependents();
  }

  @Override
  public void onSetInitialValue(Object defaultValue) {
    switch (valueType) {
      case 1: // Bool
        // A null default falls back to the defaultValue field, then to false, -1 or -1L.
        // onGetDefaultValue reads the default as text, so it is parsed to the type first.
        if (defaultValue != null || (defaultValue = this.defaultValue) != null) defaultValue = Boolean.valueOf(String.valueOf(defaultValue));
        defaultValue = getPersistedBoolean(defaultValue == null ? (defaultValue = this.defaultValue) == null ? false : (Boolean) defaultValue : (Boolean) defaultValue);
        break;
      case 3: // Float
        if (defaultValue != null || (defaultValue = this.defaultValue) != null) defaultValue = Float.valueOf(String.valueOf(defaultValue));
        defaultValue = getPersistedFloat(defaultValue == null ? (defaultValue = this.defaultValue) == null ? (float) -1 : (Float) defaultValue : (Float) defaultValue);
        break;
      case 4: // Int
        if (defaultValue != null || (defaultValue = this.defaultValue) != null) defaultValue = Integer.valueOf(String.valueOf(defaultValue));
        defaultValue = getPersistedInt(defaultValue == null ? (defaultValue = this.defaultValue) == null ? -1 : (Integer) defaultValue : (Integer) defaultValue);
        break;
      case 5: // Long
        if (defaultValue != null || (defaultValue = this.defaultValue) != null) defaultValue = Long.valueOf(String.valueOf(defaultValue));
        defaultValue = getPersistedLong(defaultValue == null ? (defaultValue = this.defaultValue) == null ? -1L : (Long) defaultValue : (Long) defaultValue);
        break;
      case 6: // StringSet
        // A text default is split as setValueFromString splits it.
        if (defaultValue != null) defaultValue = new HashSet<>(Arrays.asList(String.valueOf(defaultValue).split(",")));
        defaultValue = getPersistedStringSet((Set<String>) defaultValue);
        break;
      default: // String
        defaultValue = getPersistedString((String) defaultValue);
        break;
    }
    // A set is joined with commas; HashSet order is unspecified, so "a,b" may come back as "b,a".
    // Other types use String.valueOf, e.g. Int default "5" is parsed to 5, read back as the stored
    // int or 5, and set as "5".
    setValueFromString(valueType == 6 ? TextUtils.join(",", (Set<String>) defaultValue) : defaultValue != null ? String.valueOf(defaultValue) : null);
    // Runs after the typed value. With nothing stored and defaultValue2 "x", "x" is written under
    // key. With persistence off, only persistedValue is set.
    setStoredText(getStoredText(defaultValue2));
  }

  @Override public Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    if (isPersistent()) {
      // No need to save instance state since it's persistent
      return superState;
    }
    // Only non-persistent preferences reach here, so both texts travel in the parcel.
    final SavedState myState = new SavedState(superState);
    myState.value = value;
    myState.persistedValue = persistedValue;
    return myState;
  }

  @Override public void onRestoreInstanceState(Parcelable state) {
    // The exact-class test sends a bare superclass state, as saved when persistent, or any other
    // type to the superclass.
    if (state == null || !state.getClass().equals(MaterialEditTextPreference2.SavedState.class)) {
      super.onRestoreInstanceState(state);
      return;
    }
    MaterialEditTextPreference2.SavedState s = (MaterialEditTextPreference2.SavedState) state;
    super.onRestoreInstanceState(s.getSuperState());
    // Replays both setters, so dependents and the view are notified as after a fresh change.
    setValueFromString(s.value);
    setStoredText(s.persistedValue);
  }
}
