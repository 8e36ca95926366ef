package app.settings;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valderex.ts.MainActivity;
import com.valderex.ts.R;

import app.net.HttpRequester;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import io.reactivex.schedulers.Schedulers;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import xrg.app.DownloadUtils;

public final class AppUtils {
    /** Where the update check asks for the newest release (the stand-in in stubs/ answers it). */
    public static final String UPDATE_URL = "https://update.valderex.invalid/ts/update.json";

    /**
     * The background image of the app's own theme: the first file in the "Sink" folder under the
     * app's external files (the folder app_theme_background_state hides from the gallery), or null
     * when it holds none.
     */
    public static File findThemeBackground(Context context) {
        File[] files = context.getExternalFilesDir("Sink").listFiles();
        if (files != null) {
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
        return new MaterialAlertDialogBuilder(host)
                .setTitle(R.string.app_name)
                .setMessage(statement)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks the update server for the newest release. One newer than this build opens
     * CheckUpdateDialog, unless the user chose not to be reminded of it (app_version) and the
     * check was not asked for (force). A forced check also tells when nothing is newer or the
     * server can't be reached. Downloading hands the APK to DownloadUtils, which opens the
     * installer when it is done.
     */
    public static io.reactivex.disposables.Disposable checkForUpdate(final MainActivity activity, final boolean force) {
        final AppGlobals.DeviceOptions options = new AppGlobals.DeviceOptions(activity);
        HttpUrl url = HttpUrl.get(UPDATE_URL).newBuilder()
                .addQueryParameter("package", options.packageName)
                .addQueryParameter("version", String.valueOf(options.versionCode))
                .addQueryParameter("sdk", String.valueOf(options.sdk))
                .build();
        Request request = new Request.Builder().url(url).build();
        return new HttpRequester(new OkHttpClient(), request).fetchOn(Schedulers.io(), new HttpRequester.ResponseHandler<JSONObject>() {
            @Override
            public JSONObject parse(Response response) throws IOException, JSONException {
                return new JSONObject(response.body().string());
            }

            @Override
            public void onSuccess(JSONObject release) {
                final long version = release.optLong("versionCode");
                final String name = release.optString("versionName");
                final String apkUrl = release.optString("url");
                if (version <= options.versionCode
                        || (!force && version <= activity.preferences.prefs.getLong("app_version", options.versionCode))) {
                    if (force) {
                        Toast.makeText(activity, R.string.update_latest, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                CheckUpdateDialog dialog = new CheckUpdateDialog(activity);
                ((TextView) dialog.contentView.findViewById(android.R.id.title)).setText(activity.getString(R.string.update_found, name));
                ((TextView) dialog.contentView.findViewById(android.R.id.message)).setText(release.optString("notes"));
                dialog.contentView.findViewById(android.R.id.button1).setOnClickListener(new CheckboxClickHandler(dialog, new CheckUpdateDialog.CheckedListener() {
                    @Override
                    public void onChecked(CheckUpdateDialog dialog, View view, boolean which) {
                        dialog.dismiss();
                        // MainActivity deletes this file on a later start (auto_delete_update_package).
                        DownloadManager.Request download = new DownloadManager.Request(Uri.parse(apkUrl))
                                .setTitle(activity.getString(R.string.app_name) + " " + name)
                                .setMimeType("application/vnd.android.package-archive")
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setDestinationInExternalFilesDir(activity, null, "1TS_" + name + ".apk");
                        new DownloadUtils(activity, download);
                    }
                }));
                // "Later" with the box ticked stores this version as the one not to remind of.
                dialog.contentView.findViewById(android.R.id.button2).setOnClickListener(new CheckboxClickListener(dialog,
                        new VersionDismissListener(options, activity.preferences, version)));
                activity.dialog = dialog;
                dialog.show();
            }

            @Override
            public void onError(Throwable error) {
                if (force) {
                    Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
