/*
 * Static helpers with no state of their own except AppGlobals.userAgent, which buildUserAgent
 * writes. login reads the provider row when subscribed and emits a ready HttpRequester, or a
 * holder of null; it sends nothing itself. mergeUsage updates stats in place and, with addUp,
 * keeps adding to its totals, so calling it for every section of one query on one stats object
 * sums them. findThemeBackground and showAboutDialog serve the settings screens.
 */
package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContentResolverCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import app.net.HttpRequester;
import app.util.holder.ValueHolder;
import app.util2.DateValue;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the Unicom account (the login request, the client's User-Agent and the merge of a
 * query's usage sections into the service's stats) and of the app (its theme background and the
 * statement dialog).
 */
public final class AppUtils {
    /**
     * Builds the login request from the stored account. Mode 1 logs in with the stored token
     * (onLine.htm), mode 2 with the phone number and the SMS code kept in "extra" (radomLogin.htm).
     * Unless force is set, a mode whose credential is not stored falls back to the other one. When
     * neither can be used, as when no account is stored, the holder carries null. user, token and
     * extra are stored RSA-encrypted.
     */
    public static Observable<ValueHolder<HttpRequester>> login(final Context ctx, final int mode, final boolean force) {
        // Nothing is read until subscription, so each subscriber gets the row as it stands at that
        // moment.
        return Observable.create(new g.a.d_2<ValueHolder<HttpRequester>>() {
            @Override
            public void subscribe(ObservableEmitter<ValueHolder<HttpRequester>> emitter) {
                final String user, token, extra, appId;
                // Only the first row is read, and the cursor is closed before any request is
                // built.
                try (Cursor c = ContentResolverCompat.query(ctx.getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"user", "token", "appid", "extra"}, null, null, null, null)) {
                    c.moveToFirst();
                    // user, token and extra are decrypted, while appid is read as stored.
                    user = app.util.AppUtils.rsaDecrypt("YOUR_PRIVATE_KEY", c.getString(c.getColumnIndexOrThrow("user")));
                    token = app.util.AppUtils.rsaDecrypt("YOUR_PRIVATE_KEY", c.getString(c.getColumnIndexOrThrow("token")));
                    extra = app.util.AppUtils.rsaDecrypt("YOUR_PRIVATE_KEY", c.getString(c.getColumnIndexOrThrow("extra")));
                    appId = c.getString(c.getColumnIndexOrThrow("appid"));
                }
                final FormBody.Builder form = new FormBody.Builder();
                final String path;
                // Worked cases: mode 1 with a token always uses it; mode 2 without force uses the
                // token only when no SMS code is stored; mode 2 with force never takes this
                // branch.
                if (!token.isEmpty() && (mode == 1 || !force && extra.isEmpty())) {
                    path = "onLine.htm";
                    form.add("token_online", token);
                } else if (!user.isEmpty() && !extra.isEmpty() && (mode == 2 || !force)) {
                    path = "radomLogin.htm";
                    form.add("mobile", user);
                    form.add("password", extra);
                } else {
                    // A holder of null, not an error, tells the subscriber that no login is
                    // possible, so the stream still completes normally.
                    emitter.onNext(new ValueHolder<HttpRequester>(null));
                    emitter.onComplete();
                    return;
                }
                // appId and deviceId are sent with both login modes.
                form.add("appId", appId);
                form.add("deviceId", AppGlobals.deviceHash);
                // buildUserAgent also overwrites AppGlobals.userAgent here, as a side effect of
                // building the login.
                final Request request = new Request.Builder()
                        .url("https://m.client.10010.com/mobileService/" + path)
                        .header("User-Agent", buildUserAgent(user))
                        .post(form.build())
                        .build();
                // Each login gets its own OkHttpClient.
                emitter.onNext(new ValueHolder<>(new HttpRequester(new OkHttpClient(), request)));
                emitter.onComplete();
            }
        });
    }

    /**
     * The User-Agent of the Unicom client on this device for the phone number user; it is also
     * kept in AppGlobals.userAgent for the other requests to the carrier.
     */
    public static String buildUserAgent(String user) {
        // The number sits inside the desmobile field, so an empty user gives desmobile:} with
        // nothing before the brace.
        AppGlobals.userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID
                + "; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36; unicom{version:android@9.0300,desmobile:"
                + user + "};devicetype{deviceBrand:" + Build.BRAND + ",deviceModel:" + Build.MODEL + "}";
        return AppGlobals.userAgent;
    }

    /**
     * Merges one usage section of the package query into stats: each item goes under
     * stats.key.feePolicyId ("00000" without an id) with its total, use and remain, the use first
     * seen (oldUse) and the use since then (currentUse). With addUp, the item's total, remain and
     * currentUse are added to stats.total, stats.remain and stats.currentUse. The daily-rental
     * section "rzb" takes a new baseline on the first query of a new day (dv is the query's date).
     */
    public static void mergeUsage(String key, JSONArray details, JSONObject stats, boolean addUp, DateValue dv) throws JSONException {
        // A missing section leaves stats untouched.
        if (details == null) return;
        final JSONObject group = g.a.h.a.a.g0(stats, key);
        for (int i = 0; i < details.length(); ++i) {
            final JSONObject item = details.optJSONObject(i);
            final String id = item.optString("feePolicyId");
            // Items without a feePolicyId share the row "00000", so a later one overwrites the
            // fields of an earlier one.
            final JSONObject row = g.a.h.a.a.g0(group, id.isEmpty() ? "00000" : id);
            final String use = item.optString("use", "0");
            // && binds before ||, so the day test applies only to "rzb"; other sections keep their
            // first baseline for good. Example: an rzb row stored yesterday, queried today with
            // use 300, gets oldUse 300 and today's day.
            if (!row.has("oldUse") || key.equals("rzb") && dv.compareDate(row.optLong("day")) > 0) {
                row.put("oldUse", use);
                // day holds dv's time in milliseconds, the value compareDate is given on the next
                // query.
                row.put("day", dv.calendar.getTimeInMillis());
            }
            // Absent fields default to "0", so the totals below never meet an absent field.
            row.put("total", item.optString("total", "0"));
            row.put("use", use);
            row.put("remain", item.optString("remain", "0"));
            row.put("currentUse", g.a.h.a.a.q0(use, row.optString("oldUse")));
            if (addUp) {
                // Totals are stored back as plain strings, the same form as the row fields.
                stats.put("total", g.a.h.a.a.A(stats.opt("total")).add(g.a.h.a.a.A(row.optString("total"))).toPlainString());
                stats.put("remain", g.a.h.a.a.A(stats.opt("remain")).add(g.a.h.a.a.A(row.optString("remain"))).toPlainString());
                stats.put("currentUse", g.a.h.a.a.A(stats.opt("currentUse")).add(g.a.h.a.a.A(row.optString("currentUse"))).toPlainString());
            }
        }
    }

    /**
     * The background image of the app's own theme: the first file in the "Sink" folder under the
     * app's external files (the folder app_theme_background_state hides from the gallery), or null
     * when it holds none.
     */
    public static File findThemeBackground(Context context) {
        // listFiles returns null when the folder can't be listed, which the check below covers.
        File[] files = context.getExternalFilesDir("Sink").listFiles();
        if (files != null) {
            // Sorting by path makes the choice stable when several files are present: the first by
            // name wins.
            Arrays.sort(files);
            for (File file : files) {
                // Skips the .nomedia marker.
                if (file.isFile() && !file.isHidden()) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Shows the statement under the app's name. The caller keeps the dialog to dismiss it with the
     * activity.
     */
    public static androidx.appcompat.app.AlertDialog showAboutDialog(AppCompatActivity host, String statement) {
        // A null listener on the positive button means a tap only closes the dialog.
        return new MaterialAlertDialogBuilder(host)
                .setTitle(R.string.app_name)
                .setMessage(statement)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
