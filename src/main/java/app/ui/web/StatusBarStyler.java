/*
 * Holds one activity's window and its insets controller. Callers set the status bar colour and
 * icon shade through it. The static helpers tell whether the system is in night mode and whether a
 * colour counts as light, so a caller can pass isLightColor of the bar colour to
 * setLightStatusBar.
 */
package app.ui.web;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Colours the status bar of one activity and picks dark or light status bar icons.
 */
public class StatusBarStyler
{
    public final Window window;
    public final WindowInsetsControllerCompat insetsController;

    public StatusBarStyler (Activity activity, View view)
    {
        this.window = activity.getWindow ();
        // The controller is made once for this window and view and is reused by every
        // setLightStatusBar call.
        this.insetsController = WindowCompat.getInsetsController (this.window, view);
    }

    /**
     * true gives dark icons for a light bar, false light icons for a dark bar.
     */
    public void setLightStatusBar (boolean light)
    {
        this.insetsController.setAppearanceLightStatusBars (light);
    }

    public void setStatusBarColor (int color)
    {
        this.window.setStatusBarColor (color);
    }

    /**
     * Whether the system, not the app, is in night mode.
     */
    public static boolean isNightMode ()
    {
        // Resources.getSystem reads the system configuration, so a night mode set only in the
        // app's own configuration is not seen. The mask keeps the night bits before the
        // comparison.
        return (Resources.getSystem ().getConfiguration ().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * A colour is light when its relative luminance is at least one half.
     */
    public static boolean isLightColor (int color)
    {
        // White has luminance 1.0 and counts as light, while black has 0 and counts as dark.
        return ColorUtils.calculateLuminance (color) >= 0.5;
    }
}
