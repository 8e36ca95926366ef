/*
 * Drives UnicomService through Monitor against UnicomStandIn. It covers starting and stopping
 * through FlowRunnerService, the tile, the shortcut and boot. It also checks the periodic query
 * with its notification, floating window and alerts, and how failed logins, plain answers and
 * network errors are shown. Each test resets UnicomStandIn and builds a new Monitor; RxJava errors
 * are collected rather than thrown, and tearDown stops the service, then fails if any were
 * collected. The binder client records states and messages in heard, in arrival order.
 */
package com.valderex.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.quicksettings.Tile;
import android.view.MotionEvent;
import android.widget.TextView;

import app.flow.aidl.IFlowServiceCallback;
import app.prefs.PrefsCache;
import app.settings.AppGlobals;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

import standin.UnicomStandIn;

/** The traffic monitor run through FlowRunnerService against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnicomServiceTest {
    /**
     * Thread-safe because RxJava can report errors from worker threads while the test thread
     * reads.
     */
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    /**
     * Mixes Integer states and String messages in one list. Tests index it: with states 1 and 2
     * first, heard.get(2) is the first message.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private Monitor m;

    /** A client of the service's binder: records every state and message it gets. */
    private final IFlowServiceCallback.Stub client = new IFlowServiceCallback.Stub() {
        @Override
        public void onStateChanged(int state) {
            heard.add(state);
        }

        @Override
        public void onMessage(String message) {
            heard.add(message);
        }
    };

    @BeforeClass
    public static void standIn() throws Exception {
        // Started once for the class; each test only resets it.
        UnicomStandIn.start();
    }

    @Before
    public void setUp() {
        UnicomStandIn.reset();
        // An error no subscriber handles would reach CrashHandler and end the JVM: fail the test instead.
        RxJavaPlugins.setErrorHandler(errors::add);
        m = new Monitor();
    }

    @After
    public void tearDown() throws Exception {
        // Stopped first, so no worker thread adds an error after the check below.
        m.stop();
        RxJavaPlugins.reset();
        // Compared as lists, so a failure prints every collected throwable.
        assertEquals(new ArrayList<>(), errors);
    }

    private void sendBroadcast(Intent intent) {
        m.app.sendBroadcast(intent);
        // 750 ms lets the receiver's work and the delayed state change run.
        Monitor.idle(750);
    }

    private String stored(String column) {
        try (Cursor c = m.app.getContentResolver().query(MyContentProvider.CONTENT_URI, new String[]{column}, null, null, null)) {
            // Reads the single settings row, as MyContentProviderTest shows it.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void startFlowEnablesTheServiceAndFlowCloseStopsIt() throws Exception {
        // Registered before startFlow, so the client also hears the first state, 1.
        m.service.binder.registerCallback(client);
        FlowRunnerService.startFlow(m.app);
        m.runStarted();
        assertEquals(2, m.service.state);
        assertEquals(List.of(1, 2), heard);
        Notification n = shadowOf(m.service).getLastForegroundNotification();
        assertEquals("TS 9.3", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("加载中…", m.window());

        sendBroadcast(new Intent("com.valderex.ts.action.FLOW_CLOSE"));
        assertEquals(4, m.service.state);
        // Stopping adds 3 and then 4, with no earlier state repeated.
        assertEquals(List.of(1, 2, 3, 4), heard);
        assertTrue(shadowOf(m.service).isStoppedBySelf());
        assertTrue(shadowOf(m.service).getNotificationShouldRemoved());
        assertNull(m.window());
    }

    @Test
    public void ticksQueryTheStandInAndShowTheUsage() throws Exception {
        // update_time 2 gives a tick every 2 s; the cache_* flags are what make the service write
        // the dump files checked at the end.
        m.set("update_time", 2, "account_balance", 1, "day_sign", 1, "daily_reset", 1,
                "cache_request", 1, "cache_package", 1, "cache_flow", 1);
        m.service.binder.registerCallback(client);
        m.start().session().online();
        String text = "剩:81.96G 耗:20.75M 免:2.00M";
        // heard.size() == 4 means states 1 and 2 plus one message from each of two ticks.
        Monitor.await(() -> text.equals(m.notification(1)) && m.window().endsWith("\n剩:81.96G\n耗:20.75M\n免:2.00M")
                && heard.size() == 4);
        // the second tick: the stats of the first are kept (daily_reset keeps a day's stats)
        assertEquals(2, m.service.stats.optInt("snumber"));
        Notification.Action[] actions = shadowOf(m.app.getSystemService(android.app.NotificationManager.class)).getNotification(1).actions;
        assertEquals("停止", actions[0].title);
        assertEquals("com.valderex.ts.action.FLOW_CLOSE", shadowOf(actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("悬浮窗", actions[1].title);
        assertEquals("com.valderex.ts.action.FLOW_WINDOW", shadowOf(actions[1].actionIntent).getSavedIntent().getAction());

        // each tick pushes its extraJson; the balance is asked until it is known
        JSONObject first = new JSONObject((String) heard.get(2));
        assertEquals("4G大王卡套餐-29元", first.getString("packageName"));
        assertEquals("71.00", first.getJSONObject("yve").getString("curntbalancecust"));
        // The second tick's message carries the sign-in result that day_sign asked for.
        assertEquals("已签到", new JSONObject((String) heard.get(3)).getString("signin"));
        // Signing in stored a positive time in the settings row.
        assertTrue(Long.parseLong(stored("daily_signin_time")) > 0);
        // app_run_day starts at 0 in the seeded row and is 1 after this run.
        assertEquals("1", stored("app_run_day"));
        for (String dump : new String[]{"request.json", "package.json", "flow.json"}) {
            // The file name is the assert message, so a failure names the missing dump.
            assertTrue(dump, new File(m.app.getExternalCacheDir(), dump).isFile());
        }
    }

    private void touch(TextView view, int action, float x, float y) {
        // Each call builds a new event with downTime 0, the current eventTime and metaState 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void floatingWindowCyclesItsTextsMovesAndAnswersTheBroadcasts() throws Exception {
        m.start().session().online();
        Monitor.await(() -> m.window().endsWith("\n剩:81.98G\n耗:0.00M\n免:0.00M"));
        TextView view = m.service.trafficView;
        // Each click switches the window to the next text layout.
        view.performClick();
        Monitor.await(() -> m.window().contains("\n合:12.50M\n免:2.00M\n通:82.00G\n"));
        view.performClick();
        Monitor.await(() -> m.window().equals("耗:0.00M"));
        view.performClick();
        Monitor.await(() -> m.window().startsWith("时:"));
        // After three clicks the stored index is 0 again, so it wraps after the third layout.
        assertEquals(0, PrefsCache.open("services", 0).prefs.getInt("traffic_window_click", -1));

        // The drag is 50 right and 100 down, from (10, 10) to (60, 110); x and the stored y come
        // out as exactly those offsets.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 60, 110);
        touch(view, MotionEvent.ACTION_UP, 60, 110);
        assertEquals(50, m.service.windowParams.x);
        assertEquals(100, PrefsCache.open("services", 0).prefs.getInt("traffic_window_y", -1));

        // window_state 0 removes the window; window_state 1 rebuilds it at the stored y of 100.
        sendBroadcast(new Intent("com.valderex.ts.action.FLOW").putExtra("window_state", 0));
        assertNull(m.window());
        sendBroadcast(new Intent("com.valderex.ts.action.FLOW").putExtra("window_state", 1));
        assertEquals(100, m.service.windowParams.y);
        Monitor.await(() -> m.window().startsWith("时:"));
        // A position reset moves y to 270 and stores x as 0.
        sendBroadcast(new Intent("com.valderex.ts.action.FLOW").putExtra("window_position_reset", true));
        assertEquals(270, m.service.windowParams.y);
        assertEquals(0, PrefsCache.open("services", 0).prefs.getInt("traffic_window_x", -1));
        // FLOW_WINDOW toggles: the first broadcast removes the window, the second brings it back.
        sendBroadcast(new Intent("com.valderex.ts.action.FLOW_WINDOW"));
        assertNull(m.window());
        sendBroadcast(new Intent("com.valderex.ts.action.FLOW_WINDOW"));
        Monitor.await(() -> m.window().startsWith("时:"));
    }

    @Test
    public void usageAboveTheThresholdRaisesTheAlert() throws Exception {
        // alert_sound stays off: Robolectric has no ringtone (RingtoneManager.getRingtone gives null there)
        m.set("update_time", 2, "flow_threshold", 10, "flow_threshold_add", 5, "alert_notification", 1, "alert_vibrate", 1);
        m.start().session().online();
        // Waits for the first tick's stats, then 200 ms more so any alert that tick would post has
        // had time to run.
        Monitor.await(() -> m.service.stats.optInt("snumber") == 1);
        Monitor.idle(200);
        // the first tick finds no use yet: 0 is not above 10
        assertNull(m.notification(2));
        Monitor.await(() -> m.notification(2) != null);
        // the tick without an alert left the threshold at 10; the alert then raises it by the add-on
        assertTrue(m.notification(2).endsWith(" 阈值: 10.00M\n消耗: 20.75M 通用: 82.00G通剩: 81.96G"));
        // 10 plus flow_threshold_add 5 gives 15; >= also passes if a later alert raised it
        // further.
        Monitor.await(() -> m.service.flowThreshold >= 15);
        ShadowVibrator vibrator = shadowOf(m.app.getSystemService(Vibrator.class));
        Monitor.await(() -> vibrator.getPattern() != null);
        // The pattern asked for by alert_vibrate.
        assertArrayEquals(new long[]{0, 100, 300, 100, 300, 300}, vibrator.getPattern());
    }

    @Test
    public void tileMirrorsTheStateAndTogglesTheMonitor() {
        TrafficTileService tile = Robolectric.buildService(TrafficTileService.class).create().get();
        tile.onStartListening();
        // Runs the tile update posted by onStartListening before the state is read.
        Monitor.idle(0);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // with no account in use (state 0) a click opens the app
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(m.app).getNextStartedActivity().getComponent().getClassName());

        // With state 1 the next click starts the monitor instead of opening the app; runStarted
        // then runs what it started.
        m.set("state", 1);
        tile.onClick();
        m.runStarted();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // A click on the active tile stops the monitor; 750 ms covers the delayed move to state 4.
        tile.onClick();
        Monitor.idle(750);
        assertEquals(4, m.service.state);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void shortcutTogglesTheMonitorAndFinishes() {
        // create() alone starts the monitor and finishes the activity; runStarted then runs the
        // service it started.
        ActivityController<TrafficToggleShortcut> shortcut = Robolectric.buildActivity(TrafficToggleShortcut.class).create();
        m.runStarted();
        assertEquals(2, m.service.state);
        assertTrue(shortcut.get().isFinishing());
        // A second launch while the monitor runs stops it.
        Robolectric.buildActivity(TrafficToggleShortcut.class).create();
        Monitor.idle(750);
        assertEquals(4, m.service.state);
    }

    @Test
    public void bootStartsTheMonitorForAUnicomAccount() {
        // auto_start turns the receiver on; it ships off.
        m.app.getPackageManager().setComponentEnabledSetting(new ComponentName(m.app, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // With user_type unset the receiver starts no service.
        sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(m.app).getNextStartedService());
        // user_type 1 is the account kind the receiver starts the monitor for.
        m.set("user_type", 1);
        sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        m.runStarted();
        assertEquals(2, m.service.state);
    }

    @Test
    public void withNoStoredAccountTheLoginShutsTheServiceDown() {
        // No session() here: without a cookie the service must log in with the stored account,
        // which decrypts to "", so it ends at state 4.
        m.start().online();
        TextView view = m.service.trafficView;
        Monitor.await(() -> m.service.state == 4);
        assertEquals("无法登录\n请重启服务", view.getText().toString());
    }

    @Test
    public void code1ClearsTheStoredCookieAndLogsInAgain() {
        m.set("cookie", "stored", "token", "stored");
        m.start();
        // Set after start, so it replaces whatever cookie the service loaded; UnicomStandIn
        // answers this unknown token with code 1.
        m.service.cookie = "ecs_token=unknown";
        TextView view = m.service.trafficView;
        m.online();
        Monitor.await(() -> m.service.state == 4);
        assertEquals("", stored("cookie"));
        // logging in again needs the stored account, which decrypts to "" here
        assertEquals("无法登录\n请重启服务", view.getText().toString());
    }

    @Test
    public void plainAnswersShowTheirTextAndClearTheStoredCookie() throws Exception {
        m.set("update_time", 1, "cookie", "stored");
        m.start();
        // A cookie carrying only c_mobile gives the first text and clears the stored cookie.
        m.service.cookie = "c_mobile=" + Monitor.MOBILE;
        m.online();
        Monitor.await(() -> "查询失败\n请先登录".equals(m.window()));
        assertEquals("", stored("cookie"));
        // A real session for this device; a login of the same number from another device then
        // gives the second text. State stays 2, so these answers do not stop the service.
        m.service.cookie = Monitor.login(Monitor.MOBILE, AppGlobals.deviceHash);
        Monitor.login(Monitor.MOBILE, "another device");
        Monitor.await(() -> "查询失败\n异地登录".equals(m.window()));
        assertEquals(2, m.service.state);
    }

    @Test
    public void networkErrorsShowTheirTexts() throws Exception {
        // update_time 1 ticks every second; cache_error makes the service write error.txt, checked
        // at the end.
        m.set("update_time", 1, "cache_error", 1);
        m.start().session();
        // silent accepts connections but never answers, so reads hit the 300 ms timeout; closed
        // has a freed port, so connects are refused.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        closed.close();
        HttpUrl[] to = {HttpUrl.get("https://gone.invalid/")};
        // Every request is sent to the host and port in to[0], so changing to[0] between awaits
        // switches which error the next tick meets.
        m.service.httpClientBuilder.readTimeout(300, TimeUnit.MILLISECONDS).addInterceptor(chain -> {
            Request r = chain.request();
            return chain.proceed(r.newBuilder().url(r.url().newBuilder().host(to[0].host()).port(to[0].port()).build()).build());
        });
        m.online();
        // gone.invalid is not in stubs/hosts
        Monitor.await(() -> "网络异常".equals(m.window()));
        to[0] = HttpUrl.get("https://localhost:" + silent.getLocalPort() + "/");
        Monitor.await(() -> "请求超时".equals(m.window()));
        to[0] = HttpUrl.get("https://localhost:" + closed.getLocalPort() + "/");
        Monitor.await(() -> "未知错误".equals(m.window()));
        // Closed after its timeout case has been seen.
        silent.close();
        Monitor.await(() -> new File(m.app.getExternalCacheDir(), "error.txt").isFile());
    }

    @Test
    public void formatTemplateFillsEveryKindOfToken() throws Exception {
        // remain 2048 through [TS] prints 2.00G, that is divided by 1024 to two decimals, and
        // currentUse 1.5 through [TD] prints 1.50M. [51000001] and [51000001U] read use and
        // currentUse of that ml entry, and a dotted token reads a nested field. Doubled brackets
        // keep the outer pair, while [none] and plain text pass through unchanged.
        m.service.stats = new JSONObject("{\"remain\":\"2048\",\"currentUse\":\"1.5\",\"sum\":\"\",\"number\":3,"
                + "\"ml\":{\"51000001\":{\"use\":\"3\",\"currentUse\":\"1\"}},\"yve\":{\"curntbalancecust\":\"71.00\"}}");
        assertEquals("剩2.00G 耗1.50M 免0.00M 联通升级 3 ml3.00M/1.00M 余71.00 [71.00] [none] **",
                m.service.formatTemplate("剩[TS] 耗[TD] 免[FU] [sum] [number] ml[51000001]/[51000001U] 余[yve.curntbalancecust] "
                        + "[[yve.curntbalancecust]] [none] **").toString());
    }
}
