/*
 * A Quick Settings tile that mirrors and toggles the flow service. attachBaseContext builds the
 * callback and the binder once. onStartListening attaches the callback and onStopListening
 * detaches it, so the tile is updated only while it is shown. A click reads the state column from
 * the settings provider: if it is not 1, MainActivity opens; otherwise the service's current state
 * decides whether the flow is stopped or started.
 */
package com.valderex.ts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.core.content.ContentResolverCompat;

import app.flow.aidl.IFlowService;
import app.flow.aidl.IFlowServiceCallback;
import app.settings.UnicomServiceBinder;

import java.lang.ref.WeakReference;

public class TrafficTileService extends TileService {
    public final static int FLAG_NONE = 0;
    public TileStateCallback tileCallback;
    public UnicomServiceBinder stateObserver;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        tileCallback = new TileStateCallback(this);
        // On connection the current service state is pushed into the callback at once, so the tile
        // is correct before any change is reported.
        stateObserver = new UnicomServiceBinder(base) {
            @Override
            public void onConnected(IFlowServiceCallback.Stub connection) {
                try {
                    connection.onStateChanged(service.getState());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onClick() {
        super.onClick();
        // On a locked device the toggle runs only after the user unlocks.
        if (isLocked()) {
            unlockAndRun(new Runnable() {
                @Override
                public void run() {
                    toggleService();
                }
            });
        } else {
            toggleService();
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        stateObserver.attach(tileCallback);
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        stateObserver.detach();
    }

    public final void toggleService() {
        boolean flag = false;
        try (Cursor cursor = ContentResolverCompat.query(getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"state"}, null, null, null, null)
        ) {
            // Reads the first row, which MyContentProvider.onCreate seeds.
            cursor.moveToFirst();
            int state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
            flag = (state == 1);
        }
        if (!flag) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is required to start an activity from a service context; this call also
            // collapses the panel.
            startActivityAndCollapse(intent);
            return;
        }
        IFlowService service = stateObserver.service;
        // Until the binder has connected, a click with the feature on does nothing.
        if (service == null) return;
        try {
            int state = service.getState();
            // These are the same codes the tile callback uses: 2 (running) sends the close
            // broadcast and 4 (stopped) starts the flow. Other states are ignored.
            switch (state) {
                case 2: {
                    FlowRunnerService.sendFlowCloseBroadcast(this);
                    break;
                }
                case 4: {
                    FlowRunnerService.startFlow(this);
                    break;
                }
            } // end of switch
        } catch (IllegalStateException ignored) {
            // When the service call throws IllegalStateException, the TrafficToggleShortcut
            // activity is launched instead.
            Intent intent = new Intent(this, TrafficToggleShortcut.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static class TileStateCallback extends IFlowServiceCallback.Stub {
        /**
         * Held weakly so the binder stub does not keep the tile service reachable; once the
         * service is collected, onStateChanged returns early.
         */
        public final WeakReference<TrafficTileService> serviceRef;

        public TileStateCallback(TrafficTileService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void onStateChanged(int state) {
            TrafficTileService service = serviceRef.get();
            if (service == null) return;
            Tile qsTile = service.getQsTile();
            //服务状态 2 为开启, 4 为关闭, 其余为不可用
            switch (state) {
                case 2: {
                    qsTile.setState(Tile.STATE_ACTIVE);
                    break;
                }
                case 4: {
                    qsTile.setState(Tile.STATE_INACTIVE);
                    break;
                }
                default: {
                    qsTile.setState(Tile.STATE_UNAVAILABLE);
                    break;
                }
            }
            // setState changes only the local Tile object; updateTile publishes it.
            qsTile.updateTile();
        }

        @Override
        public void onMessage(String message) {

        }
    }
}
