/*
 * A foreground Android service base that, once enabled through its bound interface, posts an
 * ongoing notification, can show a draggable overlay text window, and runs a repeating timer that
 * keeps a stats JSON object up to date. setEnabled prepares the preferences, the executor-backed
 * scheduler and the disposable containers, starts the service with a marker extra and registers
 * the broadcast receiver. onStartCommand then reads every setting from MyContentProvider, goes
 * foreground, opens the window and starts the timer, either at once or whenever a network becomes
 * available. Notification and window text come from templates whose "[key]" tokens are filled from
 * stats and rendered by MarkdownFormatter. State changes reach the remote callbacks on the main
 * thread, and shutdown undoes all of this and nulls the shared fields, so most methods assume
 * setEnabled and onStartCommand have already run.
 */
package app.settings;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.VibrationEffect;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import app.base.BaseService;
import app.device.VibratorHolder;
import app.flow.aidl.IFlowService;
import app.flow.aidl.IFlowServiceCallback;
import app.markdown.MarkdownFormatter;
import app.net.HttpRequester;
import app.net.TrustAllHostnameVerifier;
import app.net.TrustAllManager;
import app.notification.BigTextNotification;
import app.prefs.PrefsCache;
import app.util.holder.ValueHolder;
import app.util2.DateValue;
import app.util2.DisposableContainer;
import app.util2.SizeFormatter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContentResolverCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TrafficService extends BaseService {
    /**
     * Starts at the same value that shutdown finally sets, so a fresh instance reports the same
     * state as a stopped one; setState changes it only on the main thread.
     */
    public int state = 4;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean windowShown;
    /**
     * Cycles 0, 1, 2 on each tap of the window and is stored under "traffic_window_click";
     * refreshWindowText reads "text_close" for 0, "text_open" for 1 and "text_succinct" for 2.
     */
    public int windowClickMode;
    /**
     * While true, taps on the window are ignored; every timer tick sets it back to false.
     */
    public boolean clickLocked;
    /**
     * Counts only registrations that RemoteCallbackList accepted, so setState can skip the
     * broadcast when nobody listens.
     */
    public int subscriberCount;
    /**
     * Seconds between timer ticks, read from "update_time" in onStartCommand.
     */
    public long updateTime;
    public boolean cacheError;
    public boolean cacheFlow;
    public boolean cacheRequest;
    public boolean cachePackage;
    public boolean accountBalanceEnabled;
    /**
     * refreshIpInfo's daily reset lowers this and the other two limit fields from 2 to 1; other
     * values are left as they are.
     */
    public int accountBalanceLimit;
    public boolean pointsEnabled;
    public int pointsLimit;
    public boolean ipEnabled;
    public int ipLimit;
    public int ipSource;
    public boolean dailyReset;
    /**
     * Guards against registering or unregistering screenReceiver and the network callback twice.
     */
    public boolean receiverRegistered;
    /**
     * Holds the refresh subscriptions and is null after shutdown, which is why the refresh methods
     * check it before adding to it.
     */
    public CompositeDisposable disposables;
    public Disposable timerSubscription;
    public DisposableContainer requestQueue;
    public OkHttpClient.Builder httpClientBuilder;
    /**
     * Runs on the executor created in setEnabled; the timer and all template and alert work are
     * moved onto it.
     */
    public Scheduler scheduler;
    public ExecutorService executor;
    /**
     * Keys read here include "createTime", "number", "currentUse", "oldAlertCurrentUse", "total"
     * and "remain"; templates look up their tokens in it, and it is null after shutdown.
     */
    public JSONObject stats;
    public SimpleDateFormat dateFormat;
    public WindowManager windowManager;
    public WindowManager.LayoutParams windowParams;
    public BigTextNotification trafficNotification;
    public TextView trafficView;
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Replaced by an empty object on every tick; getFlowName hands out its JSON text, or null once
     * shutdown has cleared it.
     */
    public JSONObject extraJson;
    public final RemoteCallbackList<IFlowServiceCallback> callbacks = new RemoteCallbackList<>();
    public PrefsCache prefs;
    public BigTextNotification flowNotification;
    /**
     * -1 means not loaded yet: checkAlerts then reads it from settings. onStartCommand and the
     * daily reset set it back to -1.
     */
    public long flowThreshold = -1L;
    /**
     * Starts at 2 in onStartCommand and grows by one for each alert posted while split alert
     * notifications are on.
     */
    public int alertNotificationId;
    public VibratorHolder vibrator;
    public Ringtone ringtone;
    /**
     * Once set by an "alert_only" setting, checkAlerts returns at once until a restart or a daily
     * reset clears it.
     */
    public boolean alertOnlyActive;

    /**
     * Handles the service's own actions and the system shutdown and screen broadcasts; which
     * actions arrive depends on the filter built in setEnabled.
     */
    public final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SHUTDOWN:
                case "com.valderex.ts.action.FLOW_CLOSE":
                    shutdown(true);
                    break;
                // Toggles the overlay without touching windowShown, so a later screen-on does not
                // bring back a window that was closed here.
                case "com.valderex.ts.action.FLOW_WINDOW":
                    if (trafficView == null) {
                        setWindowVisible(true);
                        refreshWindowText();
                    } else {
                        setWindowVisible(false);
                    }
                    break;
                case "com.valderex.ts.action.FLOW":
                    // The default of -1 matches neither branch, so a broadcast without the extra
                    // leaves the notification alone; 0 clears the text and 1 renders it again.
                    int notificationState = intent.getIntExtra("notification_state", -1);
                    if (notificationState == 0) {
                        setNotificationText(null);
                    } else if (notificationState == 1) {
                        refreshNotification();
                    }
                    // windowShown records what was asked for, so the screen on and off cases can
                    // restore the window; 2 only re-renders the text and leaves visibility as it
                    // is.
                    int windowState = intent.getIntExtra("window_state", -1);
                    if (windowState == 0) {
                        windowShown = false;
                        setWindowVisible(false);
                    } else if (windowState == 1) {
                        windowShown = true;
                        setWindowVisible(true);
                        refreshWindowText();
                    } else if (windowState == 2) {
                        refreshWindowText();
                    }
                    // Moves the window back to the same defaults setWindowVisible falls back to
                    // and stores them; this does nothing while no window is shown.
                    if (intent.hasExtra("window_position_reset")) {
                        if (trafficView != null) {
                            windowParams.x = 0;
                            windowParams.y = 270;
                            windowManager.updateViewLayout(trafficView, windowParams);
                            prefs.prefs.edit().putInt("traffic_window_x", windowParams.x).apply();
                            prefs.prefs.edit().putInt("traffic_window_y", windowParams.y).apply();
                        }
                    }
                    break;
                // Stops the timer and hides the window but keeps windowShown true, so the
                // screen-on case can reopen it.
                case Intent.ACTION_SCREEN_OFF:
                    cancelUpdateTimer();
                    if (windowShown && trafficView != null) {
                        setWindowVisible(false);
                    }
                    break;
                case Intent.ACTION_SCREEN_ON:
                    if (windowShown && trafficView == null) {
                        setWindowVisible(true);
                    }
                    // Has no effect when the timer is already running, so repeated screen-on
                    // events never stack timers.
                    startUpdateTimer();
            }
        }
    };
    /**
     * The remote interface handed out by onBind; calls may arrive on binder threads.
     */
    public IFlowService.Stub binder = new IFlowService.Stub() {
        @Override
        public void registerCallback(IFlowServiceCallback callback) {
            if (callback == null) return;
            // register returns false for a callback that is already present, so subscriberCount
            // stays equal to the number of distinct listeners.
            if (callbacks.register(callback)) {
                subscriberCount++;
            }
        }

        @Override
        public void unregisterCallback(IFlowServiceCallback callback) {
            if (callback == null) return;
            if (callbacks.unregister(callback)) {
                subscriberCount--;
            }
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public String getFlowName() {
            return extraJson == null ? null : extraJson.toString();
        }

        @Override
        public void setEnabled(boolean enabled) {
            // true runs the private setup path; false performs a full shutdown that also stops the
            // service.
            if (enabled) {
                TrafficService.this.setEnabled();
            } else {
                shutdown(true);
            }
        }
    };

    /**
     * Replaces each bracketed token with its looked-up content from stats, then turns the result
     * into styled text.
     */
    public SpannableStringBuilder formatTemplate(String template) {
        // Collects every "[key]" token of the template
        List<String> matches;
        if (template != null) {
            // The lazy pattern gives one match per bracketed run and group(0) keeps the brackets,
            // so "[a] and [b]" yields "[a]" and "[b]".
            Matcher matcher = Pattern.compile("\\[(.*?)\\]").matcher(template);
            List<String> found = new ArrayList<>();
            while (matcher.find()) {
                found.add(matcher.group(0));
            }
            matches = Collections.unmodifiableList(found);
        } else {
            matches = Collections.emptyList();
        }
        for (String token : matches) {
            // Every bracket is stripped for the key, so both "[a]" and a leading doubled "[[a]"
            // look up "a".
            String key = token.replace("[", "").replace("]", "");
            String content = (String) g.a.h.a.a.f0(stats, key);
            if (content != null) {
                // With template "x [[a] y" and content "5", the token becomes "[a]", so the result
                // is "x [5 y": the doubled bracket leaves one literal bracket in front of the
                // value.
                if (token.indexOf("[[") != -1) {
                    token = token.replace("[[", "[");
                }
                // String.replace swaps every occurrence, so a token repeated in the template is
                // filled on its first pass and later duplicates find nothing left to replace.
                template = template.replace(token, content);
            }
        }
        return MarkdownFormatter.formatMarkdown(template);
    }

    /**
     * Runs on every timer tick: when daily reset is on and the date comparison against createTime
     * is positive, it starts a fresh stats object and resets the alert state, then always bumps
     * the "number" counter.
     */
    public void refreshIpInfo() {
        if (dailyReset && DateValue.now().compareDate(stats.optLong("createTime")) > 0) {
            stats = new JSONObject();
            try {
                stats.put("createTime", System.currentTimeMillis());
            } catch (JSONException ignore) {
            }
            alertOnlyActive = false;
            if (accountBalanceLimit == 2) {
                accountBalanceLimit = 1;
            }
            if (pointsLimit == 2) {
                pointsLimit = 1;
            }
            if (ipLimit == 2) {
                ipLimit = 1;
            }
            // -1 makes the next checkAlerts load the threshold from settings again instead of
            // keeping the raised value.
            flowThreshold = -1L;
        }
        try {
            // optLong returns 0 for a missing key, so the first tick after a reset stores 1.
            stats.put("number", stats.optLong("number") + 1);
        } catch (JSONException ignore) {
        }
    }

    /**
     * Does nothing before onStartCommand has built the notification or after shutdown has cleared
     * it.
     */
    public void setNotificationText(CharSequence text) {
        BigTextNotification notification = trafficNotification;
        if (notification != null) {
            long now = System.currentTimeMillis();
            NotificationCompat.Builder builder = notification.builder;
            builder.setWhen(now);
            builder.setContentText(text);
            // Null clears both the content text and the expanded style, so the notification shows
            // only its title.
            if (text == null) {
                trafficNotification.builder.setStyle(null);
            } else {
                BigTextNotification target = trafficNotification;
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(text);
                target.builder.setStyle(style);
            }
            // Posts under id 1, the same id passed to startForeground, so each update replaces the
            // ongoing notification.
            trafficNotification.notify(1);
        }
    }

    /**
     * Idempotent both ways: showing when a window is already up, or hiding when none is, changes
     * nothing.
     */
    public final void setWindowVisible(boolean visible) {
        if (visible) {
            if (trafficView == null) {
                windowManager = ContextCompat.getSystemService(service, WindowManager.class);
                windowParams = new WindowManager.LayoutParams();
                // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on; older versions
                // use TYPE_SYSTEM_ALERT.
                windowParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                windowParams.format = PixelFormat.RGBA_8888;
                windowParams.gravity = Gravity.START | Gravity.TOP;
                // Not focusable and not touch-modal, so keys and touches outside the small window
                // still reach whatever is beneath it.
                windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // Restores the last position stored by a drag or a position reset; prefs must
                // already be set, so this needs setEnabled to have run.
                windowParams.x = prefs.prefs.getInt("traffic_window_x", 0);
                windowParams.y = prefs.prefs.getInt("traffic_window_y", 270);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                Cursor cursor = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"text_color", "text_size", "text_mult", "window_background", "window_padding", "window_radius"}, null, null, null, null);
                cursor.moveToFirst();
                // Color.parseColor throws on a malformed colour string, so both colour columns
                // have to hold valid values.
                int textColor = Color.parseColor(cursor.getString(cursor.getColumnIndexOrThrow("text_color")));
                int textSize = cursor.getInt(cursor.getColumnIndexOrThrow("text_size"));
                float textMult = cursor.getFloat(cursor.getColumnIndexOrThrow("text_mult"));
                int background = Color.parseColor(cursor.getString(cursor.getColumnIndexOrThrow("window_background")));
                String windowPadding = cursor.getString(cursor.getColumnIndexOrThrow("window_padding"));
                int windowRadius = cursor.getInt(cursor.getColumnIndexOrThrow("window_radius"));
                cursor.close();
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(background);
                if (windowRadius > 0) {
                    // Converts dp to pixels with rounding: a radius of 8 at 480 dpi gives
                    // 480/160*8 + 0.5 = 24.5, stored as 24.
                    gradientDrawable.setCornerRadius((int) (Resources.getSystem().getDisplayMetrics().densityDpi / 160f * windowRadius + 0.5f));
                }
                trafficView = new TextView(service);
                trafficView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
                trafficView.setText("加载中…");
                trafficView.setTextColor(textColor);
                // setTextSize with one argument takes scaled pixels, so the stored size follows
                // the user's font scale.
                trafficView.setTextSize(textSize);
                trafficView.setIncludeFontPadding(true);
                // No extra spacing is added; the stored multiplier alone scales the line height.
                trafficView.setLineSpacing(0, textMult);
                trafficView.setBackground(gradientDrawable);
                trafficView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickLocked) return;
                        // 2 wraps back to 0, so taps run through the three templates in turn.
                        if (++windowClickMode > 2) windowClickMode = 0;
                        prefs.prefs.edit().putInt("traffic_window_click", windowClickMode).apply();
                        refreshWindowText();
                    }
                });
                // The touch listener consumes every event, so a tap only reaches the click
                // listener through its own performClick call.
                trafficView.setOnTouchListener(new TouchListener());
                try {
                    // Expects four comma-separated numbers for left, top, right and bottom, such
                    // as "4,0,4,1"; fewer parts or any bad number fall back to fixed padding.
                    String[] split = windowPadding.split(",");
                    trafficView.setPadding(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]));
                } catch (Exception ignore) {
                    trafficView.setPadding(4, 0, 4, 1);
                }
                windowManager.addView(trafficView, windowParams);
            }
        } else {
            if (trafficView != null) {
                // The view is removed before the references are dropped, so later calls see
                // trafficView null and treat the window as closed.
                windowManager.removeView(trafficView);
                windowManager = null;
                windowParams = null;
                trafficView.setOnTouchListener(null);
                trafficView = null;
            }
        }
    }

    /**
     * Has no effect while a timer is running, so network callbacks and screen-on events can call
     * it freely.
     */
    public void startUpdateTimer() {
        if (timerSubscription == null) {
            // Math.max below turns a negative stored period into 0.
            long period = updateTime;
            TimeUnit unit = TimeUnit.SECONDS;
            Scheduler computation = Schedulers.computation();
            Objects.requireNonNull(unit, "unit is null");
            Objects.requireNonNull(computation, "scheduler is null");
            // Fires at once, then every updateTime seconds
            timerSubscription = Observable.interval(0L, Math.max(0L, period), unit, computation)
                    .observeOn(scheduler)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long it) {
                            // Each tick unlocks taps, starts a new extraJson and drops queued
                            // requests from the previous tick before anything else runs.
                            clickLocked = false;
                            extraJson = new JSONObject();
                            requestQueue.clear();

                            try (Cursor cursor = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"app_run_time", "app_run_day"}, null, null, null, null)) {
                                cursor.moveToFirst();
                                long runTime = cursor.getLong(cursor.getColumnIndexOrThrow("app_run_time"));
                                int runDay = cursor.getInt(cursor.getColumnIndexOrThrow("app_run_day"));
                                // A stored time of 0 means it was never recorded; otherwise the
                                // day counter grows once per new date, for example from 3 to 4 on
                                // the first tick of a new day.
                                if (runTime == 0L || DateValue.now().compareDate(runTime) > 0) {
                                    ContentValues values = new ContentValues(2);
                                    values.put("app_run_time", System.currentTimeMillis());
                                    values.put("app_run_day", runDay + 1);
                                    getContentResolver().update(MyContentProvider.CONTENT_URI, values, null, null);
                                }
                            }
                            refreshIpInfo();
                        }
                    });
        }
    }

    /**
     * Undoes setEnabled and onStartCommand; the timer is cancelled first so no tick runs while the
     * fields it uses are being nulled.
     */
    public void shutdown(boolean stopSelf) {
        cancelUpdateTimer();
        if (requestQueue != null) {
            requestQueue.clear();
            requestQueue = null;
        }
        if (disposables != null) {
            disposables.clear();
            disposables = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        // 3 is posted at once and 4 after the delay in setState, so listeners always see 3 before
        // 4.
        setState(3);

        // The network callback is registered only on a path where the receiver is registered too,
        // so it is released under the same flag.
        if (receiverRegistered) {
            unregisterReceiver(screenReceiver);
            if (networkCallback != null) {
                ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
            receiverRegistered = false;
        }
        if (vibrator != null) {
            vibrator.vibrator.cancel();
            vibrator = null;
        }
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        extraJson = null;
        trafficNotification = null;
        // Must run while windowManager is still set, because removing the view needs it.
        setWindowVisible(false);
        stats = null;
        dateFormat = null;
        prefs = null;
        // Removes the ongoing foreground notification along with the foreground status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } else {
            service.stopForeground(true);
        }
        if (flowNotification != null) {
            // cancelAll clears every alert notification, including the split ones with growing
            // ids.
            flowNotification.manager.cancelAll();
            flowNotification = null;
        }
        setState(4);
        // false keeps the service process running, for cases where the caller manages the
        // lifecycle itself.
        if (stopSelf) {
            stopSelf();
        }
    }

    /**
     * Compares stats "currentUse" against a threshold loaded from settings and, once it is passed,
     * posts a notification, plays a sound or vibrates as configured, then raises the threshold.
     * The check runs on the scheduler and the posting happens in the consumer.
     */
    public void checkAlerts() {
        if (alertOnlyActive) return;
        disposables.add(Observable.unsafeCreate(new ObservableSource<Boolean>() {
            @Override
            public void subscribe(Observer<? super Boolean> emitter) {
                try (Cursor cursor = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"alert_notification", "alert_only", "alert_sound", "alert_vibrate", "flow_threshold", "flow_threshold_add", "alert_notification_split"}, null, null, null, null)) {
                    cursor.moveToFirst();
                    boolean alertNotification = cursor.getInt(cursor.getColumnIndexOrThrow("alert_notification")) == 1;
                    boolean alertOnly = cursor.getInt(cursor.getColumnIndexOrThrow("alert_only")) == 1;
                    boolean alertSound = cursor.getInt(cursor.getColumnIndexOrThrow("alert_sound")) == 1;
                    boolean alertVibrate = cursor.getInt(cursor.getColumnIndexOrThrow("alert_vibrate")) == 1;
                    long threshold = cursor.getLong(cursor.getColumnIndexOrThrow("flow_threshold"));
                    long thresholdAdd = cursor.getLong(cursor.getColumnIndexOrThrow("flow_threshold_add"));
                    if (alertOnly) {
                        alertOnlyActive = true;
                    }
                    if (flowThreshold == -1) {
                        // A positive base threshold wins, otherwise the add-on amount is used:
                        // with base 0 and add-on 100, the first alert comes above 100, then above
                        // 200, and so on. When both are 0 the threshold stays 0 and every check
                        // with positive use alerts.
                        flowThreshold = threshold > 0 ? threshold : thresholdAdd;
                    }
                    BigDecimal currentUse = g.a.h.a.a.c0(stats, "currentUse");
                    if (flowThreshold != -1 && currentUse.compareTo(new BigDecimal(flowThreshold)) > 0) {
                        if (alertNotification) {
                            // Built once and reused; alertNotificationId keeps changing the id it
                            // is posted under.
                            if (flowNotification == null) {
                                flowNotification = new BigTextNotification.Builder(service, "com.valderex.ts.FlowServiceAlert", 4, new BigTextNotification.Callback() {
                                    @Override
                                    public void applyChannel(NotificationChannelCompat.Builder channel) {
                                        channel.setName("FlowServiceAlert");
                                    }

                                    @Override
                                    public void applyNotification(NotificationCompat.Builder builder) {
                                        builder.setContentTitle("流量达到指定阈值");
                                        builder.setContentText("时间: " + dateFormat.format(System.currentTimeMillis()) + " 阈值: " +
                                                SizeFormatter.formatShort(Long.valueOf(flowThreshold), 2) +
                                                "\n消耗: " + SizeFormatter.formatShort(currentUse.subtract(g.a.h.a.a.c0(stats, "oldAlertCurrentUse")), 2) +
                                                " 通用: " + SizeFormatter.formatShort(stats.optString("total", "-1"), 2) +
                                                "通剩: " + SizeFormatter.formatShort(stats.optString("remain", "-1"), 2));
                                        builder.setSmallIcon(R.mipmap.ic_launcher);
                                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                        builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
                                        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                                    }
                                }).build();
                            }
                            // true is emitted only when notification alerts are on, so the
                            // consumer posts nothing for sound-only or vibrate-only alerts.
                            emitter.onNext(true);
                        }
                        // Under the lock of stats, as the flow.json dump serialises it meanwhile.
                        synchronized (stats) {
                            try {
                                g.a.h.a.a.j0(stats, "oldAlertCurrentUse", currentUse);
                            } catch (JSONException ignore) {
                            }
                        }
                        if (alertSound) {
                            // The default notification sound is looked up once and cached until
                            // shutdown stops and clears it.
                            if (ringtone == null) {
                                ringtone = RingtoneManager.getRingtone(service, Settings.System.DEFAULT_NOTIFICATION_URI);
                            }
                            ringtone.play();
                        }
                        if (alertVibrate) {
                            if (vibrator == null) {
                                vibrator = new VibratorHolder(service);
                            }
                            VibratorHolder holder = vibrator;
                            // Waveform of delay and on/off durations in milliseconds: start at
                            // once, buzz 100, pause 300, buzz 100, pause 300, buzz 300; -1 means
                            // no repeat.
                            long[] pattern = {0L, 100L, 300L, 100L, 300L, 300L};
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                holder.vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                            } else {
                                // Before Android O only the long-array overload exists.
                                holder.vibrator.vibrate(pattern, -1);
                            }
                        }
                        // The next alert waits until use passes the threshold raised by the add-on.
                        if (thresholdAdd > 0) {
                            flowThreshold += thresholdAdd;
                        }
                    }
                }
                // Completes on every path, including when use is still below the threshold.
                emitter.onComplete();
            }
        }).subscribeOn(scheduler).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                try (Cursor cursor = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"alert_notification_split"}, null, null, null, null)) {
                    cursor.moveToFirst();
                    boolean split = cursor.getInt(cursor.getColumnIndexOrThrow("alert_notification_split")) == 1;
                    // With split on, each alert gets a fresh id (2, then 3, 4 and so on) and the
                    // alerts pile up; otherwise id 2 is reused and each alert replaces the last.
                    // Id 1 belongs to the ongoing notification.
                    flowNotification.notify(split ? alertNotificationId++ : 2);
                }
            }
        }));
    }

    /**
     * Posts the change to the main thread, so state is only read and written there; the binder's
     * getState may still see the old value until the runnable runs.
     */
    public final void setState(final int newState) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Repeating the current state broadcasts nothing.
                if (state != newState) {
                    if (subscriberCount > 0) {
                        // Every beginBroadcast must be matched by finishBroadcast, which is why
                        // the per-callback exceptions are caught inside the loop.
                        int n = callbacks.beginBroadcast();
                        for (int i = 0; i < n; ++i) {
                            try {
                                callbacks.getBroadcastItem(i).onStateChanged(newState);
                            } catch (Exception ignore) {
                            }
                        }
                        callbacks.finishBroadcast();
                    }
                    state = newState;
                }
            }
        };
        // States 2 and 4 are published after a short delay
        if (newState == 2 || newState == 4) {
            // 750 ms; onStartCommand's 2 and shutdown's 4 reach listeners after any state posted
            // at once just before them.
            handler.postDelayed(runnable, 750);
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Hook for subclasses, called after the settings are read and before the window and stats are
     * set up.
     */
    public void onSettingsLoaded() {
    }

    public void cancelUpdateTimer() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent with this exact action gets the binder; any other bind gets null.
        return "com.valderex.ts.SERVICE".equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only starts carrying the marker extra from setEnabled do the setup; a sticky restart
        // with a null intent, or any other start, just returns.
        if (intent != null && intent.getBooleanExtra("com.valderex.ts.extra.SERVICE", false)) {
            try (Cursor cursor = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"notification_importance", "window_state", "update_time", "account_balance", "account_balance_limit", "points", "points_limit", "ip", "ip_limit", "ip_source", "daily_reset", "cache_error", "cache_flow", "cache_package", "cache_request", "network_state", "ignore_hostname_verifier", "ignore_ssl_socket_factory"}, null, null, null, null)) {
                cursor.moveToFirst();

                boolean highPriority = cursor.getInt(cursor.getColumnIndexOrThrow("notification_importance")) == 1;
                // The importance setting picks 4 or 0 for the channel here, and the matching
                // priority constant below.
                BigTextNotification.Builder builder = new BigTextNotification.Builder(service, "com.valderex.ts.TrafficService", highPriority ? 4 : 0, new BigTextNotification.Callback() {
                    @Override
                    public void applyChannel(NotificationChannelCompat.Builder channel) {
                        String name = getString(R.string.app_name);
                        channel.setName(name);
                    }

                    @Override
                    public void applyNotification(NotificationCompat.Builder builder) {
                        builder.setSmallIcon(R.mipmap.ic_launcher);
                        builder.setContentTitle(getString(R.string.app_name) + " 9.3");
                        builder.setPriority(highPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MIN);
                        // FLAG_IMMUTABLE only exists from API 23 on, so older versions get
                        // FLAG_UPDATE_CURRENT alone.
                        builder.setContentIntent(PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
                        builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
                        builder.setOngoing(true);
                        builder.setSilent(true);
                        builder.setOnlyAlertOnce(true);
                        builder.setShowWhen(true);
                        builder.setUsesChronometer(true);
                        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                        // The optional stop and window buttons send broadcasts that screenReceiver
                        // handles; both use request code 0, but their different actions keep the
                        // PendingIntents apart.
                        try (Cursor cursor = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"notification_stop_state", "notification_window_state"}, null, null, null, null)) {
                            cursor.moveToFirst();
                            if (cursor.getInt(cursor.getColumnIndexOrThrow("notification_stop_state")) == 1) {
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, new Intent("com.valderex.ts.action.FLOW_CLOSE"), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                                builder.addAction(R.drawable.abc_ic_clear_material, "停止", pendingIntent);
                            }
                            if (cursor.getInt(cursor.getColumnIndexOrThrow("notification_window_state")) == 1) {
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, new Intent("com.valderex.ts.action.FLOW_WINDOW"), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                                builder.addAction(R.drawable.abc_ic_clear_material, "悬浮窗", pendingIntent);
                            }
                        }
                    }
                });
                // The ongoing notification is kept silent and without vibration on both the
                // channel and the notification.
                builder.setSilent(null);
                builder.channelBuilder.setVibrationEnabled(false);
                builder.builder.setVibrate(null);
                trafficNotification = builder.build();
                // Each start clears the alert state, and split alert ids begin again at 2.
                alertOnlyActive = false;
                flowThreshold = -1L;
                alertNotificationId = 2;
                Notification notification = trafficNotification.build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // startForeground comes before the remaining settings are read, because a
                    // service started with startForegroundService must go foreground soon after.
                    service.startForeground(1, notification, 1);
                } else {
                    service.startForeground(1, notification);
                }

                windowShown = cursor.getInt(cursor.getColumnIndexOrThrow("window_state")) == 1;
                // Seconds; startUpdateTimer clamps a negative value to 0.
                updateTime = cursor.getInt(cursor.getColumnIndexOrThrow("update_time"));
                accountBalanceEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("account_balance")) == 1;
                accountBalanceLimit = cursor.getInt(cursor.getColumnIndexOrThrow("account_balance_limit"));
                pointsEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("points")) == 1;
                pointsLimit = cursor.getInt(cursor.getColumnIndexOrThrow("points_limit"));
                ipEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("ip")) == 1;
                ipLimit = cursor.getInt(cursor.getColumnIndexOrThrow("ip_limit"));
                ipSource = cursor.getInt(cursor.getColumnIndexOrThrow("ip_source"));
                dailyReset = cursor.getInt(cursor.getColumnIndexOrThrow("daily_reset")) == 1;
                cacheError = cursor.getInt(cursor.getColumnIndexOrThrow("cache_error")) == 1;
                cacheFlow = cursor.getInt(cursor.getColumnIndexOrThrow("cache_flow")) == 1;
                cachePackage = cursor.getInt(cursor.getColumnIndexOrThrow("cache_package")) == 1;
                cacheRequest = cursor.getInt(cursor.getColumnIndexOrThrow("cache_request")) == 1;
                boolean networkState = cursor.getInt(cursor.getColumnIndexOrThrow("network_state")) == 1;
                // A new builder on every start, so the two options below never carry over from an
                // earlier run.
                httpClientBuilder = new OkHttpClient.Builder();
                if (cursor.getInt(cursor.getColumnIndexOrThrow("ignore_hostname_verifier")) == 1) {
                    httpClientBuilder.hostnameVerifier(new TrustAllHostnameVerifier());
                }
                if (cursor.getInt(cursor.getColumnIndexOrThrow("ignore_ssl_socket_factory")) == 1) {
                    httpClientBuilder.sslSocketFactory(g.a.h.a.a.r(), new TrustAllManager());
                }

                onSettingsLoaded();

                // The window text is not rendered here; it shows its placeholder until a refresh
                // broadcast or a tap calls refreshWindowText.
                if (windowShown) {
                    setWindowVisible(true);
                }
                stats = new JSONObject();
                // Used for the time stamp in the alert notification text.
                dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.CHINA);
                try {
                    stats.put("createTime", System.currentTimeMillis());
                } catch (JSONException ignore) {
                    String message = "Failed put: " + ignore;
                }

                windowClickMode = prefs.prefs.getInt("traffic_window_click", 0);
                // With network tracking on, the timer runs only while a network with internet
                // capability is available; otherwise it starts right away.
                if (networkState) {
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            startUpdateTimer();
                        }

                        @Override
                        public void onLost(Network network) {
                            // onLost runs on a connectivity thread, so the window text is posted
                            // to the view's thread, while the notification is updated directly.
                            cancelUpdateTimer();
                            TextView view = trafficView;
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setText("网络断开连接");
                                    }
                                });
                            }
                            setNotificationText("网络断开连接");
                        }
                    };
                    ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
                } else {
                    startUpdateTimer();
                }
                // Published after the delay in setState, once the setup has finished.
                setState(2);
            }
        }
        // START_STICKY lets the system restart the service, and that restart skips the setup
        // because the marker extra is missing.
        return Service.START_STICKY;
    }

    /**
     * Renders the "notification_style" template on the scheduler and applies it, or clears the
     * text when the notification text setting is off.
     */
    public void refreshNotification() {
        Disposable subscription = Observable.unsafeCreate(new ObservableSource<ValueHolder<SpannableStringBuilder>>() {
            @Override
            public void subscribe(Observer<? super ValueHolder<SpannableStringBuilder>> emitter) {
                try (Cursor cursor = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"notification_state", "notification_style"}, null, null, null, null)) {
                    cursor.moveToFirst();
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("notification_state")) == 1) {
                        String text = cursor.getString(cursor.getColumnIndexOrThrow("notification_style"));
                        // The stored template holds literal backslash escapes; "a\nb" written with
                        // a real backslash becomes two lines here.
                        emitter.onNext(new ValueHolder<>(formatTemplate(text.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t"))));
                    } else {
                        // RxJava 2 does not allow null items, so the null that clears the text is
                        // wrapped in a ValueHolder.
                        emitter.onNext(new ValueHolder<>(null));
                    }
                }
                emitter.onComplete();
            }
        }).subscribeOn(scheduler).subscribe(new Consumer<ValueHolder<SpannableStringBuilder>>() {
            @Override
            public void accept(ValueHolder<SpannableStringBuilder> it) {
                setNotificationText(it.value);
            }
        });
        // After shutdown the subscription still runs but is not tracked for disposal.
        if (disposables != null) {
            disposables.add(subscription);
        }
    }

    /**
     * Renders the template chosen by windowClickMode on the scheduler and sets it on the main
     * thread.
     */
    public void refreshWindowText() {
        if (trafficView == null) return;
        Disposable subscription = Observable.unsafeCreate(new ObservableSource<SpannableStringBuilder>() {
            @Override
            public void subscribe(Observer<? super SpannableStringBuilder> emitter) {
                try (Cursor cursor = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"text_close", "text_open", "text_succinct"}, null, null, null, null)) {
                    cursor.moveToFirst();
                    String key = "text_close";
                    if (windowClickMode == 1) {
                        key = "text_open";
                    } else if (windowClickMode == 2) {
                        key = "text_succinct";
                    }
                    String text = cursor.getString(cursor.getColumnIndexOrThrow(key));
                    emitter.onNext(formatTemplate(text.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t")));
                }
                emitter.onComplete();
            }
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<SpannableStringBuilder>() {
            @Override
            public void accept(SpannableStringBuilder stringBuilder) {
                // The window may have been closed while the template was rendering, so the view is
                // checked again.
                if (trafficView != null) {
                    trafficView.setText(stringBuilder);
                }
            }
        });
        if (disposables != null) {
            disposables.add(subscription);
        }
    }

    /**
     * Order matters: prefs, the scheduler and the containers must exist before the start intent
     * reaches onStartCommand and before any broadcast can trigger a refresh.
     */
    private void setEnabled() {
        prefs = PrefsCache.open("services", 0);

        executor = Executors.newCachedThreadPool();
        scheduler = Schedulers.from(executor);

        disposables = new CompositeDisposable();
        requestQueue = new DisposableContainer();

        // The extra is the marker onStartCommand requires before it does any setup.
        Intent intent = new Intent(service, getClass()).putExtra("com.valderex.ts.extra.SERVICE", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a background start has to use startForegroundService, and
            // onStartCommand then calls startForeground.
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SHUTDOWN);
            try (Cursor cursor = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"window_energy_saving"}, null, null, null, null)) {
                cursor.moveToFirst();
                // Screen on and off are only tracked in window energy-saving mode, so the timer is
                // paused while the screen is off.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("window_energy_saving")) == 1) {
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                    filter.addAction(Intent.ACTION_SCREEN_ON);
                }
            }
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction("com.valderex.ts.action.FLOW_CLOSE");
            filter.addAction("com.valderex.ts.action.FLOW");
            filter.addAction("com.valderex.ts.action.FLOW_WINDOW");
            // The explicit export flag is required on newer Android versions for receivers
            // registered at runtime.
            ContextCompat.registerReceiver(service, screenReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
            receiverRegistered = true;
        }

        // Posted at once, ahead of the delayed 2 that onStartCommand publishes.
        setState(1);
    }

    /**
     * Tells taps from drags on the overlay window and moves it with the finger.
     */
    public class TouchListener implements View.OnTouchListener {
        public float downRawX;
        public float downRawY;
        public float downX;
        public float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // A tap is passed on as a click; a drag stores the final position.
                case MotionEvent.ACTION_UP:
                    if (isTapGesture(event)) {
                        v.performClick();
                    } else {
                        prefs.prefs.edit().putInt("traffic_window_x", windowParams.x).apply();
                        prefs.prefs.edit().putInt("traffic_window_y", windowParams.y).apply();
                        trafficView.setText(trafficView.getText());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isTapGesture(event)) {
                        // The window follows the finger minus the touch offset inside the view:
                        // touching 10 px from its left edge and moving to raw x 300 gives x 290
                        // when the view's own x is 0.
                        windowParams.x = (int) (event.getRawX() - downX - v.getX());
                        windowParams.y = (int) (event.getRawY() - downY - v.getY());
                        windowManager.updateViewLayout(trafficView, windowParams);
                    }
                    break;
                // The raw position and the offset inside the view at the start of the gesture are
                // what the tap test and the move maths compare against.
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downX = event.getX();
                    downY = event.getY();
            }
            // Every event is consumed, so the view's own click handling never runs and taps go
            // through performClick instead.
            return true;
        }

        /**
         * A tap means the finger stayed within 5 px of the down point on both axes; moving 4 px
         * right and 6 px down already counts as a drag.
         */
        public final boolean isTapGesture(MotionEvent event) {
            return Math.abs(downRawX - event.getRawX()) <= 5 && Math.abs(downRawY - event.getRawY()) <= 5;
        }
    }
}
