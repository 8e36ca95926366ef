/*
 * Test helper that drives UnicomService and FlowRunnerService by hand under Robolectric, so tests
 * can start, query and stop the traffic monitor. The constructor wires one UnicomService instance
 * into every bind. set writes settings through the content provider. start and runStarted drain
 * started-service intents and advance the main looper. session, online and await then push the
 * monitor into its update loop. A test makes one Monitor before anything binds or starts the
 * services, and calls stop afterwards so worker threads end before the next test.
 */
package com.valderex.ts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.net.CookieHeader;
import app.prefs.PrefsCache;
import app.settings.AppGlobals;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.UnicomStandIn;

/**
 * Runs the traffic monitor under Robolectric the way the system runs it for the app: Robolectric
 * creates no service on startService or bindService, so this builds UnicomService once, hands its
 * binder to every bind of it, and runs the services the app starts. Test scope only.
 */
final class Monitor {
    /**
     * Account number that session logs in with; tests also put it straight into cookies.
     */
    static final String MOBILE = "18612345678";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built and created once per Monitor. runStarted hands UnicomService intents to this same
     * instance rather than building another, so its state, cookie and views stay in one object the
     * tests can read.
     */
    final UnicomService service = Robolectric.buildService(UnicomService.class).create().get();

    Monitor() {
        // PrefsCache.instances is static and would otherwise carry cached entries from an earlier
        // test in the same JVM into this one.
        PrefsCache.instances.clear();
        // Must run before anything binds: every later bindService to UnicomService gets this one
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UnicomService.class),
                service.onBind(new Intent("com.valderex.ts.SERVICE")));
    }

    /** Writes columns of the settings row. */
    Monitor set(Object... kv) {
        ContentValues values = new ContentValues();
        // kv alternates column name and value. For example, set("update_time", 2, "day_sign", 1)
        // stores update_time "2" and day_sign "1". An odd length throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < kv.length; i += 2) {
            values.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        // No selection, so every row the provider holds is written; MyContentProviderTest shows
        // that is the one seeded row.
        app.getContentResolver().update(MyContentProvider.CONTENT_URI, values, null, null);
        return this;
    }

    /** Starts the monitor as the main screen's button and the tile do. */
    Monitor start() {
        FlowRunnerService.startFlow(app);
        return runStarted();
    }

    /**
     * Runs every service the app has asked to start: FlowRunnerService, and UnicomService with its
     * extra; then lets the delayed state change through.
     */
    Monitor runStarted() {
        // next() runs the looper first, so a service started while an earlier intent was handled
        // is picked up too; the loop ends when no started intent is left.
        for (Intent i; (i = next()) != null; ) {
            if (i.getComponent().getClassName().equals(FlowRunnerService.class.getName())) {
                // Each FlowRunnerService intent gets a new instance with startId 1; every other
                // component goes to the shared UnicomService.
                Robolectric.buildService(FlowRunnerService.class, i).create().startCommand(0, 1);
            } else {
                service.onStartCommand(i, 0, 1);
            }
        }
        // 750 ms of both wall time, for worker threads, and looper time, for posted delays.
        idle(750);
        return this;
    }

    /** Shuts a running service down and waits for its worker threads. */
    void stop() throws InterruptedException {
        java.util.concurrent.ExecutorService executor = service.executor;
        // With no executor there are no worker threads to wait for.
        if (executor != null) {
            service.shutdown(true);
            // Waits at most 10 s; a pool still busy after that is not reported.
            executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    private Intent next() {
        idle(0);
        return shadowOf(app).getNextStartedService();
    }

    /**
     * The session the service's login callback would keep: stored credentials decrypt to "" here,
     * so the stand-in's SMS login is done here and its cookie put into UnicomService.cookie.
     */
    Monitor session() throws IOException {
        // Uses AppGlobals.deviceHash as the device id. A later login of the same number with
        // another device id gets a different answer, as
        // plainAnswersShowTheirTextAndClearTheStoredCookie shows.
        service.cookie = login(MOBILE, AppGlobals.deviceHash);
        return this;
    }

    /** Logs mobile in on device at the stand-in and returns the session cookie. */
    static String login(String mobile, String device) throws IOException {
        OkHttpClient client = new OkHttpClient();
        // The first request has a code issued; its response is closed unread, and
        // UnicomStandIn.smsCode(mobile) then supplies that code for the login form.
        client.newCall(post("sendRadomNum.htm", "mobile", mobile)).execute().close();
        try (Response r = client.newCall(post("radomLogin.htm", "mobile", mobile, "password", UnicomStandIn.smsCode(mobile),
                "appId", "", "deviceId", device)).execute()) {
            // The cookie string is built from the login response; try-with-resources closes that
            // response.
            return new CookieHeader(r).toString();
        }
    }

    static Request post(String path, String... kv) {
        FormBody.Builder form = new FormBody.Builder();
        // Same name/value pairing as set; fields keep their order.
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        return new Request.Builder().url("https://m.client.10010.com/mobileService/" + path).post(form.build()).build();
    }

    /** The network comes up: the service's network callback starts the update timer. */
    Monitor online() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Iterates a copy, so a callback that registers or unregisters callbacks while it runs
        // cannot change the list mid-loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(null);
        }
        return this;
    }

    /** Runs the main looper (ms of its clock ahead) until the condition holds, for up to 10 s. */
    static void await(BooleanSupplier condition) {
        // 1000 steps of 10 ms give the 10 s limit; each step sleeps and also advances the looper
        // clock.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        // Checked once more after the loop, so a condition that turns true on the last step still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * With ms 0 there is no sleep; only tasks already due on the main looper run.
     */
    static void idle(long ms) {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Advances the looper by the same ms just slept, so posted delays and work on real threads
        // progress together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The text of the app's notification with this id. */
    String notification(int id) {
        android.app.Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // Null when no notification with that id is posted; a notification with no text gives the
        // string "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    /** What the floating window shows. */
    String window() {
        // Null once the service has dropped its view.
        return service.trafficView == null ? null : service.trafficView.getText().toString();
    }
}
