package com.valderex.ts;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import e.b.c.m_2;
import e.o.b.f0;
import e.o.b.j_2;

import f.b.a.h_2;
import f.b.a.i_2;
import f.b.a.m.n_2;
import f.b.a.m.v.k_2;
import f.b.a.q.g_2;

import app.flow.aidl.IFlowServiceCallback;
import app.settings.ActivityQueryListener;
import app.flow.settings.AppUtils;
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
import common.theme.ThemeUtils;
import common.ui.DisplayUtils;
import app.util.holder.ValueHolder;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

import xrg.content.pm.PermissionUtils;
import xrg.widget.AdjustImageView;

public class MainActivity extends BaseToolbarActivity implements
        PermissionUtils.PermissionCallback, View.OnClickListener, f.c.a.a.v.f_2.c {

    /**
     * Holds the activity weakly so the service-side stub does not keep a destroyed activity alive;
     * every callback returns early once it is gone.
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
            // The button is re-shown only while logged in, with no content fragment covering the
            // main area and the unicom tab selected.
            if (activity.loggedIn && activity.contentFragment == null && activity.selectedItemId == R.id.item_unicom) {
                if (!activity.fab.isShown())
                    activity.fab.m();
            }
            // Applied 500 ms later. States 4 and 2 enable the button, each with its own extended
            // state; any other state disables it. onClick maps the same two states to start and
            // close.
            activity.fab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case 4:
                            activity.fab.setEnabled(true);
                            activity.fab.k(activity.fab.y, null);
                            break;
                        case 2:
                            activity.fab.setEnabled(true);
                            activity.fab.k(activity.fab.z, null);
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
            // Only re-shows the button; the message text is not used.
            if (activity.loggedIn && activity.contentFragment == null && activity.selectedItemId == R.id.item_unicom) {
                if (!activity.fab.isShown())
                    activity.fab.m();
            }
        }
    }
    public m_2 dialog;
    public FlowStateCallback flowCallback;
    public g.a.i.a disposables;
    public UnicomServiceBinder flowConnection;
    public Fragment contentFragment;
    public Fragment uiFragment;
    public boolean loggedIn;
    public String loginInfo;
    public AdjustImageView backgroundImage;
    public BottomNavigationView bottomNav;
    public ExtendedFloatingActionButton fab;
    public PermissionUtils permissionUtils;
    public int pendingSelection;
    public int selectedItemId = -1;

    /**
     * Time of the last back press in ms; 0 means no earlier press was recorded.
     */
    public long lastBackPressTime = 0;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        String packageName = newBase.getPackageName();
        boolean noPackage = g.a.h.a.a.L(packageName);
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
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        // On connect, the current service state is pushed into the callback at once, so the button
        // matches it without waiting for the next change.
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
        // Only fragments that are added get stored; onContentViewCreated reads them back under the
        // same two keys.
        if (contentFragment != null && contentFragment.isAdded())
            w().W(outState, "MainActivity.fragment", contentFragment);
        if (uiFragment != null && uiFragment.isAdded())
            w().W(outState, "MainActivity.ui_fragment", uiFragment);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Login info is queried only when no content fragment covers the main area; results and
        // errors go to the two listeners.
        if (contentFragment == null) {
            disposables.e(new g.a.l.e.a.b<>(new UserInfoSupplier(this))
                    .h(g.a.m.a.c)
                    .c(g.a.h.b.a.a())
                    .f(new ActivityQueryListener(this),
                            new LoginErrorListener(this),
                            g.a.l.b.a.b,
                            g.a.l.b.a.c));
        }

        disposables.e(new g.a.l.e.a.b<>(new g.a.d_2<h_2<Drawable>>() {
            @Override
            public void a(g.a.c<h_2<Drawable>> emitter) {
                if (ThemeUtils.isNightMode(host)) {
                    // Alpha runs 0..255: the night default of 127 is about 50 %, the day default
                    // of 154 about 60 %.
                    backgroundImage.setImageAlpha(preferences.prefs.getInt("app_background_night_alpha", 127));
                } else {
                    backgroundImage.setImageAlpha(preferences.prefs.getInt("app_background_alpha", 154));
                }
                // Cancelling the subscription clears the image, so a stopped activity does not
                // keep the drawable.
                g.a.k.b closeable = new g.a.k.b() {
                    @Override
                    public void cancel() {
                        backgroundImage.setImageDrawable(null);
                    }
                };
                ((g.a.l.e.a.b.a)emitter).f(closeable);

                h_2<Drawable> rb = f.b.a.b.d(host).l().e(k_2.a_4);
                // A blur of 0 means no transform; the blur is applied only for a positive value.
                int blur = preferences.prefs.getInt("app_background_blur", 0);
                if (blur > 0)
                    rb.a(g_2.v(new h.a.a.a.b(blur)));
                Cursor c = e.h.b.i_2.d0(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"app_background"}, null, null, null, null);
                c.moveToFirst();
                // A stored background path wins; an empty one falls back to the theme file, and
                // when neither exists the image is left as it is.
                String background = c.getString(c.getColumnIndexOrThrow("app_background"));
                try {
                    ((Closeable) c).close();
                } catch (IOException ignored) {
                }
                File theme = AppUtils.findThemeBackground(host);
                if (background.isEmpty()) {
                    if (theme != null) {
                        rb.C(theme).B(backgroundImage);
                    }
                } else {
                    rb.C(background).B(backgroundImage);
                }
                // Removes the two other packages when installed, and this package itself once
                // app_run_day holds any value other than -1.
                if (PackageUtils.isInstalled(host, "com.valderex.traffic"))
                    PackageUtils.uninstall(host, "com.valderex.traffic");
                if (PackageUtils.isInstalled(host, "com.valderex.flow"))
                    PackageUtils.uninstall(host, "com.valderex.flow");
                if (PrefsCache.getDefault().prefs.getLong("app_run_day", -1) != -1)
                    PackageUtils.uninstall(host, "com.valderex.ts");
            }
        }).d());

        // Set here and cleared in onStop, so no clicks or selections reach the activity while it
        // is stopped.
        bottomNav.setOnItemSelectedListener(this);
        fab.setOnClickListener(this);
    }

    public void fetchFlowInfo(final String t, boolean user1, boolean force) {
        // user1 selects login type 2, otherwise 1. A null login value is handled as a failed login
        // with a toast.
        disposables.e(AppUtils.login(host, user1 ? 2 : 1, force)
                .h(g.a.m.a.c)
                .c(g.a.h.b.a.a())
                .e(new g.a.k.c() {
                    @Override
                    public void a(Object result) {
                        Object login = ((ValueHolder) result).value;
                        if (login == null) {
                            handleLoginResult(null, true);
                        } else {
                            disposables.e(((HttpRequester) login).fetch(new FetchCallback(this)));
                        }
                    }
                }));
    }

    /**
     * Hides the bottom bar when addFab is true. While logged in with the button shown, that path
     * returns early and leaves the bar's visibility unchanged.
     */
    public void updateBottomNavVisibility(boolean addFab) {
        if (loggedIn) {
            if (addFab) {
                if (fab.isShown()) {
                    fab.k(fab.B, new ExtendedFloatingActionButton.h_2() {
                    });
                    return;
                }
            } else if (selectedItemId == R.id.item_unicom) {
                fab.m();
            }
        }
        bottomNav.setVisibility(addFab ? View.GONE : View.VISIBLE);
    }

    /**
     * A null fragment does nothing. Otherwise the fragment is removed. When it came from the
     * unicom service, the main area returns to the traffic fragment if logged in, or to the stored
     * tab; otherwise uiFragment is dropped.
     */
    public void replaceFragment(Fragment fragment, boolean fromUnicomService) {
        if (fragment != null) {
            f0 m = w();
            j_2 x = new j_2(m);
            x.k(fragment);
            if (fromUnicomService) {
                contentFragment = null;
                setTitle(R.string.app_name);
                if (loggedIn) {
                    if (uiFragment == null)
                        uiFragment = new TrafficFragment();
                    x.f(R.id.framelayout, uiFragment);
                } else {
                    int position = preferences.prefs.getInt("main_bnv_selected_position", 0);
                    bottomNav.setSelectedItemId(selectedItemId);
                    showTab(position);
                }
            } else {
                uiFragment = null;
            }
            x.c();
        }
    }

    public void showTab(int position) {
        // Positions 0, 1 and 2 map to the unicom, service and pig tabs. A fragment is rebuilt only
        // when the current one is not already of the checked type; other positions keep the
        // current fragment.
        if (position == 0 && (uiFragment == null || !(uiFragment instanceof UnicomLoginFragment))) {
            if (loggedIn) {
                uiFragment = new TrafficFragment();
                fab.m();
            } else {
                uiFragment = new UnicomLoginFragment();
            }
        } else if (position == 1 && (uiFragment == null || !(uiFragment instanceof ServiceListFragment))) {
            uiFragment = new ServiceListFragment();
            if (loggedIn)
                fab.i();
        } else if (position == 2 && (uiFragment == null || !(uiFragment instanceof PigFragment))) {
            uiFragment = new PigFragment();
            if (loggedIn)
                fab.i();
        }

        // Placed only when no content fragment covers the main area.
        if (contentFragment == null) {
            updateNavigationIcon(true);
            f0 m = w();
            j_2 x = new j_2(m);
            x.f(R.id.framelayout, uiFragment);
            x.c();
        }
    }

    @Override
    public void onBackPressed() {
        // With exit_confirm on (default true), leaving takes two presses within 1500 ms. The first
        // press only shows the toast and records its time.
        if (!k.b() && preferences.prefs.getBoolean("exit_confirm", true)) {
            long current = System.currentTimeMillis();
            if ((current - lastBackPressTime) > 1500) {
                Toast.makeText(host.getApplicationContext(), "再一次退出", Toast.LENGTH_SHORT).show();
                lastBackPressTime = current;
                return;
            }
        }
        k.c();
    }

    public void handleLoginResult(String result, boolean delay) {
        // A result that fails this check counts as logged out: the flow runner is told to close,
        // with a toast when delay is set.
        if (g.a.h.a.a.M(result)) {
            FlowRunnerService.sendFlowCloseBroadcast(host);
            if (delay)
                Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
        }
        updateLoginState(result);
        int position = preferences.prefs.getInt("main_bnv_selected_position", 0);
        // Tab 0 is rebuilt only when not logged in; updateLoginState already placed the traffic
        // fragment otherwise.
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
            fab.i();
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationContentDescription(null);
        } else {
            loggedIn = true;
            // The callback is attached before registering. When the service is already bound, its
            // state is replayed at once.
            flowConnection.attach(flowCallback);
            flowConnection.registerCallback();
            if (flowConnection.service != null)
                flowConnection.onConnected(flowCallback);
            loginInfo = result;
            if (contentFragment == null && selectedItemId == R.id.item_unicom)
                toolbar.setSubtitle(result);
            if (selectedItemId == R.id.item_unicom && uiFragment == null)
                uiFragment = new TrafficFragment();
            if (contentFragment == null) {
                updateNavigationIcon(true);
                if (uiFragment != null) {
                    f0 m = w();
                    j_2 x = new j_2(m);
                    x.f(R.id.framelayout, uiFragment);
                    x.c();
                }
            }
        }
    }

    public void updateNavigationIcon(boolean useUserIcon) {
        final Toolbar bar = toolbar;
        if (useUserIcon) {
            if (loggedIn && selectedItemId == R.id.item_unicom) {
                i_2 requestManager = f.b.a.b.d(host);
                Integer iconRes = R.drawable.ic_flow_24dp;
                h_2 builder = requestManager.l();
                h_2 iconBuilder = builder.C(iconRes);
                // Cache key made of the app version and the night mode
                Context context = builder.E;
                String packageName = context.getPackageName();
                n_2 versionKey = f.b.a.r.b.a.get(packageName);
                // One key per package is cached. putIfAbsent keeps whichever key was stored first
                // if two requests race.
                if (versionKey == null) {
                    PackageInfo packageInfo;
                    try {
                        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        context.getPackageName();
                        packageInfo = null;
                    }
                    // Uses the version code, or a random UUID when package info is missing, so the
                    // key still differs from other versions.
                    String version = packageInfo != null ? String.valueOf(packageInfo.versionCode)
                            : UUID.randomUUID().toString();
                    f.b.a.r.d_2 key = new f.b.a.r.d_2(version);
                    versionKey = f.b.a.r.b.a.putIfAbsent(packageName, key);
                    if (versionKey == null) {
                        versionKey = key;
                    }
                }
                // Masks uiMode with 0x30, the night-mode bits, so switching between day and night
                // gives a different cache key.
                int nightMode = context.getResources().getConfiguration().uiMode & 0x30;
                f.b.a.r.a signature = new f.b.a.r.a(nightMode, versionKey);
                f.b.a.q.a options = iconBuilder.a((g_2) new g_2().p(signature));
                // The icon is loaded as a 40 dp square.
                int size = DisplayUtils.dpToPx(host, 40.0F);
                f.b.a.q.a sized = (h_2) ((h_2) ((h_2) ((h_2) options.l(size, size)).e(k_2.a_4)).g()).f();
                h_2 request = (h_2) sized.s(f.b.a.m.x.c.m_2.b, new f.b.a.m.x.c.k_2());
                request.A(new f.b.a.q.k.g_2() {
                    @Override
                    public void c(Object resource, f.b.a.q.l.b transition) {
                        Drawable result = (Drawable) resource;
                        if (ThemeUtils.isNightMode(host))
                            result.setAlpha(preferences.prefs.getInt("app_background_night_alpha", 127));
                        bar.setNavigationIcon(result);
                        bar.setNavigationContentDescription(null);
                        bar.setSubtitle(loginInfo);
                    }
                }, null, request, f.b.a.s.e_2.a);
            } else {
                bar.setNavigationIcon(null);
                bar.setNavigationContentDescription(null);
            }
        } else {
            // false shows the back arrow with its matching content description.
            bar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            bar.setNavigationContentDescription(R.string.abc_action_bar_up_description);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart: unregisters the callback, disposes every subscription and drops the
        // listeners.
        flowConnection.unregisterCallback();
        disposables.f();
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
        fab.k(fab.y, null);
        fab.i();
        // Gravity is stored as a string. The default "17" is Gravity.CENTER (CENTER_HORIZONTAL 1 |
        // CENTER_VERTICAL 16).
        int gravity = Integer.parseInt(preferences.prefs.getString("app_background_gravity", "17"));
        FrameLayout.LayoutParams layloutParams = (FrameLayout.LayoutParams)backgroundImage.getLayoutParams();
        layloutParams.gravity = gravity;
        backgroundImage.setLayoutParams(layloutParams);

        flowCallback = new FlowStateCallback(this);
        // onStart and onStop both use disposables, so it has to exist before them.
        disposables = new g.a.i.a();

        A().m(true);

        toolbar.setNavigationIcon(null);
        toolbar.setNavigationContentDescription(null);

        if (savedInstanceState != null) {
            contentFragment = w().G(savedInstanceState, "MainActivity.fragment");
            uiFragment = w().G(savedInstanceState, "MainActivity.ui_fragment");
            // A restored content fragment takes R.id.content and wins over uiFragment. The title
            // is the settings title for SettingsPagerFragment and the about title otherwise.
            if (contentFragment != null) {
                setTitle(contentFragment instanceof SettingsPagerFragment ?
                        R.string.menu_title_setting :
                        R.string.menu_title_about);
                f0 m = w();
                j_2 x = new j_2(m);
                x.f(R.id.content, contentFragment);
                x.c();
            } else if (uiFragment != null) {
                f0 m = w();
                j_2 x = new j_2(m);
                x.f(R.id.framelayout, uiFragment);
                x.c();
            }
        }
        // A stored position outside 0..2 selects nothing and leaves selectedItemId at -1.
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

        File previousDir = StorageUtils.getPublicStorageDir(host, "Unicom");
        // Access to the public Unicom directory is requested only when that directory already
        // exists.
        if (previousDir.exists()) {
            permissionUtils.addUri(UriUtils.getDocumentUri(permissionUtils.activity, previousDir));
        }

        permissionUtils.addPath("android.permission.SYSTEM_ALERT_WINDOW");
        permissionUtils.addPath("android.permission.NOTIFICATION_SERVICE");

        permissionUtils.requestPermissions();

        // The downloaded update package is removed by default. Deleting a file that does not exist
        // has no effect.
        if (preferences.prefs.getBoolean("auto_delete_update_package", true)) {
            File apk = new File(getExternalFilesDir(null), "1TS_9.3.apk");
            apk.delete();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.efab) {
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

    @Override
    public void onDestroy() {
        // flowConnection is null from here on, so nothing may use it after onDestroy.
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
