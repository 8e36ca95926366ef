/*
 * Walks one user session under Robolectric and prints each step. The launcher intent opens
 * MainActivity, and FlowRunnerService.startFlow starts the monitor. A session cookie plus a
 * network callback then make it tick three times, and the FLOW_CLOSE broadcast stops it. All steps
 * share one Monitor, whose UnicomService state, notification and floating window are read after
 * each step.
 */
package com.valderex.ts;

import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import standin.UnicomStandIn;

/**
 * README "Start": starts the app under Robolectric the way a user does, against the stand-in, and
 * prints what it shows. Not a test: its name keeps it out of `mvn -B test`; run it with
 * `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.ProcessEnd.class)
public class StartApp {
    /** Ends the signature check's exit at killProcess, so its System.exit never runs and the JVM goes on. */
    @Implements(Process.class)
    public static class ProcessEnd extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            // The catch in start() relies on this being an IllegalStateException; the message
            // carries the pid.
            throw new IllegalStateException("killProcess(" + pid + ")");
        }
    }

    private static void say(String text) {
        // Newlines become " / " so multi-line notification or window text prints on one line.
        System.out.println("[start] " + text.replace("\n", " / "));
    }

    @Test
    public void start() throws Exception {
        // Same setup order as UnicomServiceTest: UnicomStandIn is started, then reset, before any
        // request.
        UnicomStandIn.start();
        UnicomStandIn.reset();
        // update_time 2 is what makes the ticks below come every 2 s.
        Monitor m = new Monitor().set("update_time", 2);
        Intent launch = m.app.getPackageManager().getLaunchIntentForPackage(m.app.getPackageName());
        say("1. The launcher starts " + launch.getComponent().getClassName());
        try {
            Robolectric.buildActivity(MainActivity.class, launch).setup();
            say("   it opened");
        } catch (IllegalStateException e) {
            say("   The kept signature check (MainActivity.attachBaseContext) closed the app: this build's "
                    + "signature does not match. Its exit was caught at " + e.getMessage() + " so this run goes on.");
        }

        say("2. The monitor, started as the main screen's button and the tile start it (FlowRunnerService.startFlow)");
        m.start();
        // The notification the service passed to startForeground while starting.
        android.app.Notification n = org.robolectric.Shadows.shadowOf(m.service).getLastForegroundNotification();
        say("   UnicomService state " + m.service.state + " (2 = running); foreground notification \""
                + n.extras.getString(android.app.Notification.EXTRA_TITLE) + "\", no text yet; floating window \"" + m.window() + "\"");
        say("   Stored credentials decrypt to \"\" (RSA private-key placeholders), so the session comes from the "
                + "stand-in's SMS login (sendRadomNum, the SMS code, radomLogin) and goes into UnicomService.cookie, "
                + "as the service's login callback puts it there.");
        // The cookie goes in before online(), because the network callback starts the timer whose
        // first tick already queries.
        m.session().online();
        // An array, so the lambda below reads values that change on every tick.
        String[] shown = {m.notification(1), m.window()};
        for (int tick = 1; tick <= 3; tick++) {
            // A tick counts once both notification 1 and the window text differ from what was last
            // shown; await fails after 10 s.
            Monitor.await(() -> !m.notification(1).equals(shown[0]) && !m.window().equals(shown[1]));
            shown[0] = m.notification(1);
            shown[1] = m.window();
            say("   tick " + tick + " (every 2 s): notification \"" + shown[0] + "\"; floating window \"" + shown[1] + "\"");
        }

        say("3. The notification's stop action: broadcast com.valderex.ts.action.FLOW_CLOSE");
        m.app.sendBroadcast(new Intent("com.valderex.ts.action.FLOW_CLOSE"));
        // Leaves 750 ms for the receiver and the delayed state change before the final state is
        // read.
        Monitor.idle(750);
        say("   UnicomService state " + m.service.state + " (4 = stopped); notification "
                + (m.notification(1) == null ? "removed" : "\"" + m.notification(1) + "\"")
                + "; floating window " + (m.window() == null ? "removed" : "\"" + m.window() + "\""));
    }
}
