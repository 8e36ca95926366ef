/*
 * Tests two AppUtils paths. One is an RSA round trip with a freshly generated 1024-bit pair whose
 * encoded keys are passed as Base64 strings. The other is applyDisplayScale, which reads
 * "app_font_scale" from the default PrefsCache and returns a context whose configuration carries
 * the resulting font scale.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import app.prefs.PrefsCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    /** The login stores token and cookie RSA-encrypted; reading them back with a wrong key gives "". */
    @Test
    public void rsaRoundTripsLongTextAndAWrongKeyGivesEmpty() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        String privateKey = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT);
        StringBuilder cookie = new StringBuilder();
        // Entries run from "c0=值0; " (9 UTF-8 bytes) to 11 bytes from i = 10 on, so 10 × 9 + 20 ×
        // 11 = 310 bytes. That is longer than the 128-byte modulus of a 1024-bit key, so the round
        // trip covers text too long for a single RSA block.
        for (int i = 0; i < 30; i++) cookie.append("c").append(i).append("=值").append(i).append("; ");
        String encrypted = AppUtils.rsaEncrypt(publicKey, cookie.toString());
        assertEquals(cookie.toString(), AppUtils.rsaDecrypt(privateKey, encrypted));
        // A key string that does not parse as a private key gives "" instead of throwing; empty
        // plain text also encrypts to "".
        assertEquals("", AppUtils.rsaDecrypt("RSA_PRIVATE_KEY_PLACEHOLDER", encrypted));
        assertEquals("", AppUtils.rsaEncrypt(publicKey, ""));
    }

    private static float fontScaleFor(String setting) {
        // commit writes synchronously, so applyDisplayScale reads the value just set rather than
        // an older one.
        PrefsCache.getDefault().prefs.edit().putString("app_font_scale", setting).commit();
        return AppUtils.applyDisplayScale(RuntimeEnvironment.getApplication()).getResources().getConfiguration().fontScale;
    }

    /** Activities and services scale their text by "app_font_scale": 0 keeps the system's, anything above 1.5 is capped. */
    @Test
    public void applyDisplayScaleTakesTheFontSettingUpTo1point5() {
        g.a.h.a.a.E(RuntimeEnvironment.getApplication());
        assertEquals(1.2f, fontScaleFor("1.2"), 0f);
        // "2" is above 1.5 and is cut to 1.5; "0" keeps the system scale, which is 1.0 in
        // Robolectric's default configuration.
        assertEquals(1.5f, fontScaleFor("2"), 0f);
        assertEquals(1.0f, fontScaleFor("0"), 0f);
    }
}
