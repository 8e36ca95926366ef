/*
 * Runs the main screen. A bottom navigation switches three tabs in R.id.framelayout, a content
 * fragment in R.id.content can cover them, a background image sits behind, and an extended FAB
 * both mirrors and toggles the flow state. attachBaseContext checks the package and builds
 * flowConnection. onContentViewCreated wires the views, restores saved fragments, selects the
 * stored tab and requests permissions. onStart then queries user info and loads the background. A
 * login result reaches updateLoginState, which attaches flowCallback so that state changes drive
 * the FAB. loggedIn, contentFragment, uiFragment and selectedItemId together decide what the
 * frame, toolbar and FAB show.
 */
package com.valderex.ts;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContentResolverCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.AndroidResourceSignature;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import jp.wasabeef.glide.transformations.BlurTransformation;

import app.flow.aidl.IFlowServiceCallback;
import app.settings.ActivityQueryListener;
import app.settings.AppUtils;
import app.flow.settings.FetchCallback;
import app.flow.settings.LoginErrorListener;
import app.settings.ServiceListFragment;
import app.settings.SettingsPagerFragment;
import app.settings.TrafficFragment;
import app.settings.UnicomLoginFragment;
import app.settings.UnicomServiceBinder;
import app.flow.settings.UserInfoSupplier;
import app.base.BaseToolbarActivity;
import app.device.StorageUtils;
import app.net.HttpRequester;
import app.net.UriUtils;
import common.pkg.PackageUtils;
import app.prefs.PrefsCache;
import app.ui.web.StatusBarStyler;
import app.util.holder.ValueHolder;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

import xrg.content.pm.PermissionUtils;
import xrg.widget.AdjustImageView;

public class MainActivity extends BaseToolbarActivity implements
        PermissionUtils.PermissionCallback, View.OnClickListener, NavigationBarView.OnItemSelectedListener {

    /**
     * The activity is held only through a WeakReference, so a callback still held by the service
     * does not keep a destroyed activity alive; each callback returns early once it is gone.
     */
    public static class FlowStateCallback extends IFlowServiceCallback.Stub {
        public final WeakReference<MainActivity> activityRef;

        public FlowStateCallback(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onStateChanged(final int state) {
            final MainActivity activity = activityRef.get();
            if (activity == null) return;
            // The FAB is brought back only when the user is logged in, no settings or about page
            // covers the tabs, and the unicom tab is selected; onMessage uses the same rule.
            if (activity.loggedIn && activity.contentFragment == null && activity.selectedItemId == R.id.item_unicom) {
                if (!activity.fab.isShown())
                    activity.fab.show();
            }
            // The FAB update is posted 500 ms later on the FAB's thread. State 4 enables and
            // shrinks it, state 2 enables and extends it, and any other state disables it. onClick
            // relies on the same two values: 4 starts the flow and 2 closes it.
            activity.fab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case 4:
                            activity.fab.setEnabled(true);
                            activity.fab.shrink();
                            break;
                        case 2:
                            activity.fab.setEnabled(true);
                            activity.fab.extend();
                            break;
                        default:
                            activity.fab.setEnabled(false);
                            break;
                    }
                }
            }, 500);
        }

        @Override
        public void onMessage(final String message) {
            final MainActivity activity = activityRef.get();
            if (activity == null) return;
            if (activity.loggedIn && activity.contentFragment == null && activity.selectedItemId == R.id.item_unicom) {
                if (!activity.fab.isShown())
                    activity.fab.show();
            }
        }
    }
    public AlertDialog dialog;
    public FlowStateCallback flowCallback;
    public CompositeDisposable disposables;
    public UnicomServiceBinder flowConnection;
    /**
     * When non-null, a settings or about page shown in R.id.content; while it is set, showTab and
     * updateLoginState leave R.id.framelayout alone.
     */
    public Fragment contentFragment;
    /**
     * Fragment of the current tab, placed in R.id.framelayout and kept across recreation through
     * onSaveInstanceState.
     */
    public Fragment uiFragment;
    public boolean loggedIn;
    public String loginInfo;
    public AdjustImageView backgroundImage;
    public BottomNavigationView bottomNav;
    public ExtendedFloatingActionButton fab;
    public PermissionUtils permissionUtils;
    public int pendingSelection;
    /**
     * Stays -1 until a stored position of 0 to 2 or a navigation selection sets it.
     */
    public int selectedItemId = -1;

    /**
     * Time of the last back press that showed the exit toast; onBackPressed compares against it.
     */
    public long lastBackPressTime = 0;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        String packageName = newBase.getPackageName();
        boolean noPackage = g.a.h.a.a.L(packageName);
        // appInfo stays null when the package name check takes the other branch or the package
        // lookup throws NameNotFoundException.
        PackageUtils.AppInfo appInfo = null;
        if (!noPackage) {
            try {
                PackageManager packageManager = g.a.h.a.a.z().getPackageManager();
                appInfo = PackageUtils.getAppInfo(newBase, packageName, packageManager,
                        packageManager.getPackageInfo(packageName, 0));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        // Quit when the package fingerprint does not match
        if (!g.a.h.a.a.w(appInfo.signatureHash, "6672e33c007cf8f3ade6ce5822b2503f")) {
            // The task is removed first, then the process is killed; the binder set up below is
            // never built on this path.
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        // On connect, the state is read from the bound service and pushed straight into the
        // attached callback, so the FAB matches the service without waiting for the next change.
        flowConnection = new UnicomServiceBinder(newBase) {
            @Override
            public void onConnected(IFlowServiceCallback.Stub callback) {
                if (callback != null) {
                    try {
                        callback.onStateChanged(service.getState());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putFragment requires the fragment to be attached to this manager, so only added
        // fragments are saved. The keys match those read back in onContentViewCreated.
        if (contentFragment != null && contentFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, "MainActivity.fragment", contentFragment);
        if (uiFragment != null && uiFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, "MainActivity.ui_fragment", uiFragment);
    }

    @Override
    public void onStart() {
        super.onStart();

        // User info is only queried when no settings or about page was restored over the tabs.
        if (contentFragment == null) {
            disposables.add(Observable.create(new UserInfoSupplier(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ActivityQueryListener(this),
                            new LoginErrorListener(this)));
        }

        // With no subscribeOn, this body runs on the subscribing thread during onStart. Its
        // cancellable clears the image when onStop clears the disposables, so Glide stops drawing
        // into a hidden view.
        disposables.add(Observable.create(new g.a.d_2<RequestBuilder<Drawable>>() {
            @Override
            public void subscribe(ObservableEmitter<RequestBuilder<Drawable>> emitter) {
                if (StatusBarStyler.isNightMode()) {
                    // Alpha runs 0 to 255; the default is 127 at night and 154 by day.
                    backgroundImage.setImageAlpha(preferences.prefs.getInt("app_background_night_alpha", 127));
                } else {
                    backgroundImage.setImageAlpha(preferences.prefs.getInt("app_background_alpha", 154));
                }
                Cancellable cancellable = new Cancellable() {
                    @Override
                    public void cancel() {
                        backgroundImage.setImageDrawable(null);
                    }
                };
                emitter.setCancellable(cancellable);

                RequestBuilder<Drawable> rb = Glide.with(host).asDrawable().diskCacheStrategy(DiskCacheStrategy.ALL);
                // A stored blur of 0 or less adds no blur transform; a positive value becomes the
                // BlurTransformation radius.
                int blur = preferences.prefs.getInt("app_background_blur", 0);
                if (blur > 0)
                    rb.apply(RequestOptions.bitmapTransform(new BlurTransformation(blur)));
                Cursor c = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"app_background"}, null, null, null, null);
                c.moveToFirst();
                String background = c.getString(c.getColumnIndexOrThrow("app_background"));
                try {
                    ((Closeable) c).close();
                } catch (IOException ignored) {
                }
                File theme = AppUtils.findThemeBackground(host);
                // An empty app_background falls back to the theme background file; if no such file
                // is found, nothing is loaded and the image keeps whatever it had.
                if (background.isEmpty()) {
                    if (theme != null) {
                        rb.load(theme).into(backgroundImage);
                    }
                } else {
                    rb.load(background).into(backgroundImage);
                }
                // Each named package that is installed is passed to PackageUtils.uninstall. A
                // stored app_run_day other than the -1 default does the same for this app's own
                // package.
                if (PackageUtils.isInstalled(host, "com.valderex.traffic"))
                    PackageUtils.uninstall(host, "com.valderex.traffic");
                if (PackageUtils.isInstalled(host, "com.valderex.flow"))
                    PackageUtils.uninstall(host, "com.valderex.flow");
                if (PrefsCache.getDefault().prefs.getLong("app_run_day", -1) != -1)
                    PackageUtils.uninstall(host, "com.valderex.ts");
            }
        }).subscribe());

        // Both listeners are set here and removed in onStop, so tab and FAB events are handled
        // only while the activity is visible.
        bottomNav.setOnItemSelectedListener(this);
        fab.setOnClickListener(this);
    }

    public void fetchFlowInfo(final String t, boolean user1, boolean force) {
        // user1 true logs in as type 2 and false as type 1. The login runs on the io scheduler and
        // its result arrives on the main thread.
        disposables.add(AppUtils.login(host, user1 ? 2 : 1, force)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object result) {
                        Object login = ((ValueHolder) result).value;
                        // A ValueHolder with no value is passed on as a null result with delay
                        // true. Otherwise the fetch's disposable joins the same set, so onStop
                        // cancels it too.
                        if (login == null) {
                            handleLoginResult(null, true);
                        } else {
                            disposables.add(((HttpRequester) login).fetch(new FetchCallback(MainActivity.this)));
                        }
                    }
                }));
    }

    /**
     * addFab true while logged in with the FAB showing only hides the FAB and returns, leaving the
     * bottom navigation as it was. Otherwise the navigation is GONE for true and VISIBLE for
     * false, and false also shows the FAB on the unicom tab when logged in.
     */
    public void updateBottomNavVisibility(boolean addFab) {
        if (loggedIn) {
            if (addFab) {
                if (fab.isShown()) {
                    fab.hide(new ExtendedFloatingActionButton.OnChangedCallback() {
                    });
                    return;
                }
            } else if (selectedItemId == R.id.item_unicom) {
                fab.show();
            }
        }
        bottomNav.setVisibility(addFab ? View.GONE : View.VISIBLE);
    }

    /**
     * A null fragment does nothing. The given fragment is always removed. With fromUnicomService
     * true, the content page is dropped and the title reset, then the frame gets the traffic
     * fragment when logged in, reusing an existing uiFragment, or the stored tab otherwise. With
     * false, only uiFragment is cleared. All changes share one commit.
     */
    public void replaceFragment(Fragment fragment, boolean fromUnicomService) {
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            if (fromUnicomService) {
                contentFragment = null;
                setTitle(R.string.app_name);
                if (loggedIn) {
                    if (uiFragment == null)
                        uiFragment = new TrafficFragment();
                    transaction.replace(R.id.framelayout, uiFragment);
                } else {
                    int position = preferences.prefs.getInt("main_bnv_selected_position", 0);
                    bottomNav.setSelectedItemId(selectedItemId);
                    showTab(position);
                }
            } else {
                uiFragment = null;
            }
            transaction.commit();
        }
    }

    public void showTab(int position) {
        // A new fragment is made only when the current one is not already of the target type. For
        // position 0 the test is against UnicomLoginFragment, so a logged-in user gets a fresh
        // TrafficFragment. Tabs 1 and 2 hide the FAB only when logged in, since it is hidden
        // already otherwise.
        if (position == 0 && (uiFragment == null || !(uiFragment instanceof UnicomLoginFragment))) {
            if (loggedIn) {
                uiFragment = new TrafficFragment();
                fab.show();
            } else {
                uiFragment = new UnicomLoginFragment();
            }
        } else if (position == 1 && (uiFragment == null || !(uiFragment instanceof ServiceListFragment))) {
            uiFragment = new ServiceListFragment();
            if (loggedIn)
                fab.hide();
        } else if (position == 2 && (uiFragment == null || !(uiFragment instanceof PigFragment))) {
            uiFragment = new PigFragment();
            if (loggedIn)
                fab.hide();
        }

        // While a content page covers the tabs, the new fragment is only kept in uiFragment and is
        // not committed.
        if (contentFragment == null) {
            updateNavigationIcon(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.framelayout, uiFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The confirmation applies only when no back callback is enabled and exit_confirm is on,
        // which it is by default. For example, a press at 10000 ms shows the toast; a press at
        // 11000 ms is 1000 ms later, within 1500, so it exits; a press at 12000 ms would show the
        // toast again.
        if (!getOnBackPressedDispatcher().hasEnabledCallbacks() && preferences.prefs.getBoolean("exit_confirm", true)) {
            long current = System.currentTimeMillis();
            if ((current - lastBackPressTime) > 1500) {
                Toast.makeText(host.getApplicationContext(), "再一次退出", Toast.LENGTH_SHORT).show();
                lastBackPressTime = current;
                return;
            }
        }
        getOnBackPressedDispatcher().onBackPressed();
    }

    public void handleLoginResult(String result, boolean delay) {
        // This is the same check that makes updateLoginState treat the user as logged out. In that
        // case the flow close broadcast goes out, and a long failure toast is shown when delay is
        // true.
        if (g.a.h.a.a.M(result)) {
            FlowRunnerService.sendFlowCloseBroadcast(host);
            if (delay)
                Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
        }
        updateLoginState(result);
        int position = preferences.prefs.getInt("main_bnv_selected_position", 0);
        // Tab 0 is reshown only when logged out, because the logged-in path of updateLoginState
        // already placed the traffic fragment.
        if (position == 0) {
            if (!loggedIn)
                showTab(position);
        } else if (position == 1) {
            showTab(1);
        } else if (position == 2) {
            showTab(2);
        }
    }

    public void updateLoginState(String result) {
        if (g.a.h.a.a.M(result)) {
            loggedIn = false;
            toolbar.setSubtitle(null);
            fab.hide();
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationContentDescription(null);
        } else {
            loggedIn = true;
            // The callback is attached and registered first. If the binder is already connected,
            // onConnected is called directly so the FAB gets the current state now.
            flowConnection.attach(flowCallback);
            flowConnection.registerCallback();
            if (flowConnection.service != null)
                flowConnection.onConnected(flowCallback);
            loginInfo = result;
            // The subtitle shows the login result only on the unicom tab with no content page over
            // it.
            if (contentFragment == null && selectedItemId == R.id.item_unicom)
                toolbar.setSubtitle(result);
            // Once logged in, the login page gives way to the traffic fragment.
            if (uiFragment instanceof UnicomLoginFragment)
                uiFragment = null;
            if (selectedItemId == R.id.item_unicom && uiFragment == null)
                uiFragment = new TrafficFragment();
            if (contentFragment == null) {
                updateNavigationIcon(true);
                if (uiFragment != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.framelayout, uiFragment).commit();
                }
            }
        }
    }

    public void updateNavigationIcon(boolean useUserIcon) {
        final Toolbar bar = toolbar;
        // false shows the back arrow with the standard up description. true shows the circular
        // flow icon only when logged in on the unicom tab, and clears the icon otherwise.
        if (useUserIcon) {
            if (loggedIn && selectedItemId == R.id.item_unicom) {
                Integer iconRes = R.drawable.ic_flow_24dp;
                RequestBuilder iconBuilder = Glide.with(host).asDrawable().load((Object) iconRes);
                // Cache key made of the app version and the night mode
                Key signature = AndroidResourceSignature.obtain(host);
                BaseRequestOptions options = iconBuilder.apply(new RequestOptions().signature(signature));
                // 40 dp is turned to pixels for a square request; at a density of 3 that is 120 by
                // 120 px.
                int size = app.util.AppUtils.dpToPx(host, 40.0F);
                RequestBuilder request = (RequestBuilder) options.override(size, size).diskCacheStrategy(DiskCacheStrategy.ALL).dontTransform().dontAnimate().circleCrop();
                request.into(new SimpleTarget() {
                    @Override
                    public void onResourceReady(Object resource, Transition transition) {
                        Drawable result = (Drawable) resource;
                        if (StatusBarStyler.isNightMode())
                            result.setAlpha(preferences.prefs.getInt("app_background_night_alpha", 127));
                        bar.setNavigationIcon(result);
                        bar.setNavigationContentDescription(null);
                        bar.setSubtitle(loginInfo);
                    }
                });
            } else {
                bar.setNavigationIcon(null);
                bar.setNavigationContentDescription(null);
            }
        } else {
            bar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            bar.setNavigationContentDescription(R.string.abc_action_bar_up_description);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear() disposes every current subscription but keeps the set usable, so onStart can add
        // to it again. Disposing the background subscription also runs its cancellable.
        flowConnection.unregisterCallback();
        disposables.clear();
        bottomNav.setOnItemSelectedListener(null);
        fab.setOnClickListener(null);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle sis) {
        return inflater.inflate(R.layout.main_activity, parent, true);
    }

    @Override
    public void onContentViewCreated(View rootView, Bundle savedInstanceState) {
        setTitle(R.string.app_name);
        backgroundImage = rootView.findViewById(R.id.aiv);
        bottomNav = rootView.findViewById(R.id.bnv);
        fab = rootView.findViewById(R.id.efab);
        fab.setText(R.string.off);
        fab.shrink();
        fab.hide();
        // The gravity is stored as a string preference and parsed to an int for the background's
        // FrameLayout params.
        int gravity = Integer.parseInt(preferences.prefs.getString("app_background_gravity", "17"));
        FrameLayout.LayoutParams layloutParams = (FrameLayout.LayoutParams)backgroundImage.getLayoutParams();
        layloutParams.gravity = gravity;
        backgroundImage.setLayoutParams(layloutParams);

        // Both are created here because onStart and updateLoginState use them.
        flowCallback = new FlowStateCallback(this);
        disposables = new CompositeDisposable();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationIcon(null);
        toolbar.setNavigationContentDescription(null);

        // A restored content page takes R.id.content, and its title follows its type. Otherwise a
        // restored tab fragment goes back into the frame.
        if (savedInstanceState != null) {
            contentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "MainActivity.fragment");
            uiFragment = getSupportFragmentManager().getFragment(savedInstanceState, "MainActivity.ui_fragment");
            if (contentFragment != null) {
                setTitle(contentFragment instanceof SettingsPagerFragment ?
                        R.string.menu_title_setting :
                        R.string.menu_title_about);
                getSupportFragmentManager().beginTransaction().replace(R.id.content, contentFragment).commit();
            } else if (uiFragment != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.framelayout, uiFragment).commit();
            }
        }
        // A stored position outside 0 to 2 selects nothing and leaves selectedItemId at -1.
        int position = preferences.prefs.getInt("main_bnv_selected_position", 0);
        if (position == 0) {
            selectedItemId = R.id.item_unicom;
            bottomNav.setSelectedItemId(selectedItemId);
        } else if (position == 1) {
            selectedItemId = R.id.item_serve;
            bottomNav.setSelectedItemId(selectedItemId);
        } else if (position == 2) {
            selectedItemId = R.id.item_pig;
            bottomNav.setSelectedItemId(selectedItemId);
        }

        permissionUtils = new PermissionUtils(host, this);

        // The document URI of an existing public Unicom directory is added to the request along
        // with the two permissions. The results come back to this activity as PermissionCallback.
        File previousDir = StorageUtils.getPublicStorageDir(host, "Unicom");
        if (previousDir.exists()) {
            permissionUtils.addUri(UriUtils.getDocumentUri(permissionUtils.activity, previousDir));
        }

        permissionUtils.addPath("android.permission.SYSTEM_ALERT_WINDOW");
        permissionUtils.addPath("android.permission.NOTIFICATION_SERVICE");

        permissionUtils.requestPermissions();

        // Enabled by default. A leftover update package in the app's external files directory is
        // deleted, and a missing file is simply ignored.
        if (preferences.prefs.getBoolean("auto_delete_update_package", true)) {
            File apk = new File(getExternalFilesDir(null), "1TS_9.3.apk");
            apk.delete();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.efab) {
            // Without a bound service a tap does nothing. Of the states, only 4 and 2 act,
            // matching the states in which FlowStateCallback enables the FAB.
            if (flowConnection.service != null) {
                try {
                    switch (flowConnection.service.getState()) {
                        case 4:
                            FlowRunnerService.startFlow(host);
                            break;
                        case 2:
                            FlowRunnerService.sendFlowCloseBroadcast(host);
                            break;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A tab the user picks becomes the selected item, and its position (0 unicom, 1 service, 2 pig)
     * is stored for the next start before the tab is shown.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        selectedItemId = item.getItemId();
        // Any item id other than unicom or serve maps to position 2.
        int position = selectedItemId == R.id.item_unicom ? 0 : selectedItemId == R.id.item_serve ? 1 : 2;
        preferences.prefs.edit().putInt("main_bnv_selected_position", position).apply();
        showTab(position);
        return true;
    }

    @Override
    public void onDestroy() {
        // The binder is detached and dropped before super.onDestroy. The dialog is dismissed so
        // its window does not outlive the activity.
        flowConnection.detach();
        flowConnection = null;
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        contentFragment = null;
        uiFragment = null;
    }

}
