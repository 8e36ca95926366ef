/*
 * Picks the device's default vibrator once, at construction: through VibratorManager from API 31
 * (S), otherwise from the older vibrator system service.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;

public final class VibratorHolder {
    /**
     * Set only by the constructor; callers use it directly.
     */
    public Vibrator vibrator;

    public VibratorHolder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            this.vibrator = manager.getDefaultVibrator();
        } else {
            this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }
}
