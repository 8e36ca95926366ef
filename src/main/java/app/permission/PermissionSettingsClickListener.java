/*
 * Handles the dialog's settings button by opening the system screen where the entry chosen earlier
 * can be granted. The entry is read from utils.deniedUris at index utils.counter, which
 * PermissionItemClickListener sets on each row tap, so the last tapped row decides the entry.
 * Storage-folder entries and content URIs go through utils.uriLauncher and return early. All other
 * entries build a settings Intent, switch back to the app details action when nothing resolves it,
 * and go through utils.intentLauncher. The chosen entry is left in utils.pendingPermission for
 * later use.
 */
package app.permission;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.provider.DocumentsContractCompat;

import java.util.List;

import xrg.content.pm.PermissionUtils;

import static android.content.Intent.ACTION_VIEW;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
import static android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS;
import static android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION;
import static android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION;
import static android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES;
import static android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS;
import static android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
import static android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS;
import static android.provider.Settings.EXTRA_APP_PACKAGE;

public class PermissionSettingsClickListener implements DialogInterface.OnClickListener {

    public final PermissionUtils utils;

    public PermissionSettingsClickListener(PermissionUtils utils) {
        this.utils = utils;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set before branching so that every path, including the early uriLauncher returns, leaves
        // the flag raised.
        utils.dismissOnStop = true;

        String fullUri;
        // Starts as this app's details page. Later branches mostly swap only the action, so the
        // package data URI stays unless a branch clears it.
        Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri intentWithUri = Uri.fromParts("package", utils.packageName, null);
        intent.setData(intentWithUri);

        // Indexes the set's array form, so its iteration order must match the rows shown in the
        // dialog. For example, entries [A, B, C] with counter 1 pick B. A counter past the end
        // throws ArrayIndexOutOfBoundsException.
        utils.pendingPermission =
                utils.deniedUris.toArray(new String[0])[utils.counter];
        if (utils.pendingPermission
                .equals("android.permission.WRITE_ANDROID_DATA")) {
            // A fixed externalstorage document URI is handed to uriLauncher instead of a settings
            // page; the next branch does the same with its own URI.
            fullUri = "content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata";
            utils.uriLauncher.launch(Uri.parse(fullUri), null);
            return;
        } else if (utils.pendingPermission
                .equals("android.permission.WRITE_ANDROID_OBB")) {
            fullUri = "content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fobb";
            utils.uriLauncher.launch(Uri.parse(fullUri), null);
            return;
        } else if (utils.pendingPermission.startsWith("content")) {
            Uri uri = Uri.parse(utils.pendingPermission);
            Uri documentUri;
            if (DocumentsContractCompat.isTreeUri(uri)) {
                // Rebuild the URI under a "document" path, dropping its first segment
                List<String> pathSegments = uri.getPathSegments();
                Uri.Builder builder = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
                        .appendPath("document");
                int size = pathSegments.size();
                for (int i = 1; i < size; i++) {
                    builder.appendPath(pathSegments.get(i));
                }
                documentUri = builder.build();
            } else {
                // A content URI that is not a tree URI is passed to the launcher as null.
                documentUri = null;
            }
            utils.uriLauncher.launch(documentUri, null);
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && utils.pendingPermission
                .equals(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            intent.setAction(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && utils.pendingPermission
                .equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            intent.setAction(ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && utils.pendingPermission
                .equals("android.permission.NOTIFICATION_SERVICE")) {
            // The notification screen is keyed by the EXTRA_APP_PACKAGE extra, so the package data
            // URI is cleared.
            intent.setAction(ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(EXTRA_APP_PACKAGE, utils.packageName)
                    .setData(null);
        } else if (utils.pendingPermission
                .equals(Manifest.permission.PACKAGE_USAGE_STATS)) {
            intent.setAction(ACTION_USAGE_ACCESS_SETTINGS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the remaining special permissions each map to their own settings action.
            // An unmatched entry keeps the app details action.
            if (utils.pendingPermission
                    .equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                intent.setAction(ACTION_MANAGE_OVERLAY_PERMISSION);
            } else if (utils.pendingPermission
                    .equals(Manifest.permission.WRITE_SETTINGS)) {
                intent.setAction(ACTION_MANAGE_WRITE_SETTINGS);
            } else if (utils.pendingPermission
                    .equals(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
                // On devices whose manufacturer matches this string, the intent is replaced by one
                // aimed at a fixed settings component that carries no package data.
                if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
                    intent = new Intent(ACTION_VIEW)
                            .setComponent(ComponentName.unflattenFromString(
                                    "com.android.settings/.Settings$HighPowerApplicationsActivity"
                            ));
                }
                // Applies to either intent. On the replaced one it overrides ACTION_VIEW while the
                // explicit component stays.
                intent.setAction(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            }
        }

        // If no activity handles the chosen action, the action switches back to app details,
        // keeping whatever data, extras and component the intent already holds.
        if (intent.resolveActivity(utils.activity.getPackageManager()) == null) {
            intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
        }

        utils.intentLauncher.launch(intent, null);
    }
}
