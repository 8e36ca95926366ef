/*
 * Static lookups on the package manager. getAppInfo fills AppInfo with the MD5 hex of the first
 * signing certificate and re-reads the package when the given info lacks signatures. isInstalled
 * checks for a package by name, and uninstall hands a package to the system's delete screen.
 */
package common.pkg;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Package lookups: the signing-certificate hash of a package, whether a package is installed, and
 * the system's uninstall prompt.
 */
public final class PackageUtils {

    public static class AppInfo {
        /**
         * MD5 of the first signing certificate as 32 lower-case hex digits; null when the package
         * has no signature.
         */
        public String signatureHash;
    }

    /**
     * A package info read without signatures (flags 0) is read again with them through the
     * package manager.
     */
    public static AppInfo getAppInfo(Context context, String packageName, PackageManager packageManager,
                                     PackageInfo packageInfo) throws PackageManager.NameNotFoundException {
        Signature[] signatures = packageInfo.signatures;
        // A null signatures array means the given info was read without GET_SIGNATURES. A missing
        // package then throws NameNotFoundException to the caller.
        if (signatures == null)
            signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        AppInfo appInfo = new AppInfo();
        // Only the first signature is hashed. With none, signatureHash stays null.
        if (signatures != null && signatures.length > 0)
            appInfo.signatureHash = md5Hex(signatures[0].toByteArray());
        return appInfo;
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 is the cheapest lookup. Only a NameNotFoundException counts as not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system's prompt to uninstall the package; the user confirms or cancels there.
     */
    public static void uninstall(Context context, String packageName) {
        // The package: scheme tells the delete action which package to remove.
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
