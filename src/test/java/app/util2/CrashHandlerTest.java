/*
 * Raises an exception through the default uncaught exception handler and checks what
 * CustomCrashHandler leaves behind. The exception is passed on to its static
 * defaultExceptionHandler, a crashLog.trace report is written to the external cache dir, and an
 * intent for CrashActiviy is started whose activity shows the trace. The ProcessEnd shadow stops
 * the run at killProcess by throwing.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import app.storage.compat.FileUtils2;

import com.valderex.ts.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import xrg.util.CustomCrashHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrashHandlerTest.ProcessEnd.class)
public class CrashHandlerTest {

    /** Ends CrashHandler at killProcess, so its System.exit never runs in the test JVM. */
    @Implements(Process.class)
    public static class ProcessEnd extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            throw new IllegalStateException("killProcess " + pid);
        }
    }

    @Test
    public void uncaughtExceptionWritesTheReportAndStartsTheCrashActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Throwable[] passedOn = new Throwable[1];
        // The field is static, so it is restored in finally; otherwise later tests in the same JVM
        // would still reach this lambda.
        Thread.UncaughtExceptionHandler saved = CustomCrashHandler.defaultExceptionHandler;
        // Captures the throwable instead of handing it to the platform's handler.
        CustomCrashHandler.defaultExceptionHandler = (t, e) -> passedOn[0] = e;
        Throwable crash = new IllegalArgumentException("boom");
        try {
            // There is no catch here, so the test goes on only if this call returns normally
            // despite killProcess throwing.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            CustomCrashHandler.defaultExceptionHandler = saved;
        }
        // reached only through the process end, which the shadow turns into an exception
        assertSame(crash, passedOn[0]);

        // readString would give null if no report had been written, and startsWith would then
        // throw.
        String report = FileUtils2.readString(new File(app.getExternalCacheDir(), "crashLog.trace"));
        assertTrue(report.startsWith("************** Crash Head *****************\nTime Of Crash"));
        assertTrue(report.contains("App PackageName     : com.valderex.ts\n"));
        // The trace has the exception line followed by a frame indented four spaces, and its first
        // frame is in this test class.
        assertTrue(report.contains("java.lang.IllegalArgumentException: boom\n    at app.util2.CrashHandlerTest"));

        Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(CustomCrashHandler.CrashActiviy.class.getName(), started.getComponent().getClassName());
        // Together the three flags start the activity in a new task and clear whatever that task
        // held.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags());
        // Building the activity from the captured intent shows that the text it carried reaches
        // crash_info.
        TextView info = Robolectric.buildActivity(CustomCrashHandler.CrashActiviy.class, started).setup().get()
                .findViewById(R.id.crash_info);
        assertTrue(info.getText().toString().contains("java.lang.IllegalArgumentException: boom"));
    }
}
