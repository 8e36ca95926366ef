/*
 * Keeps an edit-text dialog preference with a typed value, a text entry under key and a secondary
 * text entry under secondaryKey, each with its own default. Setting the typed value has two
 * layers: setValueFromString only persists and reports success, while setValueText also updates
 * value and notifies. onSetInitialValue loads the typed value, then the key entry, then the
 * secondaryKey entry, in that order. Every setter that changes state calls notifyDependencyChange
 * only when the empty-value rule flips, then calls notifyChanged. The three texts are parcelled
 * only when the preference is not persistent.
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

public class MaterialEditTextPreference3 extends DialogPreferenceCompat {
  /**
   * One lazily created instance is shared by every preference that turns it on. It casts to
   * MaterialEditTextPreference3, and an empty or null value shows the not_set string.
   */
  public static final class SimpleSummaryProvider implements Preference.SummaryProvider<Preference> {
    public static SimpleSummaryProvider instance;

    @Override
    public CharSequence provideSummary(Preference preference) {
      MaterialEditTextPreference3 p = (MaterialEditTextPreference3) preference;
      return TextUtils.isEmpty(p.value) ? p.getContext().getString(R.string.not_set) : p.value;
    }
  }

  /**
   * The parcel constructor reads the three strings in the order writeToParcel writes them; adding
   * a field means changing both.
   */
  public static class SavedState extends Preference.BaseSavedState {
    public String value;
    public String persistedValue;
    public String secondaryPersistedValue;

    public SavedState(Parcel source) {
      super(source);
      value = source.readString();
      persistedValue = source.readString();
      secondaryPersistedValue = source.readString();
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeString(value);
      dest.writeString(persistedValue);
      dest.writeString(secondaryPersistedValue);
    }

    public static final Parcelable.Creator<SavedState> CREATOR =
        new Parcelable.Creator<SavedState>() {
          public SavedState createFromParcel(Parcel in) {return new SavedState(in);}
          public SavedState[] newArray(int size) {return new SavedState[size];}
        };
  }

  /**
   * Filled once by the constructor. Bound, step, length, digit and width fields hold -1 when no
   * attribute gives them; inputType, imeOptions, maxLines and valueType hold 0.
   */
  public int inputType;
  public int imeOptions;
  public int maxLines;
  public String key;
  /**
   * Text form of the typed value. Only this field decides the empty-value dependency rule; the
   * stored texts do not.
   */
  public String value;
  public String hint;
  public String suffix;
  public String prefix;
  public int valueType;
  public int minValue;
  public int maxValue;
  public int stepSize;
  public int minLength;
  public int maxLength;
  public int minDigits;
  public int maxDigits;
  public int minWidth;
  public int maxWidth;
  /**
   * Last text given to setStoredText; defaultValue3 is the fallback for the key entry.
   */
  public String persistedValue;
  public String defaultValue3;

  /**
   * Key of the second text entry, written only by setSecondaryStoredText. secondaryDefaultValue is
   * its fallback when the entry is missing.
   */
  public String secondaryKey;
  public String secondaryPersistedValue;
  public String secondaryDefaultValue;

  public MaterialEditTextPreference3(Context context, AttributeSet attrs) {
    super(
        context,
        attrs,
        TypedArrayUtils.getAttr(
            context,
            R.attr.materialEditTextPreference3Style,
            R.attr.materialEditTextPreference3Style),
        0);
    // Where two indices are read, the first wins when present and the second is the fallback, e.g.
    // inputType takes index 10, else index 4, else 0.
    TypedArray a =
        context.obtainStyledAttributes(
            attrs,
            StyleableIds.attrsFull,
            TypedArrayUtils.getAttr(
                context,
                R.attr.materialEditTextPreference3Style,
                R.attr.materialEditTextPreference3Style),
            0);
    // When the boolean at index 25 is set, the shared summary provider is created if needed and
    // installed.
    if (a.getBoolean(25, false)) {
      if (SimpleSummaryProvider.instance == null) SimpleSummaryProvider.instance = new SimpleSummaryProvider();
      setSummaryProvider(SimpleSummaryProvider.instance);
    }

    key = a.getString(13);
    secondaryKey = a.getString(14);
    defaultValue3 = a.getString(5);
    secondaryDefaultValue = a.getString(6);
    inputType = a.getInt(10, a.getInt(4, 0));
    imeOptions = a.getInt(11, 0);
    maxLines = a.getInt(12, 0);
    String temp = a.getString(7);
    hint = temp != null ? temp : a.getString(0);
    suffix = a.getString(8);
    prefix = a.getString(9);
    minValue = a.getInt(15, a.getInt(2, -1));
    maxValue = a.getInt(16, -1);
    stepSize = a.getInt(17, -1);
    minLength = a.getInt(21, a.getInt(3, -1));
    maxLength = a.getInt(22, -1);
    minDigits = a.getInt(23, -1);
    maxDigits = a.getInt(18, a.getInt(1, -1));
    minWidth = a.getInt(19, -1);
    maxWidth = a.getInt(20, -1);
    valueType = a.getInt(24, 0);
    a.recycle();
  }

  /**
   * Reads the text under the key field, not getKey(), which the persist calls use. It returns
   * defaultReturnValue when persistence is off or the entry is missing.
   */
  public String getStoredText(String defaultReturnValue)
  {
    if (!shouldPersist()) return defaultReturnValue;
    getPreferenceDataStore();
    return getPreferenceManager().getSharedPreferences().getString(key, defaultReturnValue);
  }

  /**
   * Writes under key only when persistence is on and the text differs from the stored one, so
   * repeating a value causes no write. The notifications still run.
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
    // Sets can come back in any order because of HashSet, e.g. "a,b" as "b,a". An Int default "5"
    // becomes 5, resolves to the stored int or 5, and is set as "5".
    setValueText(valueType == 6 ? TextUtils.join(",", (Set<String>) defaultValue) : defaultValue != null ? String.valueOf(defaultValue) : null);
    // With nothing stored under key and defaultValue3 "x", "x" is written there. With persistence
    // off, only persistedValue is set.
    setStoredText(getStoredText(defaultValue3));

    // Starts from secondaryDefaultValue and replaces it with the stored entry when persistence is
    // on. A missing entry keeps the default.
    String dupStored = secondaryDefaultValue;
    if (shouldPersist()) {
      getPreferenceDataStore();
      dupStored = getPreferenceManager().getSharedPreferences().getString(secondaryKey, dupStored);
    }
    // Runs last and stores the secondary text under secondaryKey.
    setSecondaryStoredText(dupStored);
  }

  @Override public Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    if (isPersistent()) {
      // No need to save instance state since it's persistent
      return superState;
    }
    // Only non-persistent preferences reach here, so all three texts travel in the parcel.
    final SavedState myState = new SavedState(superState);
    myState.value = value;
    myState.persistedValue = persistedValue;
    myState.secondaryPersistedValue = secondaryPersistedValue;
    return myState;
  }

  /**
   * Persists only and returns the persist result. It neither changes value nor notifies;
   * setValueText adds those. Numeric types throw on null or unparsable
   * text.
   */
  public boolean setValueFromString(String s) {
    // The result is the persist call's own, which is false when persistence is off, so callers can
    // tell whether anything was written.
    switch(valueType) {
      case 1: // Bool
        return persistBoolean(Boolean.parseBoolean(s));
      case 3: // Float
        return persistFloat(Float.parseFloat(s));
      case 4: // Int
        return persistInt(Integer.parseInt(s));
      case 5: // Long
        return persistLong(Long.parseLong(s));
      case 6: // StringSet
        // String.split drops trailing empty tokens, so "a,b," gives {a, b}; duplicates collapse in
        // the set.
        if (s != null) {
          String[] split = s.split(",");
          Set<String> set = new HashSet<>(split.length + 1);
          for (String tk : split) set.add(tk);
          return persistStringSet(set);
        }
        else return persistStringSet(null);
      case 2: // String
      default:
        return persistString(s);
    }
  }
  /**
   * Assigns value before persisting, so the check after it sees the new text. The persist result
   * is ignored, so notifications fire even if nothing was written.
   */
  public void setValueText(String s) {
    final boolean wasBlocking = shouldDisableDependents();
    value = s;
    setValueFromString(s);
    final boolean isBlocking = shouldDisableDependents();
    if (isBlocking != wasBlocking) notifyDependencyChange(isBlocking);
    notifyChanged();
  }
  /**
   * Unlike setStoredText, it writes whenever shouldPersist() holds, with no comparison to the
   * stored text. A null s passed to putString removes the entry.
   */
  public void setSecondaryStoredText(String s) {
    final boolean wasBlocking = shouldDisableDependents();
    secondaryPersistedValue = s;
    // Stored as a String under secondaryKey, as setStoredText stores under key.
    if (shouldPersist()) {
      getPreferenceDataStore();
      SharedPreferences.Editor e = getPreferenceManager().getSharedPreferences().edit();
      e.putString(secondaryKey, s);
      e.apply();
    }
    final boolean isBlocking = shouldDisableDependents();
    if (isBlocking != wasBlocking) notifyDependencyChange(isBlocking);
    notifyChanged();
  }

  @Override public void onRestoreInstanceState(Parcelable state) {
    // The exact-class test sends a bare superclass state, as saved when persistent, or any other
    // type to the superclass.
    if (state == null || !state.getClass().equals(MaterialEditTextPreference3.SavedState.class)) {
      super.onRestoreInstanceState(state);
      return;
    }
    MaterialEditTextPreference3.SavedState s = (MaterialEditTextPreference3.SavedState) state;
    super.onRestoreInstanceState(s.getSuperState());
    // Restores in the same order as onSetInitialValue: typed value, key text, then secondary text.
    // Each call sends its own notifications.
    setValueText(s.value);
    setStoredText(s.persistedValue);
    setSecondaryStoredText(s.secondaryPersistedValue);
  }
}
