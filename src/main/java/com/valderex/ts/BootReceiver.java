package com.valderex.ts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import androidx.core.content.ContentResolverCompat;

import app.settings.TrafficService;

/**
 * Picks the service to start at boot from the stored user type: 1 is UnicomService, which is started
 * the way FlowRunnerService starts it; 2 (TelecomService) and any other value, including
 * USER_TYPE_UNKNOWN (0), have no monitor to start.
 */
public class BootReceiver extends BroadcastReceiver {
    public static final int USER_TYPE_UNKNOWN = 0;

    public static boolean isReceiverEnabled(Context context) {
        return PackageManager.COMPONENT_ENABLED_STATE_ENABLED ==
                context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BootReceiver.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the service that matches the stored user type
        Class<?> service;
        Cursor cursor = ContentResolverCompat.query(context.getContentResolver(), MyContentProvider.CONTENT_URI,
                new String[]{"user_type"}, null, null, null, null);
        try {
            cursor.moveToFirst();
            int userType = cursor.getInt(cursor.getColumnIndexOrThrow("user_type"));
            service = userType == 1 ? UnicomService.class :
                    userType == 2 ? TelecomService.class : TrafficService.class;
        } finally {
            // Closed in finally so the cursor is released even when the column lookup throws.
            cursor.close();
        }
        if (service == UnicomService.class) FlowRunnerService.startFlow(context);
    }
}
