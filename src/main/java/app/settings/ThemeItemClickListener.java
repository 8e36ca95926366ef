/*
 * Applies a theme chosen in the colour sheet. It closes the sheet, shows the chosen label, stores
 * the row index as app_theme_mode and that index's primary colour as app_theme_color. It then
 * moves the selected flag from the old row to the new one and restarts the activity without
 * animation so the new theme is used.
 */
package app.settings;

import android.content.Intent;
import android.view.View;

import androidx.preference.Preference;

import app.recycler.base.RecyclerAdapter;
import app.recycler.callback.ItemClickListener;

import java.util.ArrayList;

public class ThemeItemClickListener implements ItemClickListener {
    private final RecyclerAdapter adapter;
    private final Preference preference;
    private final int[] colors;
    private final ArrayList<AppSettingsFragment.ColorOption> options;
    private final ThemeColorDialog themeDialog;

    @Override
    public void onItemClick(View view, int position) {
        themeDialog.settingsFragment.bottomSheetDialog.dismiss();
        preference.setSummary(themeDialog.labels[position]);
        themeDialog.settingsFragment.settingsStore.prefs.edit()
            .putInt("app_theme_mode", position)
            .apply();
        // The stored colour is the primary colour at the clicked position, so the colour array and
        // the rows share one index.
        int empty = colors[position];
        themeDialog.settingsFragment.settingsStore.prefs.edit()
            .putInt("app_theme_color", empty)
            .apply();
        // XOR with true flips the flag. themeMode still holds the earlier choice here, because
        // this listener does not change it. Clicking the current row, for example position 2 with
        // themeMode 2, flips the same flag twice and leaves it selected.
        options.get(themeDialog.settingsFragment.themeMode).selected ^= true;
        adapter.notifyItemChanged(themeDialog.settingsFragment.themeMode);
        options.get(position).selected ^= true;
        adapter.notifyItemChanged(position);
        Intent intent = themeDialog.settingsFragment.activity.getIntent();
        themeDialog.settingsFragment.activity.finish();
        themeDialog.settingsFragment.activity.overridePendingTransition(0, 0);
        themeDialog.settingsFragment.activity.startActivity(intent);
    }

    public ThemeItemClickListener(ThemeColorDialog dialog, Preference preference, int[] colors,
        ArrayList<AppSettingsFragment.ColorOption> options, RecyclerAdapter adapter) {
        this.themeDialog = dialog;
        this.preference = preference;
        this.colors = colors;
        this.options = options;
        this.adapter = adapter;
    }
}
