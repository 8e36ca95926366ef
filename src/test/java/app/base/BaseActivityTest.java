/*
 * Robolectric tests that start a minimal BaseToolbarActivity with a colour-theme index and a
 * night-mode string written to the default preferences. They then check the night mode, primary
 * colour, status and navigation bar appearance, toolbar, options menu and the restart on a system
 * day/night change. start writes the preferences before building the activity, because the checks
 * show the activity applies them while it is created. setUp and tearDown reset shared static state
 * that would otherwise leak from one test into the next.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.prefs.PrefsCache;
import app.theme.ColorResolver;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valderex.ts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import xrg.widget.AdjustImageView;

/** Theme, status bar and the toolbar shell on a plain BaseToolbarActivity showing main_activity. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Supplies main_activity as the content so the shell's content frame can be searched for its
     * views.
     */
    public static class Shell extends BaseToolbarActivity {
        @Override
        public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.main_activity, parent, true);
        }
    }

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Emptied first so getDefault does not hand back an instance cached by an earlier test.
        PrefsCache.instances.clear();
        prefs = PrefsCache.getDefault().prefs;
    }

    @After
    public void tearDown() {
        // The activity sets the static default night mode, so it goes back to following the system
        // after each test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Started as in a new process, and declared like MainActivity (handles uiMode changes itself). */
    private Shell start(int theme, String nightMode) {
        // activities of earlier tests stay registered (statics survive); a night-mode change would recreate them
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        // Reset before the activity is created so each start begins from following the system,
        // whatever an earlier call set.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        ActivityInfo info = new ActivityInfo();
        info.name = Shell.class.getName();
        info.packageName = "com.valderex.ts";
        // With uiMode declared as handled, a day/night switch reaches onConfigurationChanged
        // instead of recreating the activity, which the last test relies on.
        info.configChanges = ActivityInfo.CONFIG_UI_MODE;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        // commit writes synchronously, so the values are in place before buildActivity creates the
        // activity.
        prefs.edit().putInt("app_theme_mode", theme).putString("app_night_mode", nightMode).commit();
        // setup runs create, start, post-create, resume and visible.
        return Robolectric.buildActivity(Shell.class).setup().get();
    }

    private static WindowInsetsControllerCompat bars(Shell activity) {
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    @Test
    public void themeModePicksTheColourThemeAndTheStatusBarFollowsIt() {
        prefs.edit().putString("app_font_scale", "1.25").commit();
        Shell red = start(0, "1");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(color(R.color.theme_red), red.primaryColor);
        assertFalse(bars(red).isAppearanceLightStatusBars());
        // The font-scale preference is stored as a string and read back as the configuration's
        // float.
        assertEquals(1.25f, red.getResources().getConfiguration().fontScale, 0f);
        // a light primary colour gets dark icons
        assertTrue(bars(start(12, "1")).isAppearanceLightStatusBars());
    }

    @Test
    public void nightModeGivesTheBlackThemeWhateverTheIndex() {
        Shell black = start(0, "2");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // A forced night mode wins over the index: index 0, red above, becomes black here.
        assertEquals(color(R.color.theme_black), black.primaryColor);
        assertFalse(bars(black).isAppearanceLightStatusBars());

        // -1 follows the system
        assertEquals(color(R.color.theme_red), start(0, "-1").primaryColor);
        // Switches the simulated system configuration to night, so the next start that follows the
        // system picks the black theme.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(color(R.color.theme_black), start(0, "-1").primaryColor);
    }

    @Test
    public void whiteDarkAndBlackThemesSetTheirOwnStatusBar() {
        Shell white = start(21, "1");
        assertEquals(color(R.color.white_primary_dark), white.getWindow().getStatusBarColor());
        assertTrue(bars(white).isAppearanceLightStatusBars());
        Shell dark = start(19, "1");
        assertEquals(color(R.color.black_primary_dark), dark.getWindow().getStatusBarColor());
        assertFalse(bars(dark).isAppearanceLightStatusBars());
        assertFalse(bars(dark).isAppearanceLightNavigationBars());
        // With index 20 the asserts expect an opaque black status bar rather than a colour
        // resource.
        assertEquals(0xFF000000, start(20, "1").getWindow().getStatusBarColor());
    }

    @Test
    public void toolbarShellHoldsTheMainLayout() {
        Shell shell = start(2, "1");
        // The support action bar is the shell's toolbar, so the subtitle shows up there.
        shell.getSupportActionBar().setSubtitle("app bar");
        assertEquals("app bar", shell.toolbar.getSubtitle().toString());
        shell.setTitle(R.string.menu_title_about);
        assertEquals("关于", shell.toolbar.getTitle().toString());
        assertTrue(shell.contentFrame.findViewById(R.id.aiv) instanceof AdjustImageView);
        assertTrue(shell.contentFrame.findViewById(R.id.framelayout) != null);
        assertTrue(shell.contentFrame.findViewById(R.id.efab) instanceof ExtendedFloatingActionButton);
        BottomNavigationView bar = shell.contentFrame.findViewById(R.id.bnv);
        assertEquals(3, bar.getMenu().size());
        assertEquals(R.id.item_pig, bar.getMenu().getItem(2).getItemId());

        MenuBuilder menu = new MenuBuilder(shell);
        assertTrue(shell.onPrepareOptionsMenu(menu));
        // onPrepareOptionsMenu turns on optional icons so overflow items show their icons, and the
        // flag is private to MenuBuilder, hence the reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(menu, "mOptionalIconsVisible"));

        // getDataDir used to call itself through ContextCompat
        assertEquals(RuntimeEnvironment.getApplication().getDataDir(), shell.getDataDir());
        // With the plain platform theme, which leaves the app's colorPrimary attribute unset,
        // resolveColor returns 0.
        assertEquals(0, new ColorResolver(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme)).resolveColor(R.attr.colorPrimary));
    }

    @Test
    public void aSystemDayNightChangeRestartsOnlyWhenFollowingTheSystem() {
        Configuration night = new Configuration();
        night.uiMode = Configuration.UI_MODE_NIGHT_YES;
        Shell fixed = start(2, "1");
        fixed.onConfigurationChanged(night);
        // With a fixed night mode the change is ignored and the activity keeps running.
        assertFalse(fixed.isFinishing());
        Shell following = start(2, "-1");
        following.onConfigurationChanged(night);
        // When it follows the system, the activity finishes and starts itself again with its own
        // intent.
        assertTrue(following.isFinishing());
        assertSame(following.getIntent(), Shadows.shadowOf(following).getNextStartedActivity());
    }
}
