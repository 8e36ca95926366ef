/*
 * Checks under Robolectric that the application the manifest names is a BaseMultiDexApplication
 * and that it leaves two process-wide things ready. The default PrefsCache writes through to the
 * "settings" preferences file, and the default uncaught-exception handler is a CrashHandler that
 * logs into the external cache.
 */
package xrg.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.prefs.PrefsCache;
import app.util2.CrashHandler;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseMultiDexApplicationTest {

    /** The manifest's Application sets the context holder and installs the crash handler. */
    @Test
    public void onCreateLeavesPrefsCacheUsableAndTheCrashHandlerInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseMultiDexApplication);
        assertSame(app, g.a.h.a.a.z());
        PrefsCache.instances.clear(); // as in a new process: Robolectric keeps statics between tests
        PrefsCache settings = PrefsCache.getDefault();
        assertTrue(settings.prefs.edit().putLong("app_first_run", 5L).commit());
        // The default cache must be the very instance that open returns for "settings" in mode 0,
        // so both ways in share one preferences object.
        assertSame(settings, PrefsCache.open("settings", 0));
        assertEquals(5L, app.getSharedPreferences("settings", 0).getLong("app_first_run", -1));
        // If some other handler is installed, the cast throws ClassCastException and fails the
        // test.
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        assertEquals(new File(app.getExternalCacheDir(), "crashLog.trace"), handler.logFile);
    }
}
