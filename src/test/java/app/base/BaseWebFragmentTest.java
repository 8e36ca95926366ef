/*
 * Attaches a bare BaseWebFragment to an AppCompatActivity and drives its refresh indicator,
 * pull-to-refresh switch and JavaScript setting through progress callbacks, scroll changes and
 * lifecycle steps.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.valderex.ts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The web tab's base on a plain activity (PigFragment itself needs MainActivity as its host). */
@RunWith(RobolectricTestRunner.class)
public class BaseWebFragmentTest {
    public static class Page extends BaseWebFragment<FragmentActivity> {
    }

    @Test
    public void pageRefreshesUntilFullyLoadedAndRunsScriptsOnlyWhileStarted() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // Set on the unstarted activity so the theme is in place when setup runs onCreate.
        controller.get().setTheme(R.style.Theme_Tools_DayNight);
        AppCompatActivity activity = controller.setup().get();
        Page page = new Page();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // A freshly attached page is loading, so the swipe layout already shows refreshing.
        assertTrue(page.mSrl.isRefreshing());
        assertTrue(page.mWebSettings.getJavaScriptEnabled());

        // ProgressChromeClient is an inner class, so it is created against page to reach that
        // fragment's fields.
        BaseWebFragment.ProgressChromeClient client = page.new ProgressChromeClient();
        client.onProgressChanged(page.mWebView, 60);
        assertEquals(60, page.mIndicator.getProgress());
        assertTrue(page.mSrl.isRefreshing());
        // Only 100 counts as fully loaded: 60 kept the refresh going, and 100 ends it and hides
        // the bar.
        client.onProgressChanged(page.mWebView, 100);
        assertFalse(page.mSrl.isRefreshing());
        assertEquals(View.GONE, page.mIndicator.getVisibility());
        page.onRefresh();
        assertEquals(View.VISIBLE, page.mIndicator.getVisibility());

        // pull-to-refresh only with the page at its top
        page.mWebView.onScrollChanged(0, 40, 0, 0);
        assertFalse(page.mSrl.isEnabled());
        page.mWebView.onScrollChanged(0, 0, 0, 40);
        assertTrue(page.mSrl.isEnabled());

        // Stopping the host turns JavaScript off in the page's settings.
        controller.pause().stop();
        assertFalse(page.mWebSettings.getJavaScriptEnabled());
    }
}
