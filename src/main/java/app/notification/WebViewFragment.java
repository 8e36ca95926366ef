/*
 * Full-screen dialog fragment that shows one URL in an AppWebView inside a SwipeRefreshLayout,
 * with its own toolbar lent to the host as action bar while it is shown. onCreate restores saved
 * state and builds a back callback that walks the page history before dismissing. It also adds a
 * menu provider that empties the shared menu. onCreateView builds the web view, and onViewCreated
 * wires the callback to the dialog's dispatcher, installs the toolbar, loads the URL and applies
 * settings and clients. onStart and onStop turn JavaScript and pull-to-refresh on and off.
 * onDestroyView hands the action bar back to the host's toolbar and destroys the web view, so the
 * host must be a BaseToolbarActivity.
 */
package app.notification;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewClientCompat;

import app.base.BaseToolbarActivity;
import app.ui.LayoutParamsHolder;
import app.ui.web.AppWebView;
import app.util.AppUtils;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.valderex.ts.R;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;

public class WebViewFragment extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener
{
    public AppCompatActivity activity;
    public LinearProgressIndicator progressBar;
    public SwipeRefreshLayout swipeRefresh;
    public CharSequence title, subtitle;
    public OnBackPressedCallback backPressCallback;
    public AppWebView webView;
    public MenuProvider menuProvider;
    /**
     * Read only in onViewCreated, so a change after the view exists has no effect until the view
     * is rebuilt.
     */
    public int cacheMode = WebSettings.LOAD_DEFAULT;
    public String url;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setStyle (DialogFragment.STYLE_NO_FRAME, R.style.MaterialAlertDialog_Material3);

        // Re-created by the system: the new activity, and the page onSaveInstanceState kept.
        if (savedInstanceState != null)
        {
            this.activity = (AppCompatActivity) getActivity ();
            this.url = savedInstanceState.getString ("url");
            this.title = savedInstanceState.getCharSequence ("title");
            this.subtitle = savedInstanceState.getCharSequence ("subtitle");
            this.cacheMode = savedInstanceState.getInt ("cacheMode");
        }

        // Controlled by backPressCallback instead.
        setCancelable (false);

        // getDialog() is normally still null here; the fragment-level flag above also covers a
        // dialog created later.
        if (getDialog () != null) getDialog ().setCancelable (false);

        this.backPressCallback = new OnBackPressedCallback (true)
        {
            @Override
            public void handleOnBackPressed ()
            {
                // Back first steps through the page history and dismisses only when there is no
                // earlier page.
                if (WebViewFragment.this.webView != null && WebViewFragment.this.webView.canGoBack ())
                {
                    WebViewFragment.this.webView.goBack ();
                }
                else
                {
                    // Disabled before dismissing so a second quick back press does not reach this
                    // callback again.
                    setEnabled (false);
                    WebViewFragment.this.dismiss ();
                }
            }
        };

        this.menuProvider = new MenuProvider ()
        {
            @Override
            public void onCreateMenu (Menu menu, MenuInflater menuInflater)
            {
                // Added after the host's own providers, so clearing here removes the items they
                // placed in the shared menu.
                menu.clear ();
            }

            @Override
            public boolean onMenuItemSelected (MenuItem menuItem)
            {
                // Consuming every selection keeps host handlers from acting on items while the
                // page is open.
                return true;
            }
        };

        this.getActivity ().addMenuProvider (this.menuProvider);
    }

    /**
     * A ComponentDialog, so onViewCreated can add the back callback to the dialog's own dispatcher.
     */
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        return new ComponentDialog (requireContext (), getTheme ());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate (R.layout.dialog_fragment_webview, container);

        this.progressBar = rootView.findViewById (R.id.lpi);
        this.progressBar.setMax (100);

        this.swipeRefresh = rootView.findViewById (R.id.srl);
        TypedValue typedValue = new TypedValue ();
        // activity is set by the two-argument constructor, or by onCreate on restore, and is null
        // otherwise, so this line needs one of those paths to have run.
        this.activity.getTheme ().resolveAttribute (R.attr.colorPrimary, typedValue, true);
        this.swipeRefresh.setColorSchemeColors (new int[]{typedValue.data});
        // The spinner shows from the start and stops only when progress reaches 100.
        this.swipeRefresh.setRefreshing (true);

        // Built on the application context with the app display scale applied, not on the dialog's
        // context.
        this.webView = new AppWebView (AppUtils.applyDisplayScale (this.activity.getApplicationContext ()));
        this.webView.setLayoutParams (LayoutParamsHolder.CONTENT);
        this.swipeRefresh.addView (webView);
        return rootView;
    }

    /**
     * When the system re-creates the fragment it uses the no-argument constructor, so anything
     * passed here must also go through onSaveInstanceState.
     */
    public WebViewFragment (final AppCompatActivity activity, String url)
    {
        this.activity = activity;
        this.url = url;
    }

    /**
     * The one the system uses when it re-creates the page; onCreate restores the rest.
     */
    public WebViewFragment ()
    {
        this (null, null);
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        outState.putString ("url", this.url);
        outState.putCharSequence ("title", this.title);
        outState.putCharSequence ("subtitle", this.subtitle);
        outState.putInt ("cacheMode", this.cacheMode);
    }

    @Override
    public void onDestroy ()
    {
        this.getActivity ().removeMenuProvider (this.menuProvider);
        super.onDestroy ();
        this.backPressCallback.remove ();
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated (view, savedInstanceState);

        ((ComponentDialog) getDialog ()).getOnBackPressedDispatcher ().addCallback (this, this.backPressCallback);

        Toolbar toolbar = view.findViewById (R.id.toolbar);
        toolbar.setTitle (this.title);
        toolbar.setSubtitle (this.subtitle);

        // Replaces the host's action bar until onDestroyView restores the host toolbar.
        this.activity.setSupportActionBar (toolbar);
        this.activity.getSupportActionBar ().setDisplayHomeAsUpEnabled (true);

        toolbar.setNavigationOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                dismiss ();
            }
        });

        this.webView.loadUrl (this.url);

        WebSettings s = this.webView.getSettings ();
        s.setCacheMode (this.cacheMode);
        s.setUseWideViewPort (true);
        s.setLoadWithOverviewMode (false);
        s.setMixedContentMode (WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setLoadsImagesAutomatically (true);
        s.setTextZoom (100);
        s.setLayoutAlgorithm (WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // One percent asks for the most zoomed-out start the page allows, paired with the wide
        // viewport above.
        webView.setInitialScale (1);

        this.webView.setWebViewClient (new WebViewClientCompat ()
        {
            @Override
            public void onScaleChanged (WebView view, final float oldScale, final float newScale)
            {
                super.onScaleChanged (view, oldScale, newScale);

                final float d = newScale - oldScale;

                // Example: a jump from 1.0 to 9.0 gives d = 8, so scale = 1 / 9 * 100 ≈ 11.1 and
                // the initial scale becomes 11 percent. A jump of 7 or less is left alone.
                if (d > 7)
                {
                    final float scale = oldScale / newScale * 100;

                    view.setInitialScale ((int) scale);
                }
            }
        });

        this.webView.setWebChromeClient (new WebChromeClient ()
        {
            @Override
            public void onProgressChanged (final WebView view, final int newProgress)
            {
                // Progress runs from 0 to 100, matching the indicator's max.
                progressBar.setProgress (newProgress);

                // At 100 the spinner stops and the bar hides; onRefresh shows the bar again.
                if (newProgress == 100)
                {
                    swipeRefresh.setRefreshing (false);
                    progressBar.setVisibility (View.GONE);
                }

                super.onProgressChanged (view, newProgress);
            }
        });
    }

    @Override
    public void onDestroyView ()
    {
        // onViewCreated made the page's toolbar the host's action bar; the host's own toolbar
        // takes that place again, so the host's menu shows there once the page is gone.
        this.activity.setSupportActionBar (((BaseToolbarActivity) this.activity).toolbar);

        // The web view leaves its parent before it is destroyed.
        this.swipeRefresh.removeAllViews ();

        this.webView.stopLoading ();
        this.webView.destroy ();
        this.webView.removeAllViews ();
        // onStop has already removed the refresh listener, so onRefresh cannot reach the nulled
        // web view.
        this.webView = null;

        this.swipeRefresh = null;
        super.onDestroyView ();
    }

    @Override
    public void onRefresh ()
    {
        // The bar reappears and the WebChromeClient hides it again when the reload reaches 100.
        this.progressBar.setVisibility (View.VISIBLE);
        this.webView.reload ();
    }

    @Override
    public void onStart ()
    {
        super.onStart ();
        // JavaScript stays enabled only while the fragment is started and is switched off again in
        // onStop.
        this.webView.getSettings ().setJavaScriptEnabled (true);
        this.swipeRefresh.setOnRefreshListener (this);
    }

    @Override
    public void onStop ()
    {
        super.onStop ();
        this.webView.getSettings ().setJavaScriptEnabled (false);
        this.swipeRefresh.setOnRefreshListener (null);
    }
}
