/*
 * Tests FlowSettingsFragment. Each change is written to the provider column of the same key.
 * Changes that concern the running service are also announced by a FLOW intent sent through
 * UnattachedMain, which records it in main.calls. The three text keys send a window_state extra;
 * the style and the notification switch send notification_state; the reset click sends a flag;
 * size, multiplier and sound are stored without sending. A change is rejected when the provider
 * update does not touch exactly one row, except for the window and notification switches.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.valderex.ts.MyContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The flow, notification and window page (pref_setting_basic): provider mirroring and FLOW broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class FlowSettingsFragmentTest {
    private UnattachedMain main;
    private FlowSettingsFragment page;

    @Before
    public void setUp() {
        main = new UnattachedMain(UnattachedMain.host());
        page = main.show(new FlowSettingsFragment());
        // the broadcasts go out through MainActivity
        page.activity = main;
    }

    /**
     * Fails unless the recorded call is a FLOW intent, so the index is also the send order.
     */
    private Intent sent(int index) {
        Intent intent = (Intent) main.calls.get(index);
        assertEquals("com.valderex.ts.action.FLOW", intent.getAction());
        return intent;
    }

    @Test
    public void turningTheWindowOffStoresItAndTellsTheService() {
        // The switch starts on; one click turns it off, stores "0" and sends window_state 0.
        SwitchPreferenceCompat window = page.findPreference("window_state");
        window.performClick();
        assertFalse(window.isChecked());
        assertEquals("0", UnattachedMain.column("window_state"));
        assertEquals(0, sent(0).getIntExtra("window_state", -1));
    }

    @Test
    public void eachValueTypeIsMirroredAndTextChangesAreAnnounced() {
        // Every value type is stored as a string: the int 14 as "14", "1.5" as given, true as "1";
        // none of these three send anything.
        assertTrue(page.findPreference("text_size").callChangeListener(14));
        assertTrue(page.findPreference("text_mult").callChangeListener("1.5"));
        assertTrue(page.findPreference("alert_sound").callChangeListener(true));
        assertEquals("14", UnattachedMain.column("text_size"));
        assertEquals("1.5", UnattachedMain.column("text_mult"));
        assertEquals("1", UnattachedMain.column("alert_sound"));
        assertTrue(main.calls.isEmpty());

        for (String key : new String[]{"text_close", "text_open", "text_succinct"}) {
            assertTrue(page.findPreference(key).callChangeListener("[TS]"));
            assertEquals("[TS]", UnattachedMain.column(key));
        }
        for (int i = 0; i < 3; i++) {
            // One intent per text key, at indexes 0 to 2, each with window_state 2.
            assertEquals(2, sent(i).getIntExtra("window_state", -1));
        }
        assertTrue(page.findPreference("notification_style").callChangeListener("[TD]"));
        assertEquals(1, sent(3).getIntExtra("notification_state", -1));

        SwitchPreferenceCompat notification = page.findPreference("notification_state");
        // Off then on: the column ends at "1", and the intents at indexes 4 and 5 carry 0 then 1.
        notification.performClick();
        notification.performClick();
        assertEquals("1", UnattachedMain.column("notification_state"));
        assertEquals(0, sent(4).getIntExtra("notification_state", -1));
        assertEquals(1, sent(5).getIntExtra("notification_state", -1));

        Preference reset = page.findPreference("window_position_reset");
        // The click listener returns false and sends window_position_reset true, the seventh and
        // last intent.
        assertFalse(reset.getOnPreferenceClickListener().onPreferenceClick(reset));
        assertTrue(sent(6).getBooleanExtra("window_position_reset", false));
        assertEquals(7, main.calls.size());
    }

    @Test
    public void anImportanceChangeDeletesTheServiceChannel() {
        NotificationManager manager = main.host.getSystemService(NotificationManager.class);
        // Only the service's channel is deleted when the importance switch changes; the other
        // channel stays.
        manager.createNotificationChannel(new NotificationChannel("com.valderex.ts.TrafficService", "s", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("other", "o", NotificationManager.IMPORTANCE_LOW));
        ((SwitchPreferenceCompat) page.findPreference("notification_importance")).performClick();
        assertEquals("1", UnattachedMain.column("notification_importance"));
        assertNull(manager.getNotificationChannel("com.valderex.ts.TrafficService"));
        assertNotNull(manager.getNotificationChannel("other"));
    }

    @Test
    public void anUpdateNotChangingExactlyOneRowRejectsTheChange() {
        ContentValues row = new ContentValues();
        row.put("user", "second");
        // A second row makes the key update touch two rows, so the alert_sound click is refused
        // and the switch stays off, and text_close returns false without sending an intent.
        page.contentResolver.insert(MyContentProvider.CONTENT_URI, row);
        SwitchPreferenceCompat sound = page.findPreference("alert_sound");
        sound.performClick();
        assertFalse(sound.isChecked());
        assertFalse(page.findPreference("text_close").callChangeListener("[TS]"));
        assertTrue(main.calls.isEmpty());
        // the window and notification switches take the change whatever the update gave
        SwitchPreferenceCompat window = page.findPreference("window_state");
        window.performClick();
        assertFalse(window.isChecked());
        assertEquals(0, sent(0).getIntExtra("window_state", -1));
    }
}
