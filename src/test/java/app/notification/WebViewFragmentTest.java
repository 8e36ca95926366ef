/*
 * Drives WebViewFragment as a dialog shown over Host, a bare BaseToolbarActivity. The first test
 * checks the toolbar texts, the WebView settings and first load, the refresh indicator tied to
 * page progress, and back handling that walks history before dismissing. It also checks that the
 * host's menu provider is consulted again once the page is gone. The second checks that a page
 * re-created with its activity points at the new activity and loads the same address again.
 * ShadowWebView records loads, reloads and goBack calls, so no page is fetched.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;

import androidx.activity.ComponentDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;

import app.base.BaseToolbarActivity;

import com.valderex.ts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** A carrier page as the dashboard opens it (TrafficFragment.onClick), over a toolbar activity of the app. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    /**
     * Public and static so Robolectric can build it; with no body, the toolbar and menu behaviour
     * tested are BaseToolbarActivity's own.
     */
    public static class Host extends BaseToolbarActivity {
    }

    static final String URL = "https://img.client.10010.com/yuliangchaxunsf/index.html";

    /** Carrier pages: loaded as the dashboard sets them up; back walks the history, then closes and the host's menu returns. */
    @Test
    public void carrierPageShowsAndBackClosesIt() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // A one-element array lets the anonymous provider read a count the test changes later;
        // onCreateMenu adds that many items.
        int[] items = {1};
        host.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                for (int i = 0; i < items[0]; i++) {
                    menu.add("关于");
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return true;
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(1, host.toolbar.getMenu().size());

        WebViewFragment page = new WebViewFragment(host, URL);
        page.title = "余量查询";
        page.subtitle = "13012345678";
        page.cacheMode = WebSettings.LOAD_NO_CACHE;
        page.show(host.getSupportFragmentManager(), "traffic");
        ShadowLooper.idleMainLooper();
        Toolbar bar = page.getView().findViewById(R.id.toolbar);
        assertEquals("余量查询", bar.getTitle().toString());
        assertEquals("13012345678", bar.getSubtitle().toString());
        ShadowWebView web = shadowOf(page.webView);
        assertEquals(URL, web.getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, page.webView.getSettings().getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webView.getSettings().getMixedContentMode());
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        // The indicator is on right after the first load and stays on until progress reaches 100.
        assertTrue(page.swipeRefresh.isRefreshing());
        // The page's own toolbar carries none of the host's menu items.
        assertEquals(0, bar.getMenu().size());

        // Reporting progress 100 through the page's chrome client turns the indicator off and
        // hides the progress bar; onRefresh then shows the bar again and calls reload once.
        web.getWebChromeClient().onProgressChanged(page.webView, 100);
        assertFalse(page.swipeRefresh.isRefreshing());
        assertEquals(View.GONE, page.progressBar.getVisibility());
        page.onRefresh();
        assertEquals(View.VISIBLE, page.progressBar.getVisibility());
        assertEquals(1, web.getReloadInvocations());

        // With history available, back calls goBack and the dialog stays; with none, the next back
        // dismisses it, after which the tag finds nothing and the webView field is cleared.
        web.setCanGoBack(true);
        ((ComponentDialog) page.getDialog()).getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        ((ComponentDialog) page.getDialog()).getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("traffic"));
        assertNull(page.webView);
        // the host's toolbar shows its menu again, as it changes
        items[0] = 2;
        host.invalidateMenu();
        ShadowLooper.idleMainLooper();
        assertEquals(2, host.toolbar.getMenu().size());
    }

    /** Re-created with its activity (here on a configuration change), the page comes back as it was. */
    @Test
    public void aRecreatedPageShowsTheSameAddress() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        WebViewFragment page = new WebViewFragment(controller.get(), URL);
        page.title = "余量查询";
        page.show(controller.get().getSupportFragmentManager(), "traffic");
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity, and the fragment manager brings the page
        // back under its tag; its activity field must then be the new activity, and its address
        // and title must be restored.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        WebViewFragment again = (WebViewFragment) controller.get().getSupportFragmentManager().findFragmentByTag("traffic");
        assertSame(controller.get(), again.activity);
        assertEquals(URL, shadowOf(again.webView).getLastLoadedUrl());
        assertEquals("余量查询", ((Toolbar) again.getView().findViewById(R.id.toolbar)).getTitle().toString());
    }
}
