/*
 * Handles an uncaught exception by building a styled crash report, saving its plain text to
 * logFile, starting the crash screen with the report as HTML and ending the process; if any step
 * throws, the original exception goes to CustomCrashHandler's default handler when one is set.
 */
package app.util2;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TypefaceSpan;

import androidx.core.text.HtmlCompat;

import app.storage.compat.FileUtils2;

import java.io.File;

import xrg.util.CustomCrashHandler;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Application application;
    public final File logFile;

    public CrashHandler(Application application, File logFile) {
        this.application = application;
        this.logFile = logFile;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            showCrashReport(e);
        } catch (Throwable ex) {
            // The original exception e is forwarded, not ex; with no default handler nothing more
            // runs.
            if (CustomCrashHandler.defaultExceptionHandler != null) {
                CustomCrashHandler.defaultExceptionHandler.uncaughtException(t, e);
            }
        }
    }

    public final void showCrashReport(final Throwable throwable) {
        final SpannableStringBuilder writer = CrashReportBuilder.buildCrashReport(application, throwable);
        FileUtils2.writeString(logFile, writer.toString());

        // Lets toHtml mark the whole report monospace alongside the builder's red spans.
        writer.setSpan(new TypefaceSpan("monospace"), 0, writer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final Intent intent = new Intent(application, CustomCrashHandler.CrashActiviy.class);
        // NEW_TASK is required to start an activity from an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("crash_info", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                HtmlCompat.toHtml(writer, HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL) : Html.toHtml(writer));

        // Skips the start when nothing resolves the intent, avoiding ActivityNotFoundException;
        // the process ends either way.
        if (intent.resolveActivity(application.getPackageManager()) != null) {
            application.startActivity(intent);
        }
        Process.killProcess(Process.myPid());
        System.exit(10);
    }
}
