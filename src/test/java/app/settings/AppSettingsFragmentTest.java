/*
 * Tests AppSettingsFragment, hosted by UnattachedMain, with an AdjustImageView in a frame as the
 * main background. Density, font scale and night mode restart the activity, recorded in main.calls
 * as finish, the current intent and a zero transition. Other keys apply at once to the background
 * view, the notice card or the traffic fragment's alpha. Theme backgrounds come from the external
 * "Sink" folder. A picked image is stored as its URI in the provider column and in shared
 * preferences, with a persisted permission. Glide requests are read back through the background
 * view's target.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.valderex.ts.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.PrefsCache;
import xrg.widget.AdjustImageView;

/** The appearance page (pref_setting_ui). */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsFragmentTest {
    private UnattachedMain main;
    private AppSettingsFragment page;
    private AdjustImageView background;

    @Before
    public void setUp() {
        // PrefsCache.instances is static, so it is cleared to keep cached values from one test out
        // of the next.
        PrefsCache.instances.clear();
        main = new UnattachedMain(UnattachedMain.host());
        page = main.show(new AppSettingsFragment());
        // MainActivity's background image, in its frame
        background = new AdjustImageView(main.host, null);
        FrameLayout frame = new FrameLayout(main.host);
        // The frame gives the view FrameLayout.LayoutParams, whose gravity the gravity key sets.
        frame.addView(background, new FrameLayout.LayoutParams(10, 10));
        main.backgroundImage = background;
        // An intent with a known action, so restart entries in main.calls can be compared with
        // getIntent().
        main.setIntent(new Intent("restart"));
    }

    /**
     * Runs the preference's change listener without any UI; true means the change was accepted.
     */
    private boolean change(String key, Object value) {
        return page.findPreference(key).callChangeListener(value);
    }

    @Test
    public void aNightModePickedInTheListRestartsTheActivity() {
        page.activity = main;
        page.findPreference("app_night_mode").performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) page.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("finish", main.getIntent(), "overridePendingTransition 0 0"), main.calls);
        assertEquals("1", page.getPreferenceManager().getSharedPreferences().getString("app_night_mode", null));
    }

    @Test
    public void densityAndFontScaleRestartTooAndTheOtherKeysApplyInPlace() {
        page.activity = main;
        assertTrue(change("app_density_multiple", "1.2"));
        assertTrue(change("app_font_scale", "1.1"));
        assertEquals(Arrays.asList("finish", main.getIntent(), "overridePendingTransition 0 0",
                "finish", main.getIntent(), "overridePendingTransition 0 0"), main.calls);

        // Both alpha keys set the same image view, so after 100 the night change leaves 60.
        assertTrue(change("app_background_alpha", 100));
        assertEquals(100, background.getImageAlpha());
        assertTrue(change("app_background_night_alpha", 60));
        assertEquals(60, background.getImageAlpha());
        // The list value is parsed to an int and set as the view's frame gravity.
        assertTrue(change("app_background_gravity", "49"));
        assertEquals(49, ((FrameLayout.LayoutParams) background.getLayoutParams()).gravity);

        // no notice card in the layout: nothing to change
        assertTrue(change("app_notice_state", true));
        View card = new View(main.host);
        card.setId(R.id.mcv_notice);
        ((ViewGroup) main.host.findViewById(android.R.id.content)).addView(card);
        // The card is found by id under the content view: true hides it, false shows it.
        assertTrue(change("app_notice_state", true));
        assertEquals(View.GONE, card.getVisibility());
        assertTrue(change("app_notice_state", false));
        assertEquals(View.VISIBLE, card.getVisibility());

        // With no uiFragment the change is still accepted; once the traffic fragment is set, its
        // scrollAlpha follows.
        assertTrue(change("app_view_alpha", 90));
        TrafficFragment traffic = new TrafficFragment();
        main.uiFragment = traffic;
        assertTrue(change("app_view_alpha", 80));
        assertEquals(80, traffic.scrollAlpha);
    }

    @Test
    public void theThemeBackgroundIsTheFirstVisibleFileOfTheHiddenSinkFolder() throws Exception {
        page.activity = main;
        File sink = main.host.getExternalFilesDir("Sink");
        assertNull(AppUtils.findThemeBackground(main.host));
        // getExternalFilesDir creates the folder; turning the state off leaves no .nomedia there
        // and turning it on creates one.
        assertTrue(change("app_theme_background_state", false));
        assertFalse(new File(sink, ".nomedia").exists());
        assertTrue(change("app_theme_background_state", true));
        assertTrue(new File(sink, ".nomedia").exists());
        assertNull(AppUtils.findThemeBackground(main.host));
        new File(sink, "b.png").createNewFile();
        new File(sink, "a.png").createNewFile();
        new File(sink, "0").mkdir();
        // Files whose names start with a dot do not count, and the folder "0" is skipped, so the
        // first file by name, a.png, wins over b.png.
        assertEquals(new File(sink, "a.png"), AppUtils.findThemeBackground(main.host));
    }

    @Test
    public void aPickedBackgroundIsStoredAndResetClearsIt() {
        // the page's view is made again when it comes back from the back stack
        main.host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        main.host.getSupportFragmentManager().executePendingTransactions();
        main.host.getSupportFragmentManager().popBackStackImmediate();
        Preference preference = page.findPreference("app_background");
        // The click listener must still work after the page's view was re-created by the
        // back-stack round trip above.
        preference.performClick();
        AlertDialog dialog = page.colorDialog;
        // The positive button opens the document picker limited to images.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = Shadows.shadowOf(main.host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals(Arrays.asList("image/*"), Arrays.asList(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        Uri uri = Uri.parse("content://com.google.android.apps.photos.content/0/bg.png");
        // The result returns to the host activity; the page must save the URI in both stores, show
        // its last segment as the summary and keep a persisted permission for it.
        Shadows.shadowOf(main.host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        assertEquals(uri.toString(), UnattachedMain.column("app_background"));
        assertEquals(uri.toString(), page.getPreferenceManager().getSharedPreferences().getString("app_background", null));
        assertEquals("bg.png", preference.getSummary());
        assertEquals(uri, main.host.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        preference.performClick();
        page.activity = main;
        // The neutral button resets: both stores hold "", the summary clears, the alpha goes back
        // to the stored default and the image is removed.
        page.colorDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", UnattachedMain.column("app_background"));
        assertEquals("", page.getPreferenceManager().getSharedPreferences().getString("app_background", null));
        assertNull(preference.getSummary());
        assertEquals(154, background.getImageAlpha());
        assertNull(background.getDrawable());
    }

    @Test
    public void blurReloadsTheThemeBackgroundOrTheChosenOne() throws Exception {
        page.activity = main;
        File theme = new File(main.host.getExternalFilesDir("Sink"), "a.png");
        theme.createNewFile();
        background.setImageAlpha(1);
        // Changing blur reloads with Glide; with no chosen URI the model is the theme file, with
        // backgroundUri set it is that URI.
        assertTrue(change("app_background_blur", 5));
        assertTrue(request().contains("[model=" + theme + ","));
        // the stored alpha (pref_setting_ui's default) is put back
        assertEquals(154, background.getImageAlpha());
        page.backgroundUri = "content://com.google.android.apps.photos.content/0/bg.png";
        assertTrue(change("app_background_blur", 0));
        assertTrue(request().contains("[model=" + page.backgroundUri + ","));
    }

    private String request() {
        // A new target on the same view finds the request Glide stored on it; its string shows the
        // model.
        return String.valueOf(new com.bumptech.glide.request.target.DrawableImageViewTarget(background).getRequest());
    }
}
