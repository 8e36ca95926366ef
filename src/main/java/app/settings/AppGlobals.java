package app.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

public final class AppGlobals {
    /**
     * What the update check tells the update server about this install: the package, the version
     * it runs (the about page shows its name) and the Android release. VersionDismissListener is
     * handed the options of the check whose dialog it closes.
     */
    public static final class DeviceOptions {
        public final String packageName;
        public final long versionCode;
        public final String versionName;
        public final int sdk = Build.VERSION.SDK_INT;

        public DeviceOptions(Context context) {
            packageName = context.getPackageName();
            PackageInfo info;
            try {
                info = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package is always installed.
                throw new IllegalStateException(e);
            }
            versionCode = PackageInfoCompat.getLongVersionCode(info);
            versionName = info.versionName;
        }
    }
}
