/*
 * FileProvider whose onCreate passes the application to E and then reports the provider as
 * created.
 */
package xrg.content;

import android.app.Application;

import androidx.core.content.FileProvider;

@SuppressWarnings(value = "unused")
public class ToolsFileProvider extends FileProvider
{

	@Override
	public boolean onCreate() {
		g.a.h.a.a.E((Application) getContext().getApplicationContext());
		return true;
	}
}
