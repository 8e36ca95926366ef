/*
 * Base for the app's activities: it picks a theme from stored preferences before the window is
 * built, keeps AppCompat's default night mode in step with the stored setting, and styles the
 * status bar each time content is set. onCreate loads the shared PrefsCache, applies the night
 * mode and theme, and calls super only after that. It then resolves primaryColor, which
 * setContentView later reads to choose light or dark status bar icons. On API 26, translucent
 * activities have their manifest orientation cleared and later orientation requests dropped.
 * attachBaseContext wraps the incoming context with the app's display scale.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.prefs.PrefsCache;
import app.theme.ColorResolver;
import app.ui.web.StatusBarStyler;
import app.util.AppUtils;

import com.valderex.ts.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * The activity itself, typed as AppCompatActivity, used for the theme, resource and color
     * calls below.
     */
    public final AppCompatActivity host = this;
    public PrefsCache preferences;
    public StatusBarStyler statusBarStyler;
    public ColorResolver colorResolver;
    /**
     * Holds zero until onCreate resolves colorPrimary after super.onCreate, so setContentView
     * calls made before that point see zero.
     */
    public int primaryColor;

    @Override
    public File getDataDir ()
    {
        // The platform supplies getDataDir from API 24; below that the path comes from
        // ApplicationInfo.dataDir, and the result is null when that field is unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return super.getDataDir ();
        }

        String dataDir = this.host.getApplicationInfo ().dataDir;
        return dataDir != null ? new File (dataDir) : null;
    }

    @Override
    public void onConfigurationChanged (final Configuration newConfig)
    {
        super.onConfigurationChanged (newConfig);

        // Recreate when the system day/night mode changes while the app follows the system
        boolean changesTheme = ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES && Integer.parseInt (this.preferences.prefs.getString ("app_night_mode", "-1")) == -1) || ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO && Integer.parseInt (this.preferences.prefs.getString ("app_night_mode", "-1")) == -1);

        // With the preference at "-1", any handled configuration change whose uiMode carries
        // either the night-yes or night-no bit restarts the activity, not only an actual day/night
        // flip. Example: preference "-1" and uiMode night-yes gives true. A stored non-numeric
        // value makes parseInt throw.
        if (changesTheme)
        {
            // The activity relaunches with its own intent and finishes this instance, and the zero
            // transitions keep the swap from animating.
            this.startActivity (this.getIntent ());
            this.finish ();
            this.overridePendingTransition (0, 0);
        }
    }

    /**
     * Reads the hidden Window styleable array and calls the hidden
     * ActivityInfo.isTranslucentOrFloating through reflection. Any failure is printed and yields
     * false, so a blocked lookup counts as opaque.
     */
    public final boolean isTranslucent ()
    {
        boolean translucent = false;
        try
        {
            TypedArray typedArray = this.obtainStyledAttributes ((int[]) Class.forName ("com.android.internal.R$styleable").getField ("Window").get (null));
            Method isTranslucentMethod = ActivityInfo.class.getMethod ("isTranslucentOrFloating", TypedArray.class);
            isTranslucentMethod.setAccessible (true);
            translucent = (boolean) isTranslucentMethod.invoke (null, typedArray);
            isTranslucentMethod.setAccessible (false);
            typedArray.recycle ();
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
        return translucent;
    }

    @Override
    public void setRequestedOrientation (int requestedOrientation)
    {
        // The API check runs first, so the reflective lookup happens only on API 26.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && this.isTranslucent ())
        {
            // Orientation requests of translucent activities are ignored on API 26
        }
        else
        {
            super.setRequestedOrientation (requestedOrientation);
        }

    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // This runs before super.onCreate and resets the orientation stored in Activity's private
        // mActivityInfo to unspecified. Reflection errors are printed and the activity continues
        // with its manifest orientation.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && this.isTranslucent ())
        {
            try
            {
                Field mActivityInfo = Activity.class.getDeclaredField ("mActivityInfo");
                mActivityInfo.setAccessible (true);

                ActivityInfo activityInfo = (ActivityInfo) mActivityInfo.get (this);
                activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                mActivityInfo.setAccessible (false);
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }

        // Must be set here because onConfigurationChanged and setContentView both read preferences
        // and would throw on null.
        this.preferences = PrefsCache.getDefault ();
        this.colorResolver = new ColorResolver (this);

        PrefsCache defaultPreferences = PrefsCache.getDefault ();
        // An index into the style_color_theme array; 2 is used when nothing is stored.
        int theme = defaultPreferences.prefs.getInt ("app_theme_mode", 2);
        int nightMode = Integer.parseInt (defaultPreferences.prefs.getString ("app_night_mode", "-1"));

        // Apply a changed default night mode to every live delegate
        if ((nightMode == -1 || nightMode == 0 || nightMode == 1 || nightMode == 2 || nightMode == 3) && AppCompatDelegate.getDefaultNightMode () != nightMode)
        {
            AppCompatDelegate.setDefaultNightMode (nightMode);
        }

        // Night mode -1 follows StatusBarStyler.isNightMode() and 2 forces the black theme. Any
        // other value (0, 1 or 3) takes the color theme at index theme. Example: "1" with theme 5
        // uses the sixth entry of style_color_theme.
        if (nightMode == -1 ? StatusBarStyler.isNightMode () : nightMode == 2)
        {
            this.host.setTheme (R.style.Theme_Tools_Black);
        }
        else
        {
            TypedArray themes = this.host.getResources ().obtainTypedArray (R.array.style_color_theme);
            // Falls back to the DayNight style when the index has no resource entry.
            this.host.setTheme (themes.getResourceId (theme, R.style.Theme_Tools_DayNight));
            themes.recycle ();
        }

        // Both setTheme calls come before super.onCreate, so the window and the AppCompat delegate
        // are built with the chosen theme.
        super.onCreate (savedInstanceState);

        // Resolved against the theme just applied, so the value follows the color theme picked
        // above.
        this.primaryColor = this.colorResolver.resolveColor (R.attr.colorPrimary);
        this.colorResolver.resolveColor (R.attr.colorAccent);
    }

    @Override
    public void setContentView (int layoutResID)
    {
        // The layout is inflated without a parent, so its root layout params are dropped and the
        // MATCH_PARENT params from the overload below apply. All three overloads end in the status
        // bar styling.
        this.setContentView (this.getLayoutInflater ().inflate (layoutResID, null));
    }

    @Override
    public void setContentView (View view)
    {
        this.setContentView (view, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView (View view, final ViewGroup.LayoutParams layoutParams)
    {
        // A new StatusBarStyler is made for each content view and replaces the one from any
        // earlier call.
        super.setContentView (view, layoutParams);

        this.statusBarStyler = new StatusBarStyler (this, view);

        int mode = Integer.parseInt (preferences.prefs.getString ("app_night_mode", "-1"));
        // Same rule as onCreate: 2 forces night, and -1 defers to the system.
        boolean isNight = (mode == 2) || (mode == -1 && StatusBarStyler.isNightMode ());

        // For Night Mode
        if (isNight)
        {
            this.statusBarStyler.setLightStatusBar (false);
        }
        else
        {
            // Defaults to -1 here, not 2 as in onCreate, so with nothing stored the last branch
            // runs.
            int theme = preferences.prefs.getInt ("app_theme_mode", -1);

            // Theme indices 21, 19 and 20 get fixed bar colors. Any other index sets dark or light
            // icons from primaryColor through isLightColor.
            if (theme == 21)
            {
                this.statusBarStyler.setLightStatusBar (true);
                this.statusBarStyler.setStatusBarColor (ContextCompat.getColor (host, R.color.white_primary_dark));
            }
            else if (theme == 19 || theme == 20)
            {
                this.statusBarStyler.setLightStatusBar (false);
                this.statusBarStyler.insetsController.setAppearanceLightNavigationBars (false);
                this.statusBarStyler.setStatusBarColor (theme == 19 ? ContextCompat.getColor (host, R.color.black_primary_dark) : Color.BLACK);
            }
            else
            {
                this.statusBarStyler.setLightStatusBar (StatusBarStyler.isLightColor (primaryColor));
            }
        }
    }

    @Override
    public void attachBaseContext (Context newBase)
    {
        // Wrapping before super means every resource lookup through this activity uses the scaled
        // context.
        newBase = AppUtils.applyDisplayScale (newBase);
        super.attachBaseContext (newBase);
    }
}
