/*
 * Lets the attached pull-to-refresh layout react only when the page is at its top. Each scroll
 * turns refresh on at vertical offset 0 and off anywhere else.
 */
package app.ui.web;

import android.content.Context;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A WebView that lets its pull-to-refresh layout start a refresh only while the page is scrolled
 * to the top.
 */
public class AppWebView extends WebView {

    public SwipeRefreshLayout swipeRefreshLayout;

    public AppWebView(Context context) {
        super(context);
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new vertical offset. At 0 refresh is enabled, and at 120 it is disabled.
        // Without a layout set, nothing changes.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setEnabled(t == 0);
    }
}
