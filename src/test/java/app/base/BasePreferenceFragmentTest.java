/*
 * Robolectric tests that add each preference type to an empty BasePreferenceFragment on an
 * AppCompatActivity, open it by a click and drive its dialog. add gives every preference a key and
 * a change listener that records key=value and accepts while accept is true. open performs the
 * click and fetches the dialog fragment shown under the preference fragment's fixed tag, and click
 * presses an AlertDialog button. Each helper idles the main looper so fragment transactions and
 * dialog callbacks have run before the next assertion. Stored values are read back from the
 * fragment's own SharedPreferences.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import com.google.android.material.textfield.TextInputLayout;
import com.valderex.ts.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.ui.dialog.BottomSheetEditTextDialog;
import app.ui.dialog.ColorPickerDialog;
import app.ui.dialog.DualMaterialEditTextDialog;
import app.ui.dialog.ListPreferenceDialog;
import app.ui.dialog.MaterialEditTextDialog;
import app.ui.dialog.MultiSelectListPreferenceDialog;
import app.ui.dialog.NumberPickerDialog;
import app.ui.dialog.SilentPreferenceDialog;
import app.ui.dialog.TripleMaterialEditTextDialog;
import xrg.preference.BottomSheetEditTextPreference;
import xrg.preference.ColorPickerPreference;
import xrg.preference.MaterialDialogPreference;
import xrg.preference.MaterialEditTextPreference;
import xrg.preference.MaterialEditTextPreference2;
import xrg.preference.MaterialEditTextPreference3;
import xrg.preference.NumberPickerPreference;
import xrg.view.ColorPicker;

/** The preference editors on a plain activity: a tap opens the app's dialog, OK goes through the change listener. */
@RunWith(RobolectricTestRunner.class)
public class BasePreferenceFragmentTest {
    /**
     * Starts with an empty screen so each test adds only the preferences it checks.
     */
    public static class Screen extends BasePreferenceFragment<FragmentActivity> {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
        }
    }

    private Screen screen;
    private SharedPreferences prefs;
    /** key=value of each change the listener saw; the listener accepts while accept is true. */
    private final List<String> changes = new ArrayList<>();
    private boolean accept = true;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // Set on the unstarted activity so the theme is in place before setup runs onCreate.
        controller.get().setTheme(R.style.Theme_MaterialComponents_DayNight_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        // What the app theme's preferenceTheme gives: the xrg.preference styles and their dialog layouts
        activity.getTheme().applyStyle(R.style.PreferenceThemeOverlay_Tools, true);
        screen = new Screen();
        // commitNow attaches the fragment synchronously, so its preference manager and screen
        // exist on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        prefs = screen.getPreferenceManager().getSharedPreferences();
    }

    private <P extends Preference> P add(P preference, String key) {
        preference.setKey(key);
        // changes.add always returns true, so the listener's answer is accept alone. With accept
        // false the change is recorded but refused, and the store keeps its old value.
        preference.setOnPreferenceChangeListener((p, value) -> changes.add(p.getKey() + "=" + value) && accept);
        screen.getPreferenceScreen().addPreference(preference);
        return preference;
    }

    /**
     * Takes attribute ids and string values in alternating pairs, and an odd count fails on an
     * out-of-bounds index.
     */
    private static AttributeSet attrs(Object... idValue) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < idValue.length; i += 2) {
            builder.addAttribute((Integer) idValue[i], (String) idValue[i + 1]);
        }
        return builder.build();
    }

    private DialogFragment open(Preference preference) {
        preference.performClick();
        // The dialog fragment is shown through a transaction that only runs once the looper idles.
        ShadowLooper.idleMainLooper();
        // Preference dialogs are added under this tag, so it is looked up on the fragment manager
        // that holds screen.
        return (DialogFragment) screen.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
    }

    private static void click(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        // Lets the button's dismissal and the change listener run before the caller checks the
        // store.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachPreferenceTypeOpensItsDialog() {
        ListPreference list = new ListPreference(screen.requireContext());
        MultiSelectListPreference multi = new MultiSelectListPreference(screen.requireContext());
        list.setEntries(new CharSequence[] {"a"});
        list.setEntryValues(new CharSequence[] {"a"});
        multi.setEntries(new CharSequence[] {"a"});
        multi.setEntryValues(new CharSequence[] {"a"});
        // Each row pairs a preference with the dialog class its click must open.
        Object[][] cases = {
            {list, ListPreferenceDialog.class},
            {multi, MultiSelectListPreferenceDialog.class},
            {new MaterialDialogPreference(screen.requireContext()), SilentPreferenceDialog.class},
            {new MaterialEditTextPreference(screen.requireContext()), MaterialEditTextDialog.class},
            {new MaterialEditTextPreference2(screen.requireContext(), attrs(R.attr.key2, "k2")), DualMaterialEditTextDialog.class},
            {new MaterialEditTextPreference3(screen.requireContext(), attrs(R.attr.key2, "k2", R.attr.key3, "k3")), TripleMaterialEditTextDialog.class},
            {new NumberPickerPreference(screen.requireContext()), NumberPickerDialog.class},
            {new ColorPickerPreference(screen.requireContext()), ColorPickerDialog.class},
            {new BottomSheetEditTextPreference(screen.requireContext()), BottomSheetEditTextDialog.class},
        };
        for (int i = 0; i < cases.length; i++) {
            // The keys k0, k1 ... keep the preferences apart on the one screen.
            DialogFragment dialog = open(add((Preference) cases[i][0], "k" + i));
            assertSame(cases[i][1], dialog.getClass());
            assertTrue(dialog.getDialog().isShowing());
            dialog.dismiss();
            // The dismissal must finish before the next open, or the lookup by tag could return
            // this dialog again.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Typed text goes through the change listener to the store; reset shows the default and keeps the dialog open. */
    @Test
    public void editTextDialogPersistsThroughTheListenerAndResets() {
        // The hint and the default arrive as layout attributes, and the default "1.0" is shown
        // while nothing is stored.
        MaterialEditTextPreference preference = add(new MaterialEditTextPreference(screen.requireContext(),
                attrs(R.attr.hint, "倍数", android.R.attr.defaultValue, "1.0")), "text_mult");
        DialogFragment dialog = open(preference);
        EditText edit = dialog.getDialog().findViewById(android.R.id.edit);
        assertEquals("倍数", ((TextInputLayout) dialog.getDialog().findViewById(R.id.edit_layout)).getHint().toString());
        assertEquals("1.0", edit.getText().toString());
        edit.setText("1.5");
        // OK hands the typed text to the listener, which accepts it here, so it is stored.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1.5", prefs.getString("text_mult", null));
        assertEquals(Arrays.asList("text_mult=1.5"), changes);

        accept = false;
        dialog = open(preference);
        edit = dialog.getDialog().findViewById(android.R.id.edit);
        edit.setText("9");
        // BUTTON_NEUTRAL triggers the reset, and the changes list after OK shows that the reset
        // alone sent nothing to the listener.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("1.0", edit.getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The listener saw 1.0 but refused it, so the stored value stays 1.5.
        assertEquals(Arrays.asList("text_mult=1.5", "text_mult=1.0"), changes);
        assertEquals("1.5", prefs.getString("text_mult", null));
    }

    /** A typed editor takes the default its layout declares as a value of its type. */
    @Test
    public void typedEditorsStoreTheirDeclaredDefaultAsTheirType() {
        // Adding the preference alone persists the declared default, and the asserts read it back
        // as an int for valueType 4 and as a boolean for valueType 1.
        add(new MaterialEditTextPreference(screen.requireContext(),
                attrs(R.attr.valueType, "4", android.R.attr.defaultValue, "300")), "update_time");
        assertEquals(300, prefs.getInt("update_time", 0));
        add(new MaterialEditTextPreference3(screen.requireContext(),
                attrs(R.attr.key2, "p2", R.attr.key3, "p3", R.attr.valueType, "1", android.R.attr.defaultValue, "true")), "flag");
        assertTrue(prefs.getBoolean("flag", false));
    }

    /** A stored value outside min..max is clamped; the picker offers only that range. */
    @Test
    public void numberPickerClampsAndPersistsThePick() {
        // Seeded above the range before the preference is attached, so the clamp happens on
        // attach.
        prefs.edit().putInt("text_size", 99).commit();
        NumberPickerPreference preference = add(new NumberPickerPreference(screen.requireContext(),
                attrs(R.attr.min, "10", R.attr.max, "30")), "text_size");
        // 99 exceeds max 30 and is written back as 30.
        assertEquals(30, prefs.getInt("text_size", 0));
        DialogFragment dialog = open(preference);
        NumberPicker picker = ((NumberPickerDialog) dialog).numberPicker;
        assertEquals(10, picker.getMinValue());
        assertEquals(30, picker.getValue());
        // setValue does not notify value-change listeners, so the 12 stored after OK shows the
        // dialog reads the picker's current value.
        picker.setValue(12);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(12, prefs.getInt("text_size", 0));
        assertEquals(Arrays.asList("text_size=12"), changes);
    }

    /** Touches on the picker reach the hex field; OK saves the colour as #RRGGBB. */
    @Test
    public void pickedColourReachesTheFieldAndIsSaved() {
        ColorPickerPreference preference = add(new ColorPickerPreference(screen.requireContext()), "text_color");
        DialogFragment dialog = open(preference);
        ColorPicker picker = dialog.getDialog().findViewById(R.id.colorpicker);
        // seven characters that are no colour leave the picker as it is
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText("#GGGGGG");
        // The view has no size before layout, and 400 by 480 gives a 400-tall square, a 20-pixel
        // gap and the hue bar from 420 to 480.
        picker.measure(400, 480);
        picker.layout(0, 0, 400, 480);
        // Full saturation and value (top right of the square), then hue 120 from the bar
        touch(picker, 400, 0);
        // x = 400/3 is a third of the width, so hue 120, and y = 470 lies in the bar. Hue 120 at
        // full saturation and value is pure green, #00FF00.
        touch(picker, 400 / 3f, 470);
        // The field now holds the listener's output, replacing the invalid text typed above.
        assertEquals("#00FF00", ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("#00FF00", preference.color);
        assertEquals("#00FF00", prefs.getString("text_color", null));
        assertEquals(Arrays.asList("text_color=#00FF00"), changes);
    }

    private static void touch(ColorPicker picker, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, because the picker picks its region and sets the colour on
        // that event, so no up is needed.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        picker.dispatchTouchEvent(down);
        // The picker is done with the event once dispatch returns, so it can go back to the pool.
        down.recycle();
    }

    /** The bottom sheet shows the template help text; its own OK button persists through the listener. */
    @Test
    public void bottomSheetShowsTheTemplateAndPersists() {
        BottomSheetEditTextPreference preference = add(new BottomSheetEditTextPreference(screen.requireContext(),
                attrs(android.R.attr.defaultValue, "[time]")), "text_open");
        // Set after construction and before the click, so the sheet built on open shows it.
        preference.template = "[time]: 查询时间";
        DialogFragment dialog = open(preference);
        assertEquals("[time]: 查询时间", ((TextView) dialog.getDialog().findViewById(R.id.tv_template)).getText().toString());
        EditText edit = dialog.getDialog().findViewById(android.R.id.edit);
        edit.setText("[sum]");
        // button3 here is the sheet's reset, and it brings back the default "[time]".
        dialog.getDialog().findViewById(android.R.id.button3).performClick();
        assertEquals("[time]", edit.getText().toString());
        edit.setText("[sum]");
        // button1 is the sheet's OK, and the sheet's dismissal needs an idle looper to complete.
        dialog.getDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        // No longer added, because the dismissal transaction has run.
        assertFalse(dialog.isAdded());
        assertEquals("[sum]", prefs.getString("text_open", null));
        assertEquals(Arrays.asList("text_open=[sum]"), changes);
    }

    /** The three texts live under key, key2 and key3; setting up the third no longer overwrites the first. */
    @Test
    public void tripleEditorKeepsItsThreeKeysApart() {
        // All three keys hold values before the preference is attached, so attaching must keep
        // each of them, the main key included.
        prefs.edit().putString("window_padding", "4").putString("p2", "5").putString("p3", "6").commit();
        MaterialEditTextPreference3 preference = add(new MaterialEditTextPreference3(screen.requireContext(),
                attrs(R.attr.key2, "p2", R.attr.key3, "p3")), "window_padding");
        assertEquals("4", prefs.getString("window_padding", null));
        DialogFragment dialog = open(preference);
        EditText edit = dialog.getDialog().findViewById(android.R.id.edit);
        assertEquals("4", edit.getText().toString());
        assertEquals("5", ((EditText) dialog.getDialog().findViewById(R.id.edit2)).getText().toString());
        assertEquals("6", ((EditText) dialog.getDialog().findViewById(R.id.edit3)).getText().toString());
        edit.setText("8");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("8", prefs.getString("window_padding", null));
        // Only the main text changed, so key3 keeps its stored 6.
        assertEquals("6", prefs.getString("p3", null));
    }
}
