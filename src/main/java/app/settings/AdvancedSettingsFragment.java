/*
 * Backs an advanced-settings screen whose preference changes are sent to the app's content
 * provider. onViewCreated routes changes of every preference except auto_start and
 * auto_delete_update_package through onPreferenceChange. That method writes a one-entry update and
 * accepts the change only when the provider reports one row changed. The auto_start switch instead
 * reads and toggles the enabled state of the BootReceiver component through PackageManager.
 */
package app.settings;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import com.valderex.ts.BootReceiver;
import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import app.base.BasePreferenceFragment;

public class AdvancedSettingsFragment extends BasePreferenceFragment<MainActivity>
        implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Holds one entry named by the preference key; a value that is not an Integer, Boolean or
        // String leaves it empty, and the update is still sent.
        ContentValues settings = new ContentValues(1);
        if (newValue instanceof Integer) {
            settings.put(preference.getKey(),
                    (Integer) newValue);
        } else if (newValue instanceof Boolean) {
            settings.put(preference.getKey(),
                    (Boolean) newValue);
        } else if (newValue instanceof String) {
            settings.put(preference.getKey(),
                    (String) newValue);
        }
        // Returning false makes the preference framework reject the new value, so the old value
        // stays unless exactly one row is reported updated.
        return contentResolver.update(
                MyContentProvider.CONTENT_URI,
                settings,
                null, null)
                == 1;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before inflation so the inflated preferences read and store their values in the
        // settings file, not the default one.
        getPreferenceManager().setSharedPreferencesName("settings");
        setPreferencesFromResource(R.xml.pref_setting_advanced, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PreferenceGroup preferenceScreen = getPreferenceScreen();
        Preference preference;
        PreferenceGroup preferenceGroup;
        int count = preferenceScreen.getPreferenceCount();
        // Only the top level and one level of nested groups are visited; a preference in a group
        // inside a group gets no listener.
        for (int groupIndex = 0; groupIndex < count; groupIndex++) {
            preference = preferenceScreen.getPreference(groupIndex);
            if (preference instanceof PreferenceGroup) {
                preferenceGroup = (PreferenceGroup) preference;
                for (int i = 0, itemCount = preferenceGroup.getPreferenceCount(); i < itemCount; i++) {
                    preference = preferenceGroup.getPreference(i);
                    // auto_start gets its own listener below; auto_delete_update_package gets no
                    // listener from this fragment.
                    if ("auto_delete_update_package".equals(preference.getKey()) ||
                            "auto_start".equals(preference.getKey())) {
                        continue;
                    }
                    preference.setOnPreferenceChangeListener(this);
                }
            } else {
                if ("auto_delete_update_package".equals(preference.getKey()) ||
                        "auto_start".equals(preference.getKey())) {
                    continue;
                }
                preference.setOnPreferenceChangeListener(this);
            }
        }
        // The resource must declare a SwitchPreferenceCompat keyed auto_start, or the cast or the
        // next call fails; its checked state comes from the receiver, not from the stored
        // preference.
        SwitchPreferenceCompat switchPreference = ((SwitchPreferenceCompat)
                findPreference("auto_start"));
        switchPreference.setChecked(BootReceiver.isReceiverEnabled(getContext()));
        Preference.OnPreferenceChangeListener autoStart = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Context context = getContext();
                Boolean enabled = (Boolean) newValue;
                int state = BootReceiver.USER_TYPE_UNKNOWN;
                PackageManager packageManager =
                        context.getPackageManager();
                ComponentName receiver = new ComponentName(context,
                        BootReceiver.class);
                // 1 and 2 are PackageManager's enabled and disabled component states;
                // DONT_KILL_APP keeps the app process alive after the change.
                state = enabled ? 1 : 2;
                packageManager.setComponentEnabledSetting(receiver, state,
                        PackageManager.DONT_KILL_APP);
                switchPreference.setChecked(
                        BootReceiver.isReceiverEnabled(getContext()));
                // The switch was already set from the re-read receiver state, so false stops the
                // framework from applying and storing the raw new value.
                return false;
            }
        };
        switchPreference.setOnPreferenceChangeListener(autoStart);
    }
}
