/*
 * Starts, then briefly runs, a service that binds to UnicomService, switches it on and stops
 * itself. Each start calls the inherited release(), drops the callback and cancels any queued
 * stop, then binds only if no service is held yet. Once onConnected sees a bound service, it calls
 * setEnabled(true) and queues stopRunnable on the main looper six seconds later. onDestroy
 * releases again and removes that queued stop.
 */
package com.valderex.ts;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import app.flow.aidl.IFlowServiceCallback;
import app.settings.BaseUnicomService;

public class FlowRunnerService extends BaseUnicomService {
    public static final String TAG = FlowRunnerService.class.getSimpleName();
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    public static void startFlow(Context context) {
        context.startService(new Intent(context, FlowRunnerService.class));
    }

    public static void sendFlowCloseBroadcast(Context context) {
        // The intent names no component, so it goes to whatever receivers listen for this action;
        // MainActivity sends it to switch the flow off.
        context.sendBroadcast(new Intent("com.valderex.ts.action.FLOW_CLOSE"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        release();
        callback = null;
        // A stop still queued from an earlier start would end this run early.
        handler.removeCallbacks(stopRunnable);
        if (service == null) {
            Intent i = new Intent(this, UnicomService.class);
            i.setAction("com.valderex.ts.SERVICE");
            connection = new Connection();
            bindService(i, connection, BIND_AUTO_CREATE);
        }
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public void onConnected(IFlowServiceCallback.Stub callback) {
        if (service != null) {
            try {
                service.setEnabled(true);
            } catch (RemoteException ignored) {
            }
            handler.postDelayed(stopRunnable, 6 * 1000);
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
        handler.removeCallbacks(stopRunnable);
    }
}
