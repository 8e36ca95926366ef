/*
 * Tests MainActivity without a real launch. The first test shows the launch ends in killProcess,
 * which ProcessEnd turns into an IllegalStateException carrying the pid. The other tests create
 * MainActivity with new, never attach it, and fill its fields by hand with views from a plain
 * AppCompatActivity showing main_activity. They then call its methods directly and advance the
 * main looper clock to see delayed UI changes. Calls that need a fragment host throw, so the tests
 * check the state set before the throw.
 */
package com.valderex.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;
import android.os.Process;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.prefs.PrefsCache;
import app.settings.ServiceListFragment;
import app.settings.TrafficFragment;
import app.settings.UnicomLoginFragment;
import app.settings.UnicomServiceBinder;
import app.ui.web.AppWebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * The launch ends at the signature check; the rest runs on a MainActivity that is never attached
 * (so it never meets the check), with views taken from a plain activity showing main_activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ProcessEnd.class)
public class MainActivityTest {

    /** Ends the check's exit at killProcess, so its System.exit never runs in the test JVM. */
    @Implements(Process.class)
    public static class ProcessEnd extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            throw new IllegalStateException("killProcess " + pid);
        }
    }

    private MainActivity main;
    private ExtendedFloatingActionButton fab;

    @Before
    public void setUp() {
        // PrefsCache keeps its instances in a static cache; clearing it gives each test a new
        // default instance instead of one left over from an earlier test.
        PrefsCache.instances.clear();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because Material views such as the extended button and
        // bottom bar need a Material theme when inflated.
        controller.get().setTheme(R.style.Theme_Tools_DayNight);
        AppCompatActivity plain = controller.setup().get();
        plain.setContentView(R.layout.main_activity);
        main = new MainActivity();
        main.preferences = PrefsCache.getDefault();
        main.fab = fab = plain.findViewById(R.id.efab);
        fab.setText(R.string.off); // as onContentViewCreated leaves it
        fab.shrink();
        main.bottomNav = plain.findViewById(R.id.bnv);
        // A new Toolbar is enough, since the tests only read its navigation icon and description.
        main.toolbar = new Toolbar(plain);
    }

    private static void idle(Duration time) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void launchClosesTheAppAtTheSignatureCheck() {
        // The pid set here must reappear in the exception message, which shows the process being
        // ended is the app's own.
        ShadowProcess.setPid(4242);
        try {
            // buildActivity only creates the activity object, so the check already runs at that
            // point, before any lifecycle call.
            Robolectric.buildActivity(MainActivity.class);
            fail("the check let the activity through");
        } catch (IllegalStateException e) {
            // Robolectric's package has no signature, so the hash is null and does not match
            assertEquals("killProcess 4242", e.getMessage());
        }
    }

    @Test
    public void flowStateCallbackSetsTheButtonHalfASecondLater() {
        main.loggedIn = true;
        main.selectedItemId = R.id.item_unicom;
        fab.setVisibility(View.GONE);
        fab.setEnabled(false);
        MainActivity.FlowStateCallback callback = new MainActivity.FlowStateCallback(main);
        // State 2 shows the button at once, then enables and extends it after 500 ms: at 499 ms it
        // is visible but still disabled, and at 500 ms it is enabled.
        callback.onStateChanged(2);
        idle(Duration.ofMillis(499));
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertFalse(fab.isEnabled());
        idle(Duration.ofMillis(1));
        assertTrue(fab.isEnabled());
        assertTrue(fab.isExtended());

        // State 4 keeps the button enabled but shrunk; state 3 disables it.
        callback.onStateChanged(4);
        idle(Duration.ofMillis(600));
        assertTrue(fab.isEnabled());
        assertFalse(fab.isExtended());
        callback.onStateChanged(3);
        idle(Duration.ofMillis(600));
        assertFalse(fab.isEnabled());

        // the button is shown again only while logged in on the unicom tab
        fab.setVisibility(View.GONE);
        // On another tab, state 2 and a message leave the button hidden; back on the unicom tab,
        // onMessage shows it immediately, with no delay.
        main.selectedItemId = R.id.item_pig;
        callback.onStateChanged(2);
        callback.onMessage("x");
        idle(Duration.ofMillis(600));
        assertEquals(View.GONE, fab.getVisibility());
        main.selectedItemId = R.id.item_unicom;
        callback.onMessage("x");
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void navigationIconAndBottomBar() {
        // false gives the up arrow with the standard up description; true while logged out clears
        // the icon.
        main.updateNavigationIcon(false);
        assertEquals(main.toolbar.getContext().getString(R.string.abc_action_bar_up_description),
                main.toolbar.getNavigationContentDescription());
        assertTrue(main.toolbar.getNavigationIcon() != null);
        main.updateNavigationIcon(true); // logged out: no user icon
        assertNull(main.toolbar.getNavigationIcon());

        // While logged out, true hides the bar and false shows it.
        main.updateBottomNavVisibility(true);
        assertEquals(View.GONE, main.bottomNav.getVisibility());
        main.updateBottomNavVisibility(false);
        assertEquals(View.VISIBLE, main.bottomNav.getVisibility());
        // logged in with the button showing: the button hides and the bar stays
        main.loggedIn = true;
        fab.setVisibility(View.VISIBLE);
        main.updateBottomNavVisibility(true);
        // The clock is advanced a second so any delayed change has run before the checks.
        idle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.bottomNav.getVisibility());
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void choosingATabStoresItsPositionAndBuildsItsFragment() {
        BottomNavigationView bar = main.bottomNav;
        try {
            // The selected id and stored position are set and the fragment is built before the
            // transaction throws on the unattached manager, so these effects can still be checked
            // after the catch.
            main.onNavigationItemSelected(bar.getMenu().findItem(R.id.item_serve));
            fail("an unattached activity has no fragment host");
        } catch (IllegalStateException e) {
            assertEquals("FragmentManager has not been attached to a host.", e.getMessage());
        }
        assertEquals(R.id.item_serve, main.selectedItemId);
        // item_serve is stored as position 1, and item_pig below as 2.
        assertEquals(1, main.preferences.prefs.getInt("main_bnv_selected_position", 0));
        assertTrue(main.uiFragment instanceof ServiceListFragment);

        // logged in, a tab other than unicom hides the service button
        main.loggedIn = true;
        fab.setVisibility(View.VISIBLE);
        try {
            main.onNavigationItemSelected(bar.getMenu().findItem(R.id.item_pig));
            fail();
        } catch (IllegalStateException expected) {
        }
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, fab.getVisibility());
        assertEquals(2, main.preferences.prefs.getInt("main_bnv_selected_position", 0));
        assertTrue(main.uiFragment instanceof PigFragment);
    }

    /** Logged out on the unicom tab, a login puts the traffic page where the login page was. */
    @Test
    public void aLoginReplacesTheLoginPageWithTheTrafficPage() {
        main.selectedItemId = R.id.item_unicom;
        main.uiFragment = new UnicomLoginFragment();
        main.flowConnection = new UnicomServiceBinder(RuntimeEnvironment.getApplication());
        main.flowCallback = new MainActivity.FlowStateCallback(main);
        try {
            // The catch is broad because the failure comes from the missing host; loggedIn and
            // uiFragment are set before that point.
            main.handleLoginResult("186****5678", false);
            fail("an unattached activity has no fragment host");
        } catch (RuntimeException expected) {
        }
        assertTrue(main.loggedIn);
        assertTrue(main.uiFragment instanceof TrafficFragment);
    }

    @Test
    public void pigTabBackWalksThePageHistoryFirst() {
        PigFragment pig = new PigFragment();
        pig.mWebView = new AppWebView(RuntimeEnvironment.getApplication());
        // With no page history, onBackPressed returns false so the press continues; once canGoBack
        // is true, it steps the web view back exactly once and returns true.
        assertTrue(pig.getDefaultBackPressedEnabled());
        assertFalse(pig.onBackPressed(false));
        Shadows.shadowOf(pig.mWebView).setCanGoBack(true);
        assertTrue(pig.onBackPressed(false));
        assertEquals(1, Shadows.shadowOf(pig.mWebView).getGoBackInvocations());
    }
}
