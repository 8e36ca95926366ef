/*
 * Shows SettingsPagerFragment through UnattachedMain and walks its three tabs, checking each tab's
 * title, the class of the page behind it and one preference that page must hold. It then checks
 * that the pager empties the options menu while it is shown, and that both the back dispatcher and
 * the up item close it with the same three recorded calls to MainActivity.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.valderex.ts.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The settings pager opened from the dashboard's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagerFragmentTest {
    @Test
    public void theThreeTabsHoldTheSettingsPagesAndBackOrUpClosesThePager() {
        UnattachedMain main = new UnattachedMain(UnattachedMain.host());
        SettingsPagerFragment pager = main.show(new SettingsPagerFragment());
        // The pager turns on the up arrow; the action bar is the host's, reached through
        // UnattachedMain's forwarding getSupportActionBar.
        assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        TabLayout tabs = pager.requireView().findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
        FragmentManager pages = pager.getChildFragmentManager();
        Class<?>[] expected = {FlowSettingsFragment.class, AppSettingsFragment.class, AdvancedSettingsFragment.class};
        String[] titles = {"基础", "外观", "高级"};
        String[] keys = {"window_state", "app_style", "auto_start"};
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            // Selecting a tab scrolls the pager; a second of looper time lets the scroll settle
            // and the page for tab i be created before it is looked up.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(titles[i], tabs.getTabAt(i).getText());
            // Child pages are tagged "f" plus the tab position, so "f0" to "f2" match the three
            // entries of expected, titles and keys.
            androidx.preference.PreferenceFragmentCompat page = (androidx.preference.PreferenceFragmentCompat) pages.findFragmentByTag("f" + i);
            assertEquals(expected[i], page.getClass());
            assertNotNull(page.findPreference(keys[i]));
        }

        // the dashboard's items go while the settings are shown
        Menu menu = new RoboMenu(main.host);
        menu.add("item");
        // A menu prefilled with one item comes back empty, so the pager's menu handling clears the
        // dashboard's entries.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals(0, menu.size());

        List<Object> closing = Arrays.asList("updateNavigationIcon true", "replaceFragment SettingsPagerFragment true",
                "updateBottomNavVisibility false");
        // Back pressed goes through the activity's dispatcher, where the pager's handling records
        // the closing calls.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(closing, main.calls);
        // Clearing the log between the two routes makes the second check see only the calls made
        // by the up item.
        main.calls.clear();
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertEquals(closing, main.calls);
    }
}
