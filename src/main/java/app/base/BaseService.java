/*
 * Base service whose attachBaseContext wraps the incoming context with the app's display scale
 * before the platform stores it.
 */
package app.base;

import android.app.Service;
import android.content.Context;

import app.util.AppUtils;

public abstract class BaseService extends Service
{
    public final Service service = this;

    @Override
    public void attachBaseContext (Context newBase)
    {
        newBase = AppUtils.applyDisplayScale (newBase);
        super.attachBaseContext (newBase);
    }
}
