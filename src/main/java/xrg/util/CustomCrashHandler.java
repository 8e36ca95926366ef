/*
 * Keeps the uncaught-exception handler that was the default when the class loaded, and an activity
 * that renders an HTML crash report taken from its launching intent.
 */
package xrg.util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.valderex.ts.R;

/**
 * Keeps the handler that was the default before the app installed its own, and holds the screen
 * that shows a crash report.
 */
public class CustomCrashHandler
{

	/**
	 * Captured when the class loads, so loading it before the app's handler is installed keeps the
	 * system's handler as the fallback.
	 */
	public static Thread.UncaughtExceptionHandler defaultExceptionHandler;

	static {
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Shows the HTML report passed in the "crash_info" extra.
	 */
	public static class CrashActiviy extends Activity
	{

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_crash);
			TextView crashInfo = findViewById(R.id.crash_info);
			// Legacy mode puts a blank line between block elements, so the paragraphs of the
			// report stay visibly apart.
			crashInfo.setText(HtmlCompat.fromHtml(getIntent().getStringExtra("crash_info"), HtmlCompat.FROM_HTML_MODE_LEGACY));
		}
	}
}
