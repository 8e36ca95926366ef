/*
 * Resets the theme to its default entry, index 2, when the sheet's neutral button is pressed. It
 * updates the summary, stores mode 2 and that entry's primary colour, then restarts the activity
 * without animation so the theme applies.
 */
package app.settings;

import android.content.Intent;
import android.view.View;

import androidx.preference.Preference;

public class DefaultThemeClickListener implements View.OnClickListener {
    private final Preference preference;
    private final int[] colors;
    private final ThemeColorDialog themeDialog;

    @Override
    public void onClick(View v) {
        // Skipped when index 2 is already the current theme, so pressing it then does not restart
        // the activity.
        if (themeDialog.settingsFragment.themeMode != 2) {
            preference.setSummary(themeDialog.labels[2]);
            themeDialog.settingsFragment.settingsStore.prefs.edit().putInt("app_theme_mode", 2)
                    .apply();
            int empty = colors[2];
            themeDialog.settingsFragment.settingsStore.prefs.edit()
                    .putInt("app_theme_color", empty)
                    .apply();
            Intent intent = themeDialog.settingsFragment.activity.getIntent();
            themeDialog.settingsFragment.activity.finish();
            themeDialog.settingsFragment.activity.startActivity(intent);
            themeDialog.settingsFragment.activity.overridePendingTransition(0, 0);
        }
    }

    public DefaultThemeClickListener(ThemeColorDialog dialog, Preference preference, int[] colors) {
        this.themeDialog = dialog;
        this.preference = preference;
        this.colors = colors;
    }
}
