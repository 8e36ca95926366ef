/*
 * Tests the theme colour bottom sheet of AppSettingsFragment. Clicking app_style ends in a
 * ClassCastException, so setUp expects that throw, takes the ThemeColorDialog left as the
 * preference's click listener, and builds the sheet's adapter itself from the color_primary and
 * color_accent arrays and the sheet's labels, marking the option whose index equals the current
 * themeMode. The RecyclerView is laid out at a fixed size so every row has a view holder, and the
 * tests check what a pick or the default button writes to settingsStore, to the preference summary
 * and to the in-use marks.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.PrefsCache;

import com.valderex.ts.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The theme sheet. Opening it ends at MainActivity's theme, so its list is built here as ThemeColorDialog builds it. */
@RunWith(RobolectricTestRunner.class)
public class ThemeColorDialogTest {
    private AppSettingsFragment settings;
    private Preference style;
    private ThemeColorDialog sheet;
    /**
     * Colour arrays read from resources; index i of primary, accent and sheet.labels all describe
     * the same theme mode i.
     */
    private int[] primary, accent;
    /**
     * The adapter's options, one per primary colour, with only the current mode flagged as in use.
     */
    private ArrayList<AppSettingsFragment.ColorOption> options;
    private RecyclerView list;

    /** The picks stay in the cached "settings" preferences otherwise, and later activities would take their theme. */
    @After
    public void forgetPreferences() {
        PrefsCache.instances.clear();
    }

    @Before
    public void setUp() {
        // Cleared before the test as well, so the fragment starts with no stored theme mode and
        // themeMode reads 2.
        PrefsCache.instances.clear();
        UnicomLoginFragmentTest.Host host = Robolectric.buildActivity(UnicomLoginFragmentTest.Host.class).setup().get();
        settings = new AppSettingsFragment();
        host.getSupportFragmentManager().beginTransaction().add(R.id.content, settings).commitNow();
        style = settings.findPreference("app_style");
        // The click is expected to throw; the listener it leaves on the preference is the sheet
        // used for the rest of the test.
        assertThrows(ClassCastException.class, style::performClick);
        sheet = (ThemeColorDialog) style.getOnPreferenceClickListener();
        primary = settings.resources.getIntArray(R.array.color_primary);
        accent = settings.resources.getIntArray(R.array.color_accent);
        options = new ArrayList<>();
        // accent is indexed with primary's bounds, so it must hold at least as many entries as
        // primary.
        for (int i = 0; i < primary.length; i++) {
            options.add(settings.new ColorOption(primary[i], accent[i], sheet.labels[i], settings.themeMode == i));
        }
        ThemeColorAdapter adapter = new ThemeColorAdapter(sheet, host, options, R.layout.item_theme, host.getTheme());
        // The item listener shares the adapter and options, so a pick can update the in-use flags
        // the adapter draws from.
        adapter.listener = new ThemeItemClickListener(sheet, style, primary, options, adapter);
        adapter.selectable = true;
        // The list lives inside the fragment's bottom sheet dialog, which must be shown for its
        // rows to be laid out.
        list = settings.bottomSheetDialog.findViewById(R.id.recyclerview);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        settings.bottomSheetDialog.show();
        layout();
    }

    private void layout() {
        // A 20000 px exact height leaves room for every row, so findViewHolderForAdapterPosition
        // returns a holder for each position rather than only the rows a phone screen would fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    private TextView text(int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Every colour of style_color_theme is listed by name in its accent colour; picking one stores it and marks it in use. */
    @Test
    public void pickingAColourStoresItsMode() {
        // With nothing stored the mode is 2, so row 2 is the one marked in use below.
        assertEquals(2, settings.themeMode);
        assertEquals("主题颜色", ((TextView) settings.bottomSheetDialog.findViewById(android.R.id.title)).getText().toString());
        // The list has one row per entry of style_color_theme.
        assertEquals(settings.resources.obtainTypedArray(R.array.style_color_theme).length(), list.getAdapter().getItemCount());
        // Each of the first four rows shows its label in its accent colour, and only row 2 reads
        // "已使用".
        for (int i = 0; i < 4; i++) {
            assertEquals(sheet.labels[i], text(i, R.id.tv_title).getText().toString());
            assertEquals(accent[i], text(i, R.id.tv_title).getCurrentTextColor());
            assertEquals(i == 2 ? "已使用" : "使用", text(i, R.id.tv_state).getText().toString());
        }

        // the pick then restarts MainActivity
        assertThrows(ClassCastException.class, () -> list.findViewHolderForAdapterPosition(3).itemView.performClick());
        // The pick of row 3 throws at the restart, but it has already stored mode 3 and
        // primary[3], set the summary to its label and closed the sheet.
        assertEquals(3, settings.settingsStore.prefs.getInt("app_theme_mode", -1));
        assertEquals(primary[3], settings.settingsStore.prefs.getInt("app_theme_color", -1));
        assertEquals(sheet.labels[3], style.getSummary().toString());
        assertFalse(settings.bottomSheetDialog.isShowing());
        // After idling and laying out again the marks have moved: row 3 reads "已使用" and row 2 is
        // back to "使用".
        ShadowLooper.idleMainLooper();
        layout();
        assertEquals("已使用", text(3, R.id.tv_state).getText().toString());
        assertEquals("使用", text(2, R.id.tv_state).getText().toString());
    }

    /** The default button restores mode 2, and does nothing while mode 2 is in use. */
    @Test
    public void defaultButtonRestoresModeTwo() {
        // The default button is the view with the id android.R.id.button3 in the sheet.
        View restore = settings.bottomSheetDialog.findViewById(android.R.id.button3);
        DefaultThemeClickListener listener = new DefaultThemeClickListener(sheet, style, primary);
        // themeMode is still 2 here, so the click returns without writing and app_theme_mode stays
        // absent.
        listener.onClick(restore);
        assertFalse(settings.settingsStore.prefs.contains("app_theme_mode"));

        // Any other mode, here 5, makes the button act: it stores mode 2, primary[2] and label 2,
        // then throws at the restart.
        settings.themeMode = 5;
        assertThrows(ClassCastException.class, () -> listener.onClick(restore));
        assertEquals(2, settings.settingsStore.prefs.getInt("app_theme_mode", -1));
        assertEquals(primary[2], settings.settingsStore.prefs.getInt("app_theme_color", -1));
        assertEquals(sheet.labels[2], style.getSummary().toString());
    }
}
