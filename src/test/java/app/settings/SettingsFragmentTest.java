/*
 * Exercises the about and help pages through UnattachedMain: each test shows a page in the host
 * activity, clicks a preference, waits for the dialog the page keeps in its dialog field, and
 * checks what reached the preferences, the provider row, the cache directory, the clipboard, the
 * toasts or the recorded intents. setUp clears the cached PrefsCache instances and FileProvider's
 * root cache, so no test sees state left by an earlier one. The helpers dialog, pick and items
 * drive the page's list dialogs, and about() seeds a token and two of the five cache files before
 * showing the page.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.tabs.TabLayout;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.prefs.PrefsCache;

/** The about and help pages (SettingsFragment2, SettingsFragment with pref_about, HelpPreferencesFragment). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * A new UnattachedMain for every test, so its calls list starts empty and a test's assertions
     * on it see only that test's calls.
     */
    private UnattachedMain main;

    @Before
    public void setUp() throws Exception {
        // Without this a cached instance would keep an earlier test's values, for example
        // app_advanced_setting_state already true when the first test expects its switch click to
        // turn it on.
        PrefsCache.instances.clear();
        // FileProvider keeps the roots it read first, which are an earlier test's directories
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it must be made accessible before get(null) can
        // read the static map and clear it.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        main = new UnattachedMain(UnattachedMain.host());
    }

    /**
     * Idles the main looper before checking, so work queued by the click that opened the dialog
     * has run; the assertion fails the test unless the page's current dialog is showing.
     */
    private static AlertDialog dialog(SettingsFragment page) {
        ShadowLooper.idleMainLooper();
        assertTrue(page.dialog.isShowing());
        return page.dialog;
    }

    private static void pick(AlertDialog dialog, int position) {
        // The position is passed both as the row position and as its id; idling afterwards lets a
        // dialog or toast raised by the pick appear before the next assertion.
        dialog.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        // Each adapter item is turned into its string in list order, so the whole menu can be
        // compared as one list of labels.
        for (int i = 0; i < list.getCount(); i++) items.add(String.valueOf(list.getItemAtPosition(i)));
        return items;
    }

    @Test
    public void aboutAndHelpTabsOpenAndCloseThroughMainActivity() {
        // show adds the page and idles the looper, so the tab layout and the first child page
        // exist as soon as it returns.
        SettingsFragment2 pages = main.show(new SettingsFragment2());
        TabLayout tabs = pages.requireView().findViewById(R.id.tablayout);
        assertEquals("关于", tabs.getTabAt(0).getText());
        assertEquals("帮助", tabs.getTabAt(1).getText());
        // The pager's child pages are looked up by tag, "f0" for the first tab and "f1" for the
        // second.
        SettingsFragment about = (SettingsFragment) pages.getChildFragmentManager().findFragmentByTag("f0");
        about.findPreference("app_statement").performClick();
        AlertDialog statement = dialog(about);
        assertEquals(main.host.getString(R.string.app_statement),
                ((TextView) statement.findViewById(android.R.id.message)).getText().toString());
        statement.dismiss();
        ((SwitchPreferenceCompat) about.findPreference("app_advanced_setting_state")).performClick();
        // The switch click above flips the stored false to true, read back here from the default
        // PrefsCache.
        assertTrue(PrefsCache.getDefault().prefs.getBoolean("app_advanced_setting_state", false));

        tabs.getTabAt(1).select();
        // Selecting the tab starts a scroll; letting a second of looper time pass finishes it, so
        // the help page has been created before it is looked up.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        HelpPreferencesFragment help = (HelpPreferencesFragment) pages.getChildFragmentManager().findFragmentByTag("f1");
        assertEquals("使用", help.getPreferenceScreen().getPreference(0).getTitle());

        // The up item returns true and, in order, records the navigation icon update, a
        // replaceFragment call naming SettingsFragment2, and the bottom navigation update.
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertEquals(Arrays.asList("updateNavigationIcon true", "replaceFragment SettingsFragment2 true",
                "updateBottomNavVisibility false"), main.calls);
    }

    /** The about page alone, with the token stored and two of the five files written. */
    private SettingsFragment about() throws Exception {
        // Storing a token in the provider's row makes the view list show "Token" without the
        // not-found mark and gives clear a value to blank.
        ContentValues values = new ContentValues();
        values.put("token", "tok");
        main.host.getContentResolver().update(MyContentProvider.CONTENT_URI, values, null, null);
        File cache = main.host.getExternalCacheDir();
        // package.json gets content so its dialog has text to show; error.txt stays empty but
        // exists, which is enough to drop its not-found mark, while flow.json, request.json and
        // crashLog.trace are absent.
        Files.write(new File(cache, "package.json").toPath(), "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        new File(cache, "error.txt").createNewFile();
        return main.show(new SettingsFragment());
    }

    @Test
    public void viewListsWhatIsStoredAndShowsItForCopyOrShare() throws Exception {
        SettingsFragment page = about();
        page.findPreference("view_data").performClick();
        AlertDialog list = dialog(page);
        // Seven rows in fixed order, cookie, token and then the five cache files, each missing one
        // carrying the "（未找到）" suffix.
        assertEquals(Arrays.asList("Cookie（未找到）", "Token", "套餐信息 package.json", "错误信息 error.txt",
                "流量信息 flow.json（未找到）", "请求结果 request.json（未找到）", "崩溃日志 crashLog.trace（未找到）"), items(list));
        pick(list, 0);
        // Picking a missing item only toasts; the assertSame below shows no new dialog took the
        // list's place.
        assertEquals("未找到", ShadowToast.getTextOfLatestToast());
        assertSame(list, page.dialog);

        page.findPreference("view_data").performClick();
        pick(dialog(page), 1);
        AlertDialog token = dialog(page);
        assertEquals("tok", ((TextView) token.findViewById(android.R.id.message)).getText().toString());
        // The token dialog shows no positive (share) button, only the neutral copy button; file
        // dialogs show the share button.
        assertFalse(token.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        token.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = main.host.getSystemService(ClipboardManager.class);
        // The copy button puts the token on the primary clip and toasts a confirmation.
        assertEquals("tok", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        page.findPreference("view_data").performClick();
        pick(dialog(page), 2);
        AlertDialog file = dialog(page);
        assertEquals("{\"a\":1}", ((TextView) file.findViewById(android.R.id.message)).getText().toString());
        file.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Share starts a chooser whose wrapped ACTION_SEND intent carries a FileProvider URI under
        // the external_cache root; clearing sCache in setUp makes that root this test's cache
        // directory.
        Intent chooser = Shadows.shadowOf(main.host).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("content://com.valderex.ts.fileprovider/external_cache/package.json",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // the page's last dialog goes with its view
        page.findPreference("view_data").performClick();
        AlertDialog last = dialog(page);
        // Removing the page destroys its view, which must also dismiss the dialog the page still
        // holds.
        main.host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        assertFalse(last.isShowing());
    }

    @Test
    public void clearBlanksTheTickedValuesAndDeletesTheTickedFiles() throws Exception {
        SettingsFragment page = about();
        File cache = main.host.getExternalCacheDir();
        page.findPreference("clear_data").performClick();
        AlertDialog clear = dialog(page);
        // Rows 1, 2 and 3 are token, package.json and error.txt; picking row 3 twice ticks and
        // unticks it, so only the token and package.json are cleared.
        pick(clear, 1);
        pick(clear, 2);
        pick(clear, 3);
        pick(clear, 3);
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The token column is set to an empty string, not removed from the row.
        assertEquals("", UnattachedMain.column("token"));
        assertFalse(new File(cache, "package.json").exists());
        // error.txt was unticked, so it survives the clear.
        assertTrue(new File(cache, "error.txt").exists());
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCommunityLinkOpensOnlyWhenSomethingHandlesIt() {
        // The listener reads app_yy from main.preferences, so the default cache is set there
        // first.
        main.preferences = PrefsCache.getDefault();
        // The URL is stored URL-safe Base64 encoded, and the opened intent below carries the
        // decoded URL.
        main.preferences.prefs.edit().putString("app_yy",
                Base64.getUrlEncoder().encodeToString("https://example.org/yy".getBytes(StandardCharsets.UTF_8))).commit();
        // With no activity registered for an https VIEW intent, the listener starts nothing and
        // calls stays empty.
        new OpenLinkListener(main).onClick(null, 0);
        assertTrue(main.calls.isEmpty());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Registering an activity with a VIEW, DEFAULT, https filter lets the package manager
        // resolve the link, so the listener calls startActivity, which UnattachedMain records as
        // the Intent itself.
        Shadows.shadowOf(main.host.getPackageManager()).addActivityIfNotPresent(browser);
        Shadows.shadowOf(main.host.getPackageManager()).addIntentFilterForActivity(browser, filter);
        new OpenLinkListener(main).onClick(null, 0);
        Intent open = (Intent) main.calls.get(0);
        assertEquals("https://example.org/yy", open.getDataString());
        // The flags are compared for equality, so NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags());
    }
}
