/*
 * Drives PermissionUtils under Robolectric on a plain AppCompatActivity. setUp builds a fresh
 * activity and binds a PermissionUtils to it and to an unattached MainActivity. request queues the
 * overlay and notification permissions and starts the activity, and answer waits for the system
 * request, fakes the grant state and delivers the result. Each test then reads the dialog of
 * denied items through labels, presses its buttons through press and hands the launched intent
 * back with receiveResult. A change in request handling, dialog order or settings intents
 * therefore shows up here.
 */
package xrg.content.pm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.device.StorageUtils;
import app.net.UriUtils;
import app.prefs.PrefsCache;

import com.valderex.ts.MainActivity;
import com.valderex.ts.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The permission gate as MainActivity sets it up, on a plain activity; the callback is a
 * MainActivity that is never attached (the signature check stops a real one).
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    /**
     * Going by these tests, OVERLAY counts as granted when overlays may be drawn and NOTIFY when
     * notifications are enabled, the two states that answer sets.
     */
    private static final String OVERLAY = "android.permission.SYSTEM_ALERT_WINDOW";
    private static final String NOTIFY = "android.permission.NOTIFICATION_SERVICE";

    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private PermissionUtils utils;
    private MainActivity main;
    /**
     * The request answer handled last; the next wait ends only on a different request object, so
     * no request is answered twice.
     */
    private ShadowActivity.PermissionsRequest lastRequest;

    @Before
    public void setUp() {
        // Cleared first, so that getDefault below builds a new cache rather than returning one a
        // previous test left in the static map.
        PrefsCache.instances.clear();
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompat widgets need an AppCompat theme, and it must be in place before create builds
        // the activity's views.
        controller.get().setTheme(R.style.Theme_Tools_DayNight);
        activity = controller.create().get();
        // Never attached to a context: it only carries the preferences that PermissionUtils
        // writes, and anything that needs its context throws, as the first test expects.
        main = new MainActivity();
        main.preferences = PrefsCache.getDefault();
        utils = new PermissionUtils(activity, main);
    }

    /** What onContentViewCreated asks for; the request waits for the activity to start. */
    private void request() {
        utils.addPath(OVERLAY);
        utils.addPath(NOTIFY);
        utils.requestPermissions();
        controller.start().resume().visible();
    }

    /** The next permission request (it is launched from a background wait), answered with the given state. */
    private void answer(boolean overlay, boolean notifications) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = null;
        // Polls up to 500 times at 10 ms each, about five seconds, and idles the main looper every
        // round so that posted work runs, until a request other than lastRequest appears.
        for (int i = 0; i < 500 && (request == null || request == lastRequest); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            request = Shadows.shadowOf(activity).getLastRequestedPermission();
        }
        // After a timeout this fails, even when no request was ever made, because null is the same
        // as null.
        assertNotSame("no new request", lastRequest, request);
        lastRequest = request;
        // The result below is all zeros, which is PERMISSION_GRANTED, yet denials still show, so
        // the outcome comes from these two settings and they must be set before the callback.
        ShadowSettings.setCanDrawOverlays(overlay);
        Shadows.shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(notifications);
        // as the system answers: the activity may ask again afterwards
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // Lets whatever the result handler posted, such as the dialog, run before the caller
        // checks it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the dialog's list entries in adapter order through toString, which is how the tests
     * compare names and their order; utils.dialog must exist.
     */
    private String[] labels() {
        ListAdapter items = utils.dialog.getListView().getAdapter();
        String[] labels = new String[items.getCount()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = items.getItem(i).toString();
        return labels;
    }

    /**
     * Registers an activity for exactly this intent so that the package manager can resolve it.
     * Without such an entry, the third test shows the gate falling back to the app details screen.
     */
    private void settingsScreen(Intent intent) {
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new android.content.pm.ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "Screen";
        Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, screen);
    }

    private Intent press(int button) {
        utils.dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        // When nothing was started, the call returns null and reading intent throws
        // NullPointerException.
        return Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void deniedOverlayOpensItsSettingsAndIsCheckedAgainOnReturn() throws Exception {
        request();
        answer(false, true);
        // Cloned and sorted so that only the set of names is asserted, not their order; sorted,
        // NOTIFICATION_SERVICE comes before SYSTEM_ALERT_WINDOW.
        String[] asked = lastRequest.requestedPermissions.clone();
        Arrays.sort(asked);
        assertArrayEquals(new String[] {NOTIFY, OVERLAY}, asked);
        assertTrue(utils.dialog.isShowing());
        // With only the overlay denied, the dialog lists a single entry under the app's own title.
        assertEquals("缺少权限", ((TextView) utils.dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertArrayEquals(new String[] {"悬浮窗"}, labels());

        // The data must match the intent the gate builds, package: followed by the app's package
        // name, or it would not resolve.
        settingsScreen(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.valderex.ts")));
        Intent settings = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.valderex.ts", settings.getDataString());

        // the settings screen covers the activity; back from it, everything is checked again
        controller.pause().stop();
        // The settings screen is answered with RESULT_CANCELED, and answer then waits for the
        // fresh request that the gate makes after resuming.
        Shadows.shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.start().resume();
        try {
            answer(true, true);
            fail("the start-up chores ran without a MainActivity context");
        } catch (NullPointerException e) {
            // all granted: the start-up chores begin with the first run, then need the (unattached) activity
        }
        // Before failing, the chores had stored a positive first-run time and 903000 as
        // app_version.
        assertTrue(main.preferences.prefs.getLong("app_first_run", -1) > 0);
        assertEquals(903000L, main.preferences.prefs.getLong("app_version", 0));
    }

    @Test
    public void aRetryableDenialAsksAgainAndExitFinishes() throws Exception {
        // With a rationale allowed for OVERLAY, a denial is retryable: no dialog appears and the
        // permissions are asked again under requestCode 1.
        Shadows.shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(OVERLAY, true);
        request();
        answer(false, true);
        assertNull(utils.dialog);
        assertEquals(1, utils.requestCode);
        // With the rationale switched off, the next denial is final and brings up the dialog.
        Shadows.shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(OVERLAY, false);
        answer(false, true); // asked again
        assertTrue(utils.dialog.isShowing());
        utils.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button exits by finishing the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePickedEntryOpensItsScreenOrElseTheAppDetails() throws Exception {
        request();
        answer(false, false);
        assertArrayEquals(new String[] {"通知", "悬浮窗"}, labels()); // the denied set's order
        // Picks position 1, the overlay entry; with no overlay screen registered, the positive
        // button falls back to the app details settings.
        utils.dialog.getListView().performItemClick(null, 1, 1);
        Intent details = press(DialogInterface.BUTTON_POSITIVE); // no overlay screen here
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.valderex.ts", details.getDataString());

        controller.pause().stop();
        Shadows.shadowOf(activity).receiveResult(details, Activity.RESULT_CANCELED, null);
        controller.start().resume();
        // Back from the details screen both are still denied, so a new request is made and the
        // dialog returns with its first entry, notifications, selected.
        answer(false, false);
        settingsScreen(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        Intent settings = press(DialogInterface.BUTTON_POSITIVE); // the first entry is preselected
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The notification settings intent names the app through EXTRA_APP_PACKAGE and carries no
        // data URI, unlike the overlay and details intents.
        assertEquals("com.valderex.ts", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertNull(settings.getData());
    }

    @Test
    public void aMissingFolderGrantIsPickedAndKept() throws Exception {
        // The primary volume and the registered documents provider are what the picker URI checked
        // below rests on: its document id primary%3AUnicom is the volume id, an encoded colon and
        // the folder name.
        Shadows.shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", activity.getExternalFilesDir(null), "", UserHandle.getUserHandleForUid(0), "mounted").setIsPrimary(true).build());
        ProviderInfo documents = new ProviderInfo(); // the system's storage documents provider
        documents.packageName = "com.android.externalstorage";
        documents.name = "ExternalStorageProvider";
        documents.authority = "com.android.externalstorage.documents";
        Shadows.shadowOf(activity.getPackageManager()).addOrUpdateProvider(documents);
        Shadows.shadowOf(activity.getPackageManager()).addIntentFilterForProvider(new ComponentName(documents.packageName,
                documents.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // as onContentViewCreated adds it (there only when the folder exists)
        Uri tree = UriUtils.getDocumentUri(activity, StorageUtils.getPublicStorageDir(activity, "Unicom"));
        // With overlay and notifications granted below, this folder is the only denied item left.
        assertTrue(utils.addUri(tree));
        request();
        answer(true, true);
        assertArrayEquals(new String[] {"读写 Unicom 目录"}, labels());

        Intent picker = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals("content://com.android.externalstorage.documents/document/primary%3AUnicom",
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());
        controller.pause().stop();
        // RESULT_OK with the tree as its data stands for the picker's answer; the gate is expected
        // to persist the grant and drop the URI from deniedUris.
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        controller.start().resume();
        // get(0) relies on this being the only persisted grant in the test's process.
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(utils.deniedUris.isEmpty());
    }
}
