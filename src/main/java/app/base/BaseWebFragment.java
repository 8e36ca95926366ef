/*
 * Builds a web page screen in code: a progress bar sits above a pull-to-refresh layout that holds
 * an AppWebView, and the web view is handed that refresh layout. The refresh spinner starts on.
 * Once ProgressChromeClient is the web view's chrome client, it moves the bar with page progress
 * and calls stopRefreshing at 100, while onRefresh shows the bar again. JavaScript and the refresh
 * listener are on only between onStart and onStop. The views exist from onCreateView until
 * onDestroyView clears them, so the other methods need that window.
 */
package app.base;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.LayoutParamsHolder;
import app.ui.web.AppWebView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.valderex.ts.R;

import androidx.fragment.app.FragmentActivity;

/**
 * 基于WebView的Fragment实现基类
 *
 */
public abstract class BaseWebFragment<T extends FragmentActivity> extends BaseFragment<T>
        implements SwipeRefreshLayout.OnRefreshListener {

    public AppWebView mWebView;

    public WebSettings mWebSettings;

    public SwipeRefreshLayout mSrl;

    public LinearProgressIndicator mIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(mActivity);
        root.setLayoutParams(LayoutParamsHolder.CONTENT);
        root.setOrientation(LinearLayout.VERTICAL);

        mIndicator = new LinearProgressIndicator(mActivity, null);
        mIndicator.setLayoutParams(LayoutParamsHolder.PROGRESS);
        // WebView reports progress from 0 to 100, so a max of 100 lets the value be passed
        // straight through.
        mIndicator.setMax(100);
        // 从主题属性解析颜色
        TypedValue indicatorColor = new TypedValue();
        // With resolveRefs true, data holds the final colour value rather than a reference to
        // another resource.
        mActivity.getTheme().resolveAttribute(R.attr.colorPrimaryContainer, indicatorColor, true);
        mIndicator.setIndicatorColor(indicatorColor.data);
        root.addView(mIndicator);

        mSrl = new SwipeRefreshLayout(mActivity, null);
        mSrl.setLayoutParams(LayoutParamsHolder.CONTENT);
        TypedValue schemeColor = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.colorPrimary, schemeColor, true);
        mSrl.setColorSchemeColors(schemeColor.data);
        // The spinner shows during the first load until progress reaches 100.
        mSrl.setRefreshing(true);
        root.addView(mSrl);

        mWebView = new AppWebView(mActivity.getApplicationContext());
        mWebView.setLayoutParams(LayoutParamsHolder.CONTENT);
        mWebView.setSwipeRefreshLayout(mSrl);
        mWebSettings = mWebView.getSettings();
        mSrl.addView(mWebView);
        return root;
    }

    @Override
    public void onDestroyView() {
        // The web view is detached from its parent before it is stopped and destroyed. The fields
        // are then nulled, so any later use before a new onCreateView would fail.
        mSrl.removeAllViews();
        mWebView.stopLoading();
        mWebView.destroy();
        mWebView.removeAllViews();
        mWebSettings = null;
        mWebView = null;
        mSrl = null;

        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        mIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // JavaScript is enabled only while the fragment is started; onStop turns it off again.
        mWebView.getSettings()
            .setJavaScriptEnabled(true);

        mSrl.setOnRefreshListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mWebView.getSettings()
            .setJavaScriptEnabled(false);

        mSrl.setOnRefreshListener(null);
    }

    public void stopRefreshing() {
        mSrl.setRefreshing(false);
        mIndicator.setVisibility(View.GONE);
    }

    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            mIndicator.setProgress(progress);
            // At 100, both the spinner and the bar are hidden; progress of 40, for example, only
            // moves the bar.
            if (progress == 100) {
                stopRefreshing();
            }
            super.onProgressChanged(view, progress);
        }
    }
}
