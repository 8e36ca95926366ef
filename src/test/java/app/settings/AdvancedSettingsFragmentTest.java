/*
 * Tests AdvancedSettingsFragment hosted by UnattachedMain. The auto_start switch must enable or
 * disable the BootReceiver component, seen through whether a boot-completed broadcast for this
 * package resolves to any receiver. Every other key except auto_delete_update_package must have
 * the fragment as its change listener and write the new value to the provider column of the same
 * name, which UnattachedMain.column reads back.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import com.valderex.ts.BootReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The advanced page (pref_setting_advanced). */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsFragmentTest {
    private final AppCompatActivity host = UnattachedMain.host();
    private final PackageManager packages = host.getPackageManager();

    /**
     * queryBroadcastReceivers leaves out disabled components by default, so an empty list means
     * BootReceiver is off.
     */
    private boolean bootReaches() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.getPackageName());
        return !packages.queryBroadcastReceivers(boot, 0).isEmpty();
    }

    @Test
    public void autoStartTurnsTheBootReceiverOnAndOff() {
        AdvancedSettingsFragment page = new UnattachedMain(host).show(new AdvancedSettingsFragment());
        SwitchPreferenceCompat autoStart = page.findPreference("auto_start");
        // off on a new install, and the boot broadcast finds no receiver
        assertFalse(autoStart.isChecked());
        assertFalse(bootReaches());
        autoStart.performClick();
        assertTrue(autoStart.isChecked());
        assertTrue(bootReaches());
        autoStart.performClick();
        assertFalse(autoStart.isChecked());
        assertFalse(bootReaches());
    }

    @Test
    public void theSwitchOpensWithTheReceiversStateAndEveryOtherKeyIsMirrored() {
        // Enabling the receiver before the page is made shows the switch takes its first state
        // from the component, not from a stored value.
        packages.setComponentEnabledSetting(new ComponentName(host, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        AdvancedSettingsFragment page = new UnattachedMain(host).show(new AdvancedSettingsFragment());
        assertTrue(((SwitchPreferenceCompat) page.findPreference("auto_start")).isChecked());
        // This key has no change listener, so the loop below skips it along with auto_start.
        assertNull(page.findPreference("auto_delete_update_package").getOnPreferenceChangeListener());

        int mirrored = 0;
        // The screen holds groups and each group holds preferences; the cast fails if a top-level
        // item is not a group.
        for (int i = 0; i < page.getPreferenceScreen().getPreferenceCount(); i++) {
            PreferenceGroup group = (PreferenceGroup) page.getPreferenceScreen().getPreference(i);
            for (int j = 0; j < group.getPreferenceCount(); j++) {
                Preference preference = group.getPreference(j);
                String key = preference.getKey();
                if (key.equals("auto_start") || key.equals("auto_delete_update_package")) continue;
                assertSame(key, page, preference.getOnPreferenceChangeListener());
                if (preference instanceof SwitchPreferenceCompat) {
                    // Flipping the current state makes each call a real change; switches are
                    // stored as "1" or "0".
                    boolean on = !((SwitchPreferenceCompat) preference).isChecked();
                    assertTrue(preference.callChangeListener(on));
                    assertEquals(key, on ? "1" : "0", UnattachedMain.column(key));
                } else {
                    // Lists get "1", any other preference "600", and the column must hold that
                    // same string.
                    String value = preference instanceof ListPreference ? "1" : "600";
                    assertTrue(preference.callChangeListener(value));
                    assertEquals(key, value, UnattachedMain.column(key));
                }
                mirrored++;
            }
        }
        // Adding or removing a mirrored preference in the layout changes this count.
        assertEquals(19, mirrored);
    }
}
