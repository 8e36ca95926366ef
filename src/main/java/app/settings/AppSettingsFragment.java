/*
 * Builds the appearance settings screen from R.xml.pref_setting_ui, stored in the "settings"
 * shared-preferences file, and wires each preference to live effects on MainActivity.
 * onCreatePreferences runs first and sets resources, settingsStore and the image picker, which
 * onViewCreated and every listener then read. A chosen background image goes from the document
 * picker through a persistable URI grant into a content-provider update, the summary and the
 * shared preferences; reset clears those and reloads the theme's own background file through
 * Glide. Theme colour picking is handed to ThemeColorDialog, which reads themeMode and
 * settingsStore and stores its sheet in bottomSheetDialog. Night mode, density and font scale
 * changes restart the activity.
 */
package app.settings;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import app.base.BasePreferenceFragment;
import app.net.UriUtils;
import app.prefs.PrefsCache;

import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import java.io.File;
import java.io.IOException;

public class AppSettingsFragment extends BasePreferenceFragment<MainActivity> {
    public Resources resources;
    /**
     * Wraps the same SharedPreferences the preference manager uses, so values read here match what
     * the preferences stored.
     */
    public PrefsCache settingsStore;
    /**
     * Background document URI as a string; an empty value means the theme's own background file is
     * used, as the blur listener shows.
     */
    public String backgroundUri;
    /**
     * Index of the current theme into the color_name, color_primary and color_accent arrays; 2
     * when nothing is stored.
     */
    public int themeMode;
    /**
     * Opens the system document picker; its result callback is set up once in onCreatePreferences.
     */
    public ActivityResultLauncher<String[]> imagePicker;
    /**
     * Last background-image dialog shown, kept so onDestroyView can dismiss it.
     */
    public androidx.appcompat.app.AlertDialog colorDialog;
    /**
     * Theme colour sheet, assigned by ThemeColorDialog and dismissed by its listeners and by
     * onDestroyView.
     */
    public com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog;

    /**
     * One row of the theme colour list, pairing a primary and accent colour with its label;
     * ThemeColorDialog builds these and ThemeColorAdapter draws them. Being an inner class, it
     * needs a fragment instance to construct.
     */
    public class ColorOption {
        public int primaryColor;
        public int accentColor;
        public CharSequence label;
        /**
         * True only for the row matching themeMode; ThemeItemClickListener flips it when another
         * row is chosen.
         */
        public boolean selected;

        public ColorOption(int primaryColor, int accentColor, CharSequence label,
            boolean selected) {
            this.primaryColor = primaryColor;
            this.accentColor = accentColor;
            this.label = label;
            this.selected = selected;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Store the preferences in the "settings" file
        androidx.preference.PreferenceManager manager = getPreferenceManager();
        manager.setSharedPreferencesName("settings");
        // The file name must be set before inflating, so the inflated preferences read and write
        // the "settings" file.
        setPreferencesFromResource(R.xml.pref_setting_ui, rootKey);

        resources = getResources();
        settingsStore = PrefsCache.getInstance(manager.getSharedPreferences(), "settings");
        // Registered here, while the fragment is being created, because registerForActivityResult
        // must run before the fragment is started. The callback gets null when the user backs out
        // of the picker.
        imagePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                if (uri != null) {
                    // A persistable grant keeps the document readable after the app restarts, so
                    // the stored URI string stays usable later.
                    contentResolver.takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    backgroundUri = uri.toString();
                    ContentValues values = new ContentValues(1);
                    values.put("app_background", backgroundUri);
                    // The new URI goes to the content provider and, below, to shared preferences,
                    // so both places hold the same value.
                    contentResolver.update(MyContentProvider.CONTENT_URI, values, null, null);
                    findPreference("app_background").setSummary(UriUtils.getPath2(requireContext(), uri));
                    getPreferenceManager().getSharedPreferences().edit().putString("app_background", backgroundUri).apply();
                }
            }
        });
    }

    /**
     * Reads current values and attaches one listener per preference; it depends on resources,
     * settingsStore and imagePicker from onCreatePreferences.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backgroundUri = getPreferenceManager().getSharedPreferences().getString("app_background", "");
        String[] labels = resources.getStringArray(R.array.color_name);
        themeMode = settingsStore.prefs.getInt("app_theme_mode", 2);
        Preference theme = findPreference("app_style");
        // The stored mode indexes the label array directly; with the default 2 the summary shows
        // labels[2].
        theme.setSummary(labels[themeMode]);
        theme.setOnPreferenceClickListener(new ThemeColorDialog(this, labels));
        // Restarts the activity with its own intent and no transition animation so the new setting
        // takes effect; returning true lets the preference keep the value. The density and font
        // scale listeners below do the same.
        Preference.OnPreferenceChangeListener nightMode = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent intent = activity.getIntent();
                activity.finish();
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
                return true;
            }
        };
        findPreference("app_night_mode").setOnPreferenceChangeListener(nightMode);

        Preference background = findPreference("app_background");
        // The summary stays null when the fragment has no activity.
        background.setSummary(activity != null && backgroundUri != null
                ? UriUtils.getPath2(activity, Uri.parse(backgroundUri)) : null);
        // Shows a dialog with three choices: pick a new image, cancel, or reset to the theme
        // background.
        Preference.OnPreferenceClickListener backgroundClick = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setTitle(preference.getTitle());
                builder.setMessage(preference.getSummary());
                DialogInterface.OnClickListener choose = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Limits the picker to image MIME types; the chosen URI arrives in the
                        // callback registered in onCreatePreferences.
                        imagePicker.launch(new String[]{"image/*"}, null);
                    }
                };
                builder.setPositiveButton("选择", choose);
                builder.setNegativeButton(android.R.string.cancel, null);
                DialogInterface.OnClickListener reset = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset clears the URI in this field, in the content provider and, at the
                        // end, in shared preferences, then reloads the theme background file.
                        backgroundUri = "";
                        ContentValues values = new ContentValues(1);
                        values.put("app_background", "");
                        contentResolver.update(MyContentProvider.CONTENT_URI, values, null, null);
                        preference.setSummary(null);
                        // A stored blur of 0 skips the blur transform below.
                        int blur = settingsStore.prefs.getInt("app_background_blur", 0);
                        com.bumptech.glide.RequestManager requests = com.bumptech.glide.Glide.with(activity);
                        File file = AppUtils.findThemeBackground(activity);
                        com.bumptech.glide.RequestBuilder holder = requests.asDrawable().load(file).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).dontAnimate();
                        if (blur > 0) {
                            holder.apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new jp.wasabeef.glide.transformations.BlurTransformation(blur)));
                        }
                        holder.into(((MainActivity) activity).backgroundImage);
                        // Applies the stored day alpha, 191 when unset, on setImageAlpha's 0 to
                        // 255 scale.
                        int alpha = settingsStore.prefs.getInt("app_background_alpha", 191);
                        ((MainActivity) activity).backgroundImage.setImageAlpha(alpha);
                        ((MainActivity) activity).backgroundImage.setImageDrawable(null);
                        getPreferenceManager().getSharedPreferences().edit().putString("app_background", "").apply();
                    }
                };
                builder.setNeutralButton(R.string.reset, reset);
                colorDialog = builder.show();
                // Returning false leaves the click to the preference's default handling as well.
                return false;
            }
        };
        background.setOnPreferenceClickListener(backgroundClick);
        // When turned on, makes sure the app-specific "Sink" folder exists and holds a ".nomedia"
        // file, which tells the media scanner to skip it. A failure to create the file is ignored
        // and the change is still accepted.
        Preference.OnPreferenceChangeListener backgroundState = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((boolean) newValue) {
                    File folder = activity.getExternalFilesDir("Sink");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    File file = new File(folder, ".nomedia");
                    try {
                        file.createNewFile();
                    } catch (IOException ioException) {}
                }
                return true;
            }
        };
        findPreference("app_theme_background_state").setOnPreferenceChangeListener(backgroundState);
        // The new value is cast to int and applied straight to the background image, so the change
        // is visible at once.
        Preference.OnPreferenceChangeListener backgroundAlpha = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((MainActivity) activity).backgroundImage.setImageAlpha((int) newValue);
                return true;
            }
        };
        findPreference("app_background_alpha").setOnPreferenceChangeListener(backgroundAlpha);
        // Applies the night alpha to the same background image view as the day alpha.
        Preference.OnPreferenceChangeListener backgroundNightAlpha = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((MainActivity) activity).backgroundImage.setImageAlpha((int) newValue);
                return true;
            }
        };
        findPreference("app_background_night_alpha").setOnPreferenceChangeListener(backgroundNightAlpha);
        // Reloads the background with the new blur radius: the theme's background file when no
        // custom URI is set, the custom URI otherwise. A radius of 0 loads it unblurred. The day
        // alpha is then applied again.
        Preference.OnPreferenceChangeListener backgroundBlur = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int radius = (int) newValue;
                com.bumptech.glide.RequestBuilder holder = com.bumptech.glide.Glide.with(activity).asDrawable().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                File file = AppUtils.findThemeBackground(activity);
                if (backgroundUri.isEmpty()) {
                    holder.load(file).dontAnimate();
                } else {
                    holder.load(backgroundUri);
                }
                if (radius > 0) {
                    holder.apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new jp.wasabeef.glide.transformations.BlurTransformation(radius)));
                }
                holder.into(((MainActivity) activity).backgroundImage);
                int alpha = settingsStore.prefs.getInt("app_background_alpha", 191);
                ((MainActivity) activity).backgroundImage.setImageAlpha(alpha);
                return true;
            }
        };
        findPreference("app_background_blur").setOnPreferenceChangeListener(backgroundBlur);
        // The preference value is a gravity constant held as a string; it is parsed and set on the
        // image's FrameLayout params, and a non-numeric value throws NumberFormatException.
        Preference.OnPreferenceChangeListener backgroundGravity = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((MainActivity) activity).backgroundImage.getLayoutParams();
                params.gravity = Integer.parseInt((String) newValue);
                ((MainActivity) activity).backgroundImage.setLayoutParams(params);
                return true;
            }
        };
        findPreference("app_background_gravity").setOnPreferenceChangeListener(backgroundGravity);
        // Restarts the activity as the night mode listener does, so the new density multiple is
        // applied.
        Preference.OnPreferenceChangeListener densityMultiple = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent intent = activity.getIntent();
                activity.finish();
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
                return true;
            }
        };
        findPreference("app_density_multiple").setOnPreferenceChangeListener(densityMultiple);
        // Restarts the activity as the night mode listener does, so the new font scale is applied.
        Preference.OnPreferenceChangeListener fontScale = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent intent = activity.getIntent();
                activity.finish();
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
                return true;
            }
        };
        findPreference("app_font_scale").setOnPreferenceChangeListener(fontScale);
        // The new alpha is applied only when the visible UI fragment is a TrafficFragment;
        // otherwise the value is just stored.
        Preference.OnPreferenceChangeListener viewAlpha = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Fragment fragment = ((MainActivity) activity).uiFragment;
                if (fragment != null && fragment instanceof TrafficFragment) {
                    ((TrafficFragment) fragment).applyAlpha((int) newValue);
                }
                return true;
            }
        };
        findPreference("app_view_alpha").setOnPreferenceChangeListener(viewAlpha);
        // True hides the notice card and false shows it; nothing happens when the activity has no
        // such view.
        Preference.OnPreferenceChangeListener noticeState = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                View view = ((MainActivity) activity).findViewById(R.id.mcv_notice);
                if (view != null) {
                    view.setVisibility((boolean) newValue ? View.GONE : View.VISIBLE);
                }
                return true;
            }
        };
        findPreference("app_notice_state").setOnPreferenceChangeListener(noticeState);
    }

    /**
     * Both dialogs belong to the activity window, so dismissing them here keeps them from
     * outliving the fragment's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (colorDialog != null) {
            colorDialog.dismiss();
        }
        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registered once, in onCreatePreferences, so it lives as long as the fragment: a view
        // made again from the back stack still opens the picker.
        imagePicker.unregister();
    }
}
