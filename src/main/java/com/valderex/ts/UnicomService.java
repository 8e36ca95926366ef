/*
 * Tracks mobile data usage for a carrier account on top of TrafficService. onSettingsLoaded reads
 * the cookie, the user and the sign-in flags from MyContentProvider. refreshIpInfo then either
 * starts login, which hands the requester to LoginCookieCallback, or runs queryPackageFlow.
 * queryPackageFlow queues the package report, whose parse callback fills the shared stats and
 * extraJson objects, and may queue a daily sign-in and a balance request on the same requestQueue.
 * Once the queue is drained it posts NotifyCallbacksTask, and formatTemplate turns stats into
 * display text by replacing bracketed tokens. Responses that report a dead session go through
 * checkCookieAndRelogin, which blanks the stored cookie and may log in again.
 */
package com.valderex.ts;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.SpannableStringBuilder;

import androidx.core.content.ContentResolverCompat;

import app.settings.TrafficService;
import app.settings.NotifyCallbacksTask;
import app.settings.LoginCookieCallback;
import app.settings.BalanceCallback2;
import app.settings.AppUtils;
import app.settings.SignInRequest;

import g.a.h.a.a;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.settings.AppGlobals;
import app.storage.compat.FileUtils2;
import app.net.HttpRequester;
import app.util.holder.ValueHolder;
import app.util2.DateValue;
import app.util2.CrashReportBuilder;
import app.util2.SizeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * stats, extraJson, requestQueue, scheduler, trafficView, disposables, dateFormat and the cache
 * flags are used unqualified but not declared here, so they are inherited through TrafficService.
 */
public class UnicomService extends TrafficService {
    /**
     * Written as the number 0 into stats total, remain and currentUse before the resource blocks
     * are merged on each successful query, so the [TY], [TS] and [TD] tokens always have a value
     * to format.
     */
    public static final int DEFAULT_VALUE = 0;
    /**
     * Set when the stored day_sign column equals 1. It gates the whole sign-in step at the end of
     * queryPackageFlow.
     */
    public boolean dailySignedIn;
    /**
     * Epoch milliseconds of the last sign-in result. It is loaded from storage only when
     * dailySignedIn is set. A value of 0 makes queryPackageFlow send a sign-in request.
     */
    public long dailySigninTime;
    /**
     * Decrypted session cookie, sent with the package, vice-card and balance requests and used for
     * sign-in. checkCookieAndRelogin blanks only the stored column, not this field.
     */
    public String cookie;
    /**
     * Built from the decrypted user value and sent as the user-agent header on every request this
     * class builds.
     */
    public String userAgent;

    @Override
    public void onSettingsLoaded() {
        // Only the first row is read, so the provider must hold at least one settings row.
        // Try-with-resources closes the cursor even if a column lookup throws.
        try (Cursor c = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"cookie", "user", "day_sign", "daily_signin_time"}, null, null, null, null)) {
            c.moveToFirst();
            final String cookie = c.getString(c.getColumnIndexOrThrow("cookie"));
            // The cookie and user columns are stored encrypted and pass through rsaDecrypt before
            // use. The decrypted user only feeds the user agent and is not kept.
            this.cookie = app.util.AppUtils.rsaDecrypt("YOUR_PRIVATE_KEY", cookie);
            final String user = c.getString(c.getColumnIndexOrThrow("user"));
            final String decrypted_user = app.util.AppUtils.rsaDecrypt("YOUR_PRIVATE_KEY", user);
            // Any value other than 1, including 0, leaves dailySignedIn false.
            final int sign = c.getInt(c.getColumnIndexOrThrow("day_sign"));
            dailySignedIn = (sign == 1);
            if (dailySignedIn) {
                // When the flag is off, daily_signin_time is not read and the field keeps whatever
                // it held before.
                dailySigninTime = c.getLong(c.getColumnIndexOrThrow("daily_signin_time"));
            }
            userAgent = AppUtils.buildUserAgent(decrypted_user);
        }
    }

    @Override
    public SpannableStringBuilder formatTemplate(String template) {
        // An empty summary sum shows a fixed Chinese notice instead of a formatted size. Every
        // size token goes through SizeFormatter.formatShort with 2 decimals, and missing size keys
        // default to "0". [MN] is inserted raw as a month count.
        final String sum = stats.optString("sum");
        template = template.replace("[ST]", stats.optString("startTime")).
                replace("[time]", stats.optString("time")).
                replace("[number]", stats.optString("number")).
                replace("[snumber]", stats.optString("snumber")).
                replace("[fnumber]", stats.optString("fnumber")).
                replace("[name]", stats.optString("name")).
                replace("[card]", stats.optString("card")).
                replace("[sum]", sum.isEmpty() ? "联通升级" : SizeFormatter.formatShort(sum, 2)).
                replace("[free]", SizeFormatter.formatShort(stats.optString("freeUse", "0"), 2)).
                replace("[TY]", SizeFormatter.formatShort(stats.optString("total", "0"), 2)).
                replace("[TS]", SizeFormatter.formatShort(stats.optString("remain", "0"), 2)).
                replace("[FU]", SizeFormatter.formatShort(stats.optString("currentFreeUse", "0"), 2)).
                replace("[TD]", SizeFormatter.formatShort(stats.optString("currentUse", "0"), 2)).
                replace("[MN]", stats.optString("monthNum", "0")).
                replace("[DDF]", SizeFormatter.formatShort(stats.optString("domesticDailyFlow", "0"), 2)).
                replace("[EF]", SizeFormatter.formatShort(stats.optString("exceedFlow", "0"), 2)).
                replace("[RAU]", SizeFormatter.formatShort(stats.optString("rzbAllUse", "0"), 2));
        // The ml keys are the per-fee-policy rows written in parse, including "00000" for rows
        // without an id. Example: key 12345 fills [12345] with use and [12345U] with currentUse.
        // Replacing [12345] first cannot touch [12345U], because there the key is followed by U
        // rather than a closing bracket.
        final JSONObject ml = stats.optJSONObject("ml");
        if (ml != null && ml.length() > 0) {
            String def;
            // Each "ml" entry provides the placeholders [key] (use) and [keyU] (current use)
            for (Iterator<String> it = ml.keys(); it.hasNext(); ) {
                final String k = it.next();
                def = String.format(Locale.ENGLISH, "[%s]", k);
                // The indexOf check skips the formatting work for policies the template does not
                // mention.
                if (template.indexOf(def) != -1) {
                    template = template.replace(def, SizeFormatter.formatShort(ml.optJSONObject(k).optString("use", "0"), 2));
                }
                def = String.format(Locale.ENGLISH, "[%sU]", k);
                if (template.indexOf(def) != -1) {
                    template = template.replace(def, SizeFormatter.formatShort(ml.optJSONObject(k).optString("currentUse", "0"), 2));
                }
            }
        }
        // The text with all tokens replaced goes to the superclass, which builds the returned
        // SpannableStringBuilder.
        return super.formatTemplate(template);
    }

    /**
     * force selects mode 2 and otherwise mode 1 for AppUtils.login, and ctrl is passed through.
     * The login runs on scheduler, its result is handled on the main thread, and the subscription
     * is kept in disposables.
     */
    public final void login(final boolean force, final boolean ctrl) {
        disposables.add(AppUtils.login(service, force ? 2 : 1, ctrl).
                subscribeOn(scheduler).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<ValueHolder<HttpRequester>>() {
                    @Override
                    public void accept(ValueHolder<HttpRequester> holder) {
                        final HttpRequester requester = holder.value;
                        // A null requester means login failed. The message is shown, the service
                        // is shut down, and the return skips the cookie fetch.
                        if (requester == null) {
                            final String message = "无法登录\n请重启服务";
                            String text;
                            // When the floating trafficView exists it shows the message and the
                            // notification text is set to null; otherwise the notification carries
                            // the message. The handlers below use the same split.
                            if (trafficView == null) {
                                text = message;
                            } else {
                                trafficView.setText(message);
                                text = null;
                            }
                            setNotificationText(text);
                            shutdown(true);
                            return;
                        }
                        // The requester's response goes to LoginCookieCallback, and that fetch is
                        // tracked in disposables as well.
                        disposables.add(requester.fetchOn(scheduler, new LoginCookieCallback(UnicomService.this)));
                    }
                }
                ));
    }

    @Override
    public void refreshIpInfo() {
        // The superclass refresh runs first. Then a.M(cookie) chooses between a forced login
        // without ctrl and a direct package query with the current cookie.
        super.refreshIpInfo();
        if (a.M(cookie)) {
            login(true, false);
        } else {
            queryPackageFlow();
        }
    }

    public final void queryPackageFlow() {
        // This builder is reused further down for the balance request, so every header set here is
        // also sent there.
        final Request.Builder builder = new Request.Builder();
        builder.url("https://m.client.10010.com/servicequerybusiness/operationservice/queryOcsPackageFlowLeftContentRevisedInJune");
        builder.header("referer", "https://img.client.10010.com/");
        builder.header("origin", "https://img.client.10010.com");
        builder.header("accept", "application/json, text/plain, */*");
        builder.header("x-requested-with", "com.sinovatech.unicom.ui");
        builder.header("accept-language", "zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7");
        builder.header("sec-fetch-site", "same-site");
        builder.header("sec-fetch-mode", "cors");
        builder.header("sec-fetch-dest", "empty");
        builder.header("pragma", "no-cache");
        builder.header("user-agent", userAgent);
        // addHeader appends instead of replacing, so the session cookie and the devicedId cookie
        // go out as two separate cookie header values.
        builder.addHeader("cookie", cookie);
        builder.addHeader("cookie", "devicedId=" + AppGlobals.deviceHash);
        // FORCE_NETWORK bypasses any HTTP cache, so each refresh gets live figures.
        builder.cacheControl(CacheControl.FORCE_NETWORK);
        // Every form field is sent blank except language.
        final FormBody.Builder body = new FormBody.Builder();
        body.add("externalSources", "");
        body.add("contactCode", "");
        body.add("serviceType", "");
        body.add("saleChannel", "");
        body.add("channelCode", "");
        body.add("duanlianjieabc", "");
        body.add("ticket", "");
        body.add("ticketPhone", "");
        body.add("ticketChannel", "");
        body.add("userNumber", "");
        body.add("language", "chinese");
        builder.method("POST", body.build());

        // The parse, onSuccess and onError callbacks all run against the shared stats and
        // extraJson, and the pending fetch is added to requestQueue so the clearAsync step at the
        // end can wait on it.
        requestQueue.add(new HttpRequester(httpClientBuilder.build(), builder.build()).fetchOn(scheduler, new HttpRequester.ResponseHandler() {
            @Override
            public void onSuccess(Object o) {
                // The result is cast to String. Null shows a fixed notice, an empty string counts
                // as success and refreshes the window, the notification and the alerts, and any
                // other text is an error message shown to the user.
                final String result = (String) o;
                String text;
                if (result == null) {
                    // clickLocked is set on every path except the empty-string success path.
                    clickLocked = true;
                    final String message = "回调信息为null\n一个可能性很小的bug。";
                    if (trafficView == null) {
                        text = message;
                    } else {
                        trafficView.setText(message);
                        text = null;
                    }
                    setNotificationText(text);
                } else if (result.isEmpty()) {
                    // The three refreshes read the stats that parse has just filled.
                    refreshWindowText();
                    refreshNotification();
                    checkAlerts();
                } else {
                    clickLocked = true;
                    if (trafficView == null) {
                        text = result;
                    } else {
                        trafficView.setText(result);
                        text = null;
                    }
                    setNotificationText(text);
                }
            }

            @Override
            public void onError(Throwable t) {
                // text starts as null, so when trafficView shows the message the notification is
                // cleared.
                String text = null;
                clickLocked = true;
                // Timeout, unknown host and SSL handshake failures each map to a fixed Chinese
                // message. Anything else shows a generic unknown-error text.
                if (t instanceof SocketTimeoutException) {
                    final String message = "请求超时";
                    if (trafficView == null) {
                        text = message;
                    } else {
                        trafficView.setText(message);
                    }
                    setNotificationText(text);
                } else if (t instanceof UnknownHostException) {
                    final String message = "网络异常";
                    if (trafficView == null) {
                        text = message;
                    } else {
                        trafficView.setText(message);
                    }
                    setNotificationText(text);
                } else if (t instanceof SSLHandshakeException) {
                    final String message = "握手失败";
                    if (trafficView == null) {
                        text = message;
                    } else {
                        trafficView.setText(message);
                    }
                    setNotificationText(text);
                } else {
                    if (trafficView == null) {
                        text = "未知错误";
                    } else {
                        trafficView.setText("未知错误");
                    }
                    setNotificationText(text);
                    // Only unrecognised errors are written as a crash report, to error.txt in the
                    // external cache directory, and only when cacheError is on.
                    if (cacheError) {
                        FileUtils2.writeString(new File(getExternalCacheDir(), "error.txt"), CrashReportBuilder.buildCrashReport(service, t).toString());
                    }
                }
            }

            @Override
            public String parse(Response result) throws IOException, JSONException {
                String message;
                // With no dateFormat the response is not read and null is returned, which
                // onSuccess shows as the null-result notice.
                if (dateFormat == null) {
                    message = null;
                } else {
                    // This default survives when status 0 arrives without summary and sumPercent
                    // and without a desc.
                    message = "未返回信息";
                    final int code = result.code();
                    // The body string is read once here and reused for the cache file, the parsing
                    // and the failure text.
                    final String body = result.body().string();
                    // When cacheRequest is on, request.json gets the time, the status code and the
                    // raw body, whatever the status code is.
                    if (cacheRequest) {
                        FileUtils2.writeString(new File(getExternalCacheDir(), "request.json"),
                                String.format(Locale.ENGLISH, "时间: %s\n状态码: %d\n%s", dateFormat.format(System.currentTimeMillis()), code, body));
                    }
                    // The report is processed only on HTTP 200 when a.K returns a JSONObject;
                    // every other case falls through to the failure text built below.
                    if (code == HttpURLConnection.HTTP_OK) {
                        final JSONObject rq = a.K(body);
                        if (rq != null) {
                            if (cachePackage) {
                                FileUtils2.writeString(new File(getExternalCacheDir(), "package.json"), rq.toString(2));
                            }
                            // Status 0 carries the report, 1 means the cookie has expired, and
                            // 9998 means the query is temporarily unavailable. Any other code
                            // shows desc with full-width commas turned into line breaks.
                            final int status = rq.optInt("code");
                            if (status == 0) {
                                if (rq.has("summary") && rq.has("sumPercent")) {
                                    final DateValue dv = new DateValue(Calendar.getInstance(Locale.CHINA));
                                    // startTime is set only on the first successful query, while
                                    // time is overwritten on every one.
                                    if (!stats.has("startTime")) {
                                        stats.put("startTime", dv.formatTime());
                                    }
                                    stats.put("time", dv.formatTime());

                                    String name = rq.optString("packageName");
                                    extraJson.put("packageName", name);
                                    stats.put("name", name);

                                    // Cuts the name after 卡 and then before 套. Example: "XX卡59元"
                                    // becomes "XX卡", and "ABC套餐" becomes "ABC".
                                    final int index = name.indexOf("卡");
                                    if (index != -1) {
                                        name = name.substring(0, index + 1);
                                    }

                                    final int place = name.indexOf("套");
                                    if (place != -1) {
                                        name = name.substring(0, name.indexOf("套"));
                                    }
                                    stats.put("card", name);
                                    JSONObject s = rq.optJSONObject("summary");
                                    stats.put("sum", s.optString("sum"));
                                    extraJson.put("sum", s.optString("sum"));
                                    String main = s.optString("freeFlow");
                                    // freeFlow has to be a decimal string here. Zero marks
                                    // freeEmpty and leaves freeUse alone. Otherwise freeUse is
                                    // updated and the first value ever seen is kept as oldFreeUse,
                                    // which feeds a.q0 together with the current value.
                                    if (new BigDecimal(main).compareTo(BigDecimal.ZERO) == 0) {
                                        stats.put("freeEmpty", true);
                                    } else {
                                        stats.put("freeUse", main);
                                        extraJson.put("freeFlow", SizeFormatter.formatShort(main, 2));
                                        if (!stats.has("oldFreeUse")) {
                                            stats.put("oldFreeUse", main);
                                        }
                                        stats.put("currentFreeUse", a.q0(main, stats.optString("oldFreeUse")));
                                    }
                                    stats.put("domesticDailyFlow", s.optString("domesticDailyFlow"));
                                    stats.put("monthNum", s.optInt("monthNum"));

                                    // These keys are reset before the unshared, flow, rzb, tw and
                                    // vice-card blocks are merged into stats below.
                                    stats.put("total", DEFAULT_VALUE);
                                    stats.put("remain", DEFAULT_VALUE);
                                    stats.put("currentUse", DEFAULT_VALUE);

                                    JSONArray ds;
                                    JSONObject result_;
                                    // Only the first element of each resource array is examined,
                                    // and it must carry the expected type. The unshared block is
                                    // merged under "unshared", and its extraJson entry is written
                                    // only when the details array is non-empty.
                                    if (rq.has("unshared")) {
                                        result_ = rq.optJSONArray("unshared").optJSONObject(0);
                                        if (result_ != null && result_.optString("type").equals("unsharedFlowList")) {
                                            ds = result_.optJSONArray("details");
                                            AppUtils.mergeUsage("unshared", ds, stats, true, dv);
                                            if (result_.has("userResource") && ds.length() > 0) {
                                                s = a.g0(extraJson, "unshared");
                                                s.put("use", SizeFormatter.formatLong(result_.optString("userResource"), 2));
                                                s.put("details", result_.optJSONArray("details"));
                                            }
                                        }
                                    }

                                    if (rq.has("resources")) {
                                        result_ = rq.optJSONArray("resources").optJSONObject(0);
                                        // The main flow block is merged under "ty", the same key
                                        // the vice-card resources are merged into further down.
                                        if (result_ != null && result_.optString("type").equals("flow")) {
                                            ds = result_.optJSONArray("details");
                                            AppUtils.mergeUsage("ty", ds, stats, true, dv);
                                            if (result_.has("userResource")) {
                                                s = a.g0(extraJson, "ty");
                                                s.put("use", SizeFormatter.formatLong(result_.optString("userResource"), 2));
                                                s.put("details", ds);
                                            }
                                        }
                                    }

                                    if (rq.has("MlResources")) {
                                        result_ = rq.optJSONArray("MlResources").optJSONObject(0);
                                        if (result_ != null && result_.optString("type").equals("MlFlowdetailsList")) {
                                            final JSONArray details = result_.optJSONArray("details");
                                            final JSONObject station = stats;
                                            String t;
                                            // oldUse is written only once per policy row, so the
                                            // baseline stays for as long as this stats object
                                            // keeps the ml entry. Rows without a feePolicyId share
                                            // the "00000" row, and the last such row wins.
                                            if (details != null) {
                                                s = a.g0(station, "ml");
                                                JSONObject item, row;
                                                // Per fee policy: keep the first seen use and the difference to it
                                                for (int i = 0; i < details.length(); ++i) {
                                                    item = details.optJSONObject(i);
                                                    t = item.optString("feePolicyId");
                                                    row = a.g0(s, t.isEmpty() ? "00000" : t);
                                                    final String use = item.optString("use");
                                                    if (!row.has("oldUse")) {
                                                        row.put("oldUse", use);
                                                    }
                                                    row.put("use", use);
                                                    row.put("currentUse", a.q0(use, row.optString("oldUse")));
                                                }
                                            }

                                            if (result_.has("userResource")) {
                                                s = a.g0(extraJson, "ml");
                                                s.put("use", SizeFormatter.formatLong(result_.optString("userResource"), 2));
                                                s.put("details", details);
                                            }
                                        }
                                    }

                                    // rzbAllUse is always stored, but RzbResources is merged only
                                    // when its value, passed through a.A, is above zero.
                                    final String rzbAllUse = rq.optString("rzbAllUse", "0");
                                    stats.put("rzbAllUse", rzbAllUse);
                                    if (rq.has("RzbResources") && a.A(rzbAllUse).compareTo(a.A(BigDecimal.ZERO)) > 0) {
                                        result_ = rq.optJSONArray("RzbResources").optJSONObject(0);
                                        if (result_ != null) {
                                            ds = result_.optJSONArray("details");
                                            AppUtils.mergeUsage("rzb", ds, stats, true, dv);
                                            if (result_.has("userResource")) {
                                                s = a.g0(extraJson, "rzb");
                                                s.put("use", SizeFormatter.formatLong(result_.optString("userResource"), 2));
                                                s.put("details", ds);
                                            }
                                        }
                                    }
                                    // dayDetails is attached only if stats already holds an rzb
                                    // object at this point.
                                    s = stats.optJSONObject("rzb");
                                    if (s != null) {
                                        s.put("dayDetails", rq.optJSONArray("dayDetails"));
                                    }

                                    // 流量超出
                                    final String exceedFlow = rq.optString("exceedFlow", "0");
                                    // TwResources is merged under "tw" only when exceedFlow is
                                    // above zero and the first element has type flow.
                                    stats.put("exceedFlow", exceedFlow);
                                    if (rq.has("TwResources") && a.A(exceedFlow).compareTo(a.A(BigDecimal.ZERO)) > 0) {
                                        result_ = rq.optJSONArray("TwResources").optJSONObject(0);
                                        if (result_ != null && result_.optString("type").equals("flow")) {
                                            ds = result_.optJSONArray("details");
                                            AppUtils.mergeUsage("tw", ds, stats, true, dv);
                                            if (result_.has("userResource")) {
                                                s = a.g0(extraJson, "tw");
                                                s.put("use", SizeFormatter.formatLong(result_.optString("userResource"), 2));
                                                s.put("details", ds);
                                            }
                                        }
                                    }

                                    // Each vice card is queried synchronously on this parse thread
                                    // with a separate client using 10-second connect, read and
                                    // write timeouts. This PUT sends only the cookie and the user
                                    // agent, not the browser-style headers. A code of 0 merges its
                                    // resources into "ty".
                                    if (rq.has("viceCardLits")) {
                                        final JSONArray vice = rq.optJSONArray("viceCardLits");
                                        // Query each vice card synchronously and merge its resources
                                        for (int i = 0; i < vice.length(); ++i) {
                                            final String t = vice.optJSONObject(i).optString("secretNumber");
                                            try {
                                                final FormBody.Builder form = new FormBody.Builder();
                                                form.add("serviceType", "null");
                                                form.add("saleChannel", "null");
                                                form.add("channelCode", "null");
                                                form.add("duanlianjieabc", "null");
                                                form.add("typeOfData", "flow");
                                                form.add("ViceCardmobile", t);

                                                final Request.Builder builder = new Request.Builder();
                                                builder.url("https://m.client.10010.com/servicequerybusiness/operationservice/queryViceCardAllowance.htm");
                                                builder.header("cookie", cookie);
                                                builder.method("PUT", form.build());

                                                final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                                                // The user agent is set on the request builder, even
                                                // though it sits among the client settings.
                                                builder.header("User-Agent", userAgent);
                                                final TimeUnit unit = TimeUnit.SECONDS;
                                                clientBuilder.connectTimeout(10L, unit);
                                                clientBuilder.readTimeout(10L, unit);
                                                clientBuilder.writeTimeout(10L, unit);

                                                s = a.K(new HttpRequester(clientBuilder.build(), builder.build()).executeSync().body().string());
                                                if (s != null && s.optInt("code") == 0) {
                                                    AppUtils.mergeUsage("ty", s.optJSONArray("resources"), stats, true, dv);
                                                }
                                            } catch (IOException e) {
                                                e.toString();
                                            }
                                        }
                                    }

                                    // The zero-freeFlow branch above skipped this calculation, so
                                    // when freeEmpty is present currentFreeUse is recomputed from
                                    // the stored freeUse and its baseline.
                                    if (stats.has("freeEmpty")) {
                                        stats.put("currentFreeUse", a.q0(stats.optString("freeUse"), stats.optString("oldFreeUse")));
                                    }
                                    // snumber counts successful reports, and fnumber is number
                                    // minus snumber. Example: number 10 with snumber 6 gives
                                    // snumber 7 and fnumber 3.
                                    stats.put("snumber", stats.optLong("snumber") + 1L);
                                    stats.put("fnumber", stats.optLong("number") - stats.optLong("snumber"));

                                    // extraJson receives the remaining traffic, the formatted
                                    // current use and the update time.
                                    extraJson.put("traffic", stats.optString("remain"));
                                    extraJson.put("loss", SizeFormatter.formatShort(stats.optString("currentUse"), 2));
                                    extraJson.put("time", dateFormat.format(System.currentTimeMillis()));
                                    // The empty string is the success value that onSuccess answers
                                    // with a refresh.
                                    message = "";
                                } else if (rq.has("desc")) {
                                    message = rq.optString("desc").replace("，", "\n");
                                }
                            } else if (status == 1) {
                                // checkCookieAndRelogin may add a retry note to this text before
                                // it is returned.
                                final StringBuilder sb = new StringBuilder("Cookie失效");
                                checkCookieAndRelogin(UnicomService.this, sb);
                                message = sb.toString();
                            } else if (status == 9998) {
                                message = "暂时无法查询";
                            } else if (rq.has("desc")) {
                                message = rq.optString("desc").replace("，", "\n");
                            }
                            return message;
                        }
                    }
                    // Reached on a non-200 status or when a.K returns null. Example: a body of
                    // "999999" gives "查询失败\n请先登录" and may add the retry note. A body with any
                    // other text adds nothing after the first line.
                    final StringBuilder sb = new StringBuilder("查询失败\n");
                    if (body == null) {
                        sb.append("null");
                    } else if (body.isEmpty()) {
                        sb.append("empty");
                    } else if (body.equals("999998")) {
                        sb.append("异地登录");
                        checkCookieAndRelogin(UnicomService.this, sb);
                    } else if (body.equals("999999")) {
                        sb.append("请先登录");
                        checkCookieAndRelogin(UnicomService.this, sb);
                    }
                    message = sb.toString();
                }
                return message;
            }
        }));
        if (dailySignedIn) {
            try {
                // With a stored time and a delta of 0, stats and extraJson are marked 已签到 without
                // a request. A negative delta changes nothing. A positive delta, or a time of 0,
                // sends a SignInRequest.
                final int delta = DateValue.now().compareDate(dailySigninTime);
                if (dailySigninTime != 0 && delta <= 0) {
                    if (delta == 0) {
                        stats.put("signin", "已签到");
                        extraJson.put("signin", "已签到");
                    }
                } else {
                    final SignInRequest signInRequest = new SignInRequest(false, cookie);
                    requestQueue.add(Observable.create(signInRequest).subscribeOn(scheduler).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean res) throws JSONException {
                            // The time is stored and written to the provider whatever res is, so
                            // the next delta check and the next onSettingsLoaded both use it.
                            dailySigninTime = System.currentTimeMillis();

                            final ContentValues values = new ContentValues(1);
                            values.put("daily_signin_time", dailySigninTime);
                            getContentResolver().update(MyContentProvider.CONTENT_URI, values, null, null);
                            final String text = res ? "已签到" : "未签到";
                            stats.put("signin", text);
                            extraJson.put("signin", text);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) throws JSONException {
                            // On error only the 未签到 label is set. dailySigninTime is left
                            // unchanged, so the next query sends the request again.
                            stats.put("signin", "未签到");
                            extraJson.put("signin", "未签到");
                        }
                    }));
                }
            } catch (JSONException e) {
            }
        }
        // The balance request runs only when it is enabled and accountBalanceLimit is below 2. Its
        // response goes to BalanceCallback2.
        if (accountBalanceEnabled && accountBalanceLimit < 2) {
            final FormBody.Builder balanceBody = new FormBody.Builder();
            balanceBody.add("externalSources", "");
            balanceBody.add("contactCode", "");
            balanceBody.add("serviceType", "");
            balanceBody.add("saleChannel", "");
            balanceBody.add("channelCode", "");
            balanceBody.add("duanlianjieabc", "");
            balanceBody.add("ticket", "");
            balanceBody.add("ticketPhone", "");
            balanceBody.add("ticketChannel", "");
            balanceBody.add("language", "chinese");
            balanceBody.add("channel", "client");
            // Reuses the headers of the package request with a new body and URL
            builder.method("POST", balanceBody.build());
            builder.url(HttpUrl.get("https://m.client.10010.com/servicequerybusiness/balancenew/accountBalancenew.htm"));

            requestQueue.add(new HttpRequester(httpClientBuilder.build(), builder.build()).fetchOn(scheduler, new BalanceCallback2(UnicomService.this)));
        }
        // Runs on scheduler when clearAsync emits. Without a dateFormat nothing is notified or
        // stamped, which matches parse skipping the response in that case.
        requestQueue.clearAsync().subscribeOn(scheduler).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean ignore) throws JSONException {
                if (dateFormat != null) {
                    mainHandler.post(new NotifyCallbacksTask(UnicomService.this));
                    stats.put("updateTime", dateFormat.format(System.currentTimeMillis()));
                    if (cacheFlow) {
                        // The stats monitor is held while stats is serialized to flow.json, so
                        // other code that locks stats cannot change it mid-dump.
                        synchronized (stats) {
                            FileUtils2.writeString(new File(getExternalCacheDir(), "flow.json"), stats.toString(4));
                        }
                    }
                }
            }
        });
    }

    // Clears the stored cookie and logs in again depending on the stored extra and token
    public static void checkCookieAndRelogin(final UnicomService unicom, final StringBuilder sb) {
        // The stored cookie is blanked before any relogin, so onSettingsLoaded will not load the
        // rejected value again.
        final ContentValues values = new ContentValues(1);
        values.put("cookie", "");
        unicom.getContentResolver().update(MyContentProvider.CONTENT_URI, values, null, null);

        final Cursor c = ContentResolverCompat.query(unicom.getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"extra", "token"}, null, null, null, null);
        c.moveToFirst();
        final String extra = c.getString(c.getColumnIndexOrThrow("extra"));
        final String token = c.getString(c.getColumnIndexOrThrow("token"));
        c.close();
        // A relogin with force and ctrl starts when a.I is false for either extra or token, and sb
        // then gets the retry note. Otherwise sb is left as it was.
        if (!a.I(extra) || !a.I(token)) {
            unicom.login(true, true);
            sb.append("\n正在重新请求");
        }
    }
}
