/*
 * Static helpers used across the app. E keeps the Application that z returns. The JSON helpers
 * parse, create child objects and read values by dotted path. The decimal helpers turn numbers,
 * numeric text or blanks into BigDecimal for differences and percentages. The rest cover masking,
 * blank and equality checks, permission checks, file sharing, host parsing and RxJava error
 * handling.
 */
package g.a.h.a;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import app.net.TrustAllManager;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.HttpUrl;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own static helpers (JSON, decimals, strings, context) under the names its callers use.
 */
public final class a {

    /**
     * Null until E is called, so z returns null before then.
     */
    private static Application application;

    /** Keeps the application context; called by the Application and by the first provider. */
    public static void E(Application app) {
        application = app;
    }

    /** The application context kept by {@link #E}. */
    public static Application z() {
        return application;
    }

    /** Parses a JSON object, or gives null for null or invalid input. */
    public static JSONObject K(String json) {
        // Both null and malformed text give null, so callers check only for null.
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The child object under key, created and put into parent when it is missing. */
    public static JSONObject g0(JSONObject parent, String key) {
        // optJSONObject also returns null when the key holds a non-object. For parent {"x":5},
        // g0(parent,"x") replaces 5 with an empty object.
        JSONObject child = parent.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            try {
                parent.put(key, child);
            } catch (JSONException e) {
                // put only throws here for a null key.
                throw new IllegalArgumentException(e);
            }
        }
        return child;
    }

    /** A number, a numeric string or a blank (zero) as a BigDecimal. */
    public static BigDecimal A(Object value) {
        // A BigDecimal is returned as the same instance. Null or blank text gives ZERO. Text that
        // is not a number, such as "abc", throws NumberFormatException.
        if (value instanceof BigDecimal) return (BigDecimal) value;
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /** The decimal difference minuend - subtrahend as plain text. */
    public static String q0(Object minuend, Object subtrahend) {
        // q0("10.5","3") gives "7.5". toPlainString writes 1E+3 as "1000", without an exponent.
        return A(minuend).subtract(A(subtrahend)).toPlainString();
    }

    /** part as a percentage of total, rounded down; 0 when total is zero. */
    public static BigDecimal h0(String part, String total) {
        BigDecimal whole = A(total);
        // A zero total returns early, which avoids the ArithmeticException from dividing by zero.
        if (whole.signum() == 0) return BigDecimal.ZERO;
        // Multiplying before dividing keeps precision. Part 37 of total 200 gives 3700 / 200 =
        // 18.5, which rounds down to 18.
        return A(part).multiply(new BigDecimal(100)).divide(whole, 0, RoundingMode.DOWN);
    }

    /** The value under a key, or under a dotted path of keys, as text; null when absent. */
    public static String f0(JSONObject json, String path) {
        if (json == null || path == null) return null;
        // A key that itself contains dots is matched whole before the path is split.
        if (json.has(path)) return json.optString(path);
        Object node = json;
        // For {"a":{"b":1}}, the path "a.b" gives "1". A missing key, or a non-object midway,
        // gives null.
        for (String key : path.split("\\.")) {
            if (!(node instanceof JSONObject) || !((JSONObject) node).has(key)) return null;
            node = ((JSONObject) node).opt(key);
        }
        return String.valueOf(node);
    }

    /** The number under key, 0 when absent or not a number. */
    public static BigDecimal c0(JSONObject json, String key) {
        try {
            // A missing key gives ZERO through A. Non-numeric text, or a Double such as NaN, lands
            // in the catch and also gives ZERO.
            return A(json.opt(key));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static void j0(JSONObject json, String key, BigDecimal value) throws JSONException {
        json.put(key, value);
    }

    /** The number with all but the first head and the last tail characters masked. */
    public static String l0(String number, int head, int tail) {
        // Text no longer than head + tail comes back unchanged. l0("1234567890",3,4) gives
        // "123***7890".
        if (number == null || number.length() <= head + tail) return number;
        StringBuilder masked = new StringBuilder(number.substring(0, head));
        for (int i = head; i < number.length() - tail; i++) masked.append('*');
        return masked.append(number.substring(number.length() - tail)).toString();
    }

    /** True for null or empty text. */
    public static boolean I(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True for null or empty bytes. */
    public static boolean I(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /** True for null, empty or text that trims to nothing. */
    public static boolean M(String text) {
        // trim removes only characters up to U+0020. An em space U+2003 is therefore not blank
        // here, but it is blank for L.
        return text == null || text.trim().isEmpty();
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean L(String text) {
        if (text == null) return true;
        for (int i = 0; i < text.length(); i++) {
            // Character.isWhitespace is the test, so a lone U+0000 counts as blank for M but not
            // for L.
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }

    /** Null-safe equality of two texts. */
    public static boolean w(CharSequence a, CharSequence b) {
        // contentEquals compares characters, so a String and a StringBuilder with the same text
        // are equal.
        return a == null ? b == null : b != null && a.toString().contentEquals(b);
    }

    public static int k(Context context, String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** A send intent for the file through the app's FileProvider; the caller sets the type. */
    public static Intent s(Context context, File file) {
        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws IllegalArgumentException. The flag lets the receiving app read the
        // URI.
        return new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** A TLS socket factory that checks through {@link TrustAllManager}. */
    public static SSLSocketFactory r() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The canonical form of a host name, or null when it is not a valid host. */
    public static String z0(String host) {
        // Returns null for text that is not a valid host. Valid hosts come back lower-cased, so
        // "ABC.test" gives "abc.test". A port in the text is dropped.
        HttpUrl url = HttpUrl.parse("http://" + host + "/");
        return url == null ? null : url.host();
    }

    public static void x0(Throwable t) {
        // Rethrows only the errors RxJava treats as fatal and returns for all others.
        Exceptions.throwIfFatal(t);
    }

    public static void b0(Throwable t) {
        // Passes the error to RxJava's global error handler. With no handler set, RxJava prints it
        // and hands it to the thread's uncaught-exception handler.
        RxJavaPlugins.onError(t);
    }
}
