/*
 * Application base that, before its superclass onCreate runs, gives each process its own WebView
 * data directory on API 28 and up. It installs a CrashHandler writing to crashLog.trace in the
 * external cache directory as the default uncaught-exception handler, passes itself to E, and
 * applies dynamic colors to its activities.
 */
package xrg.base;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

import app.util2.CrashHandler;

import androidx.multidex.MultiDexApplication;

import java.io.File;

import xrg.util.CustomCrashHandler;

@SuppressWarnings("unused")
public class BaseMultiDexApplication extends MultiDexApplication
{

	@Override
	public void onCreate() {
		if (Build.VERSION.SDK_INT >= 28) {
			// On API 28 and up WebView will not share one data directory across processes, so the
			// process name keeps the directories apart.
			WebView.setDataDirectorySuffix(Application.getProcessName());
		}
		final Thread.UncaughtExceptionHandler defaultExceptionHandler = CustomCrashHandler.defaultExceptionHandler;
		CrashHandler exceptionHandler = new CrashHandler(this, new File(getExternalCacheDir(), "crashLog.trace"));
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		g.a.h.a.a.E(this);
		com.google.android.material.color.DynamicColors.applyToActivitiesIfAvailable(this);
		super.onCreate();
	}
}
