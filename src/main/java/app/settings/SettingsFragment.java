/*
 * Builds the about page from R.xml.pref_about in the "settings" preferences file and wires four
 * preferences in onViewCreated. Each click opens a dialog and stores it in dialog, replacing the
 * earlier reference, and onDestroyView dismisses the one held. The cache file handles and the
 * names array are made once per view and shared by the view-data and clear-data dialogs, whose
 * listeners get the files in the same order.
 */
package app.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import app.base.BasePreferenceFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The about page (SettingsFragment2's first tab): update check, statement, community links, the
 * switch that shows the settings menu, and viewing or clearing the stored data. Both data lists
 * use the positions of ShareOptionListener and ClearCacheListener: 0 and 1 the cookie and token
 * the provider keeps, 2 to 6 the files the app writes to its external cache. The page needs only
 * an AppCompatActivity (showAboutDialog's host); the community links take the MainActivity it is
 * shown in.
 */
public class SettingsFragment extends BasePreferenceFragment<AppCompatActivity> {
    /** The dialog shown last by this page or its listeners; it is dismissed with the view. */
    public AlertDialog dialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before setPreferencesFromResource, so the page's switches read and write the
        // "settings" file and not the default one.
        getPreferenceManager().setSharedPreferencesName("settings");
        setPreferencesFromResource(R.xml.pref_about, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only File handles are made here; nothing is read or created until a dialog needs it.
        File cache = activity.getExternalCacheDir();
        final File packageFile = new File(cache, "package.json");
        final File errorFile = new File(cache, "error.txt");
        final File flowFile = new File(cache, "flow.json");
        final File requestFile = new File(cache, "request.json");
        final File crashFile = new File(cache, "crashLog.trace");
        // Seven labels: the two provider values, then one per file in the order of the files array
        // below, so names[i + 2] labels files[i]; e.g. index 4 is flow.json.
        final String[] names = {"Cookie", "Token", "套餐信息 package.json", "错误信息 error.txt",
                "流量信息 flow.json", "请求结果 request.json", "崩溃日志 crashLog.trace"};

        findPreference("app_statement").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // showAboutDialog returns the shown dialog, so it can be kept for dismissal with
                // the view.
                dialog = AppUtils.showAboutDialog(activity, getString(R.string.app_statement));
                return true;
            }
        });
        // The links need the host to be a MainActivity, because the click casts activity to it.
        findPreference("community").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // OpenLinkListener holds the four links in this order.
                dialog = new MaterialAlertDialogBuilder(activity)
                        .setTitle(preference.getTitle())
                        .setItems(new CharSequence[]{"交流渠道 1", "交流渠道 2", "交流渠道 3", "交流渠道 4"}, new OpenLinkListener((MainActivity) activity))
                        .show();
                return true;
            }
        });
        findPreference("view_data").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String cookie;
                String token;
                // Read fresh on each click, so the list reflects a login or logout since the page
                // opened; the values are passed on as stored, without decryption.
                try (Cursor cursor = contentResolver.query(MyContentProvider.CONTENT_URI, new String[]{"cookie", "token"}, null, null, null)) {
                    cursor.moveToFirst();
                    cookie = cursor.getString(cursor.getColumnIndexOrThrow("cookie"));
                    token = cursor.getString(cursor.getColumnIndexOrThrow("token"));
                }
                File[] files = {packageFile, errorFile, flowFile, requestFile, crashFile};
                // ShareOptionListener only toasts for an entry marked 未找到.
                ArrayList<String> items = new ArrayList<>();
                // An empty value counts as absent; e.g. after LogoutTask blanks the row, the first
                // entry reads Cookie（未找到）.
                items.add(cookie.isEmpty() ? names[0] + "（未找到）" : names[0]);
                items.add(token.isEmpty() ? names[1] + "（未找到）" : names[1]);
                for (int i = 0; i < files.length; i++) {
                    // Existence is checked when the list is built, so a file written while the
                    // dialog is open still shows as missing until the list is opened again.
                    items.add(files[i].exists() ? names[i + 2] : names[i + 2] + "（未找到）");
                }
                // The listener gets the same items list the dialog shows, so it can tell a missing
                // entry by its label.
                dialog = new MaterialAlertDialogBuilder(activity)
                        .setTitle(preference.getTitle())
                        .setItems(items.toArray(new CharSequence[0]), new ShareOptionListener(SettingsFragment.this, items,
                                packageFile, errorFile, flowFile, requestFile, crashFile, cookie, token))
                        .show();
                return true;
            }
        });
        findPreference("clear_data").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The same set goes to SelectionListener and ClearCacheListener, so both work on
                // one selection, and a new set per click means no ticks carry over from an earlier
                // dialog.
                Set<Integer> selection = new HashSet<>();
                // null as the checked items means every box starts unticked.
                dialog = new MaterialAlertDialogBuilder(activity)
                        .setTitle(preference.getTitle())
                        .setMultiChoiceItems(names, null, new SelectionListener(SettingsFragment.this, selection))
                        .setPositiveButton(android.R.string.ok, new ClearCacheListener(SettingsFragment.this, selection,
                                packageFile, errorFile, flowFile, requestFile, crashFile))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps a shown dialog from outliving the view it was opened from.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
