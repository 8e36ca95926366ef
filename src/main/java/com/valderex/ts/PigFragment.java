/*
 * Shows a fixed web page in a fragment of MainActivity, sets the toolbar title, subtitle and up
 * arrow, reloads the page on refresh and routes back presses through the page's history.
 */
package com.valderex.ts;

import android.os.Bundle;
import android.view.View;

import app.base.BaseWebFragment;

public class PigFragment extends BaseWebFragment<MainActivity> {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.setTitle("Pig Farm");
        mActivity.toolbar.setSubtitle("养猪场.com");
        mWebView.loadUrl("https://xn--l6qx3l9s1a.com");
        mWebSettings.setMixedContentMode(0);
        mWebView.setWebChromeClient(new ProgressChromeClient());
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        mWebView.reload();
    }

    @Override
    public boolean getDefaultBackPressedEnabled() {
        return true;
    }

    @Override
    public boolean onBackPressed(boolean success) {
        // Consumes the back press while there is page history to return to; returning false leaves
        // the press unhandled here.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
