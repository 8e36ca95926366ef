/*
 * Builds a crash report as styled text: a header of crash time, device and app details, then the
 * name and value of each field declared on Build, then the exception's stack trace. The app label,
 * package name and stack trace carry red foreground spans, and the returned builder can be read as
 * plain text or converted with its spans kept.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class CrashReportBuilder {
    static {
        new File(g.a.h.a.a.z().getExternalCacheDir(), "LogUtils.log");
    }

    public static SpannableStringBuilder buildCrashReport(Context context, Throwable throwable) {
        StringWriter writer = new StringWriter();
        // The stack trace is captured as a string here and only added at the end, after its tabs
        // are replaced.
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        String result = writer.toString();
        printWriter.close();

        PackageInfo pi;
        String versionName = "unknown";
        long versionCode = 0;
        PackageManager packageManager = context.getPackageManager();
        // If the package lookup fails, the header shows "unknown" and version code 0.
        try {
            pi = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = pi.versionName;
            // PackageInfoCompat gives the long version code, which on API 28 and later also holds
            // versionCodeMajor.
            versionCode = androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(pi);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("************** Crash Head *****************\n");
        sb.append("Time Of Crash       : ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(System.currentTimeMillis()))
                .append("\n")
                .append("Device Manufacturer : ")
                .append(Build.MANUFACTURER)
                .append("\n")
                .append("Device Model        : ")
                .append(Build.MODEL)
                .append("\n")
                .append("Android Version     : ")
                .append(Build.VERSION.RELEASE)
                .append("\n")
                .append("Android SDK         : ")
                .append(String.valueOf(Build.VERSION.SDK_INT))
                .append("\n");

        sb.append("App Name            : ");
        // Line breaks in the label become spaces so each header entry stays on one line.
        String s = context.getApplicationInfo().loadLabel(packageManager).toString().replace("\n", " ");
        SpannableString appLabel = new SpannableString(s);
        appLabel.setSpan(new ForegroundColorSpan(Color.RED), 0, appLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(appLabel).append("\n");

        sb.append("App PackageName     : ");
        s = context.getPackageName();
        SpannableString appPkg = new SpannableString(s);
        appPkg.setSpan(new ForegroundColorSpan(Color.RED), 0, appPkg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(appPkg).append("\n");

        sb.append("App VersionName     : ")
                .append(versionName).append("\n")
                .append("App VersionCode     : ")
                .append(String.valueOf(versionCode)).append("\n")
                .append("App TargetSdkVersion: ")
                .append(String.valueOf(context.getApplicationInfo().targetSdkVersion)).append("\n");

        sb.append("************** Crash Head *****************\n\n");

        // Each declared field of Build is read statically with get(null); array values such as the
        // ABI lists are joined with ", ".
        Field[] fields = Build.class.getDeclaredFields();
        // Any exception, such as a null field value, ends the whole loop and leaves a trailing
        // "NAME: " with no value, since the name is appended before the read.
        try {
            for (Field field : fields) {
                field.setAccessible(true);
                sb.append(field.getName() + ": ");
                Object object = field.get(null);
                if (object instanceof Object[]) {
                    sb.append(TextUtils.join(", ", (Object[]) object)).append("\n");
                } else {
                    sb.append(field.get(null).toString()).append("\n");
                }
            }
        } catch (Exception ignored) {

        }

        sb.append("\n");
        // Stack trace frame lines begin with a tab; four spaces give them a fixed indent in the
        // report.
        result = result.replace("\t", "    ");
        SpannableString exception = new SpannableString(result);
        exception.setSpan(new ForegroundColorSpan(Color.RED), 0,
                exception.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(exception);
        return sb;
    }
}
