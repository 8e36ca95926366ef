package app.settings;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The device hash and the user agent the carrier's servers see, shared by every request to them.
 * Neither is ever null, because OkHttp rejects a null header value.
 */
public final class AppGlobals {
    /** MD5 of the build fingerprint in 32 hex digits; sent as the device id and the "devicedId" cookie. */
    public static String deviceHash;
    /** The Unicom client's User-Agent, set by AppUtils.buildUserAgent when the stored account is read. */
    public static String userAgent = "";

    static {
        try {
            deviceHash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(String.valueOf(Build.FINGERPRINT).getBytes(UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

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
