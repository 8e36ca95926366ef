/*
 * Computes the device hash once, when the class loads, and keeps the user agent as a mutable
 * static that buildUserAgent overwrites.
 */
package app.settings;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.Build;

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
            // Signum 1 keeps the number positive and %032x pads leading zeros, so a digest that
            // starts with a zero byte still gives 32 digits; String.valueOf turns a null
            // fingerprint into text.
            deviceHash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(String.valueOf(Build.FINGERPRINT).getBytes(UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only surfaces a broken runtime.
            throw new IllegalStateException(e);
        }
    }
}
