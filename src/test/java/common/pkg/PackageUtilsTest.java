/*
 * Checks PackageUtils against Robolectric's package manager. getAppInfo hashes a package's first
 * signature as lowercase MD5 hex, and reads the signatures again when the PackageInfo it is given
 * has none. isInstalled answers from the installed packages. uninstall starts ACTION_DELETE with a
 * package: URI from the Activity passed in.
 */
package common.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {

    @Test
    public void hashIsTheMd5OfTheFirstSignatureReadAgainWhenMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.valderex.flow";
        // MD5("abc"): its second byte 0x01 keeps its leading zero
        other.signatures = new Signature[] {new Signature("abc".getBytes()), new Signature("xyz".getBytes())};
        // Registers the info so pm.getPackageInfo can return it below.
        Shadows.shadowOf(pm).installPackage(other);
        PackageInfo withoutSignatures = pm.getPackageInfo("com.valderex.flow", 0);
        // Nulled so getAppInfo has to fetch the signatures from pm; the hash still comes from the
        // first of the two.
        withoutSignatures.signatures = null;
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                PackageUtils.getAppInfo(app, "com.valderex.flow", pm, withoutSignatures).signatureHash);

        // the app itself as Robolectric installs it: no signature, so the launch check fails
        assertNull(PackageUtils.getAppInfo(app, "com.valderex.ts", pm, pm.getPackageInfo("com.valderex.ts", 0)).signatureHash);

        assertTrue(PackageUtils.isInstalled(app, "com.valderex.ts"));
        assertTrue(PackageUtils.isInstalled(app, "com.valderex.flow"));
        // A package never installed here gives false.
        assertFalse(PackageUtils.isInstalled(app, "com.valderex.traffic"));
    }

    @Test
    public void uninstallOpensTheSystemPrompt() {
        Activity host = Robolectric.setupActivity(Activity.class); // MainActivity passes itself
        PackageUtils.uninstall(host, "com.valderex.traffic");
        // The prompt goes through the host's startActivity, so the host's shadow records it.
        Intent prompt = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, prompt.getAction());
        assertEquals("package:com.valderex.traffic", prompt.getDataString());
    }
}
