/*
 * Runs with no visible content. onCreate binds to the flow service through UnicomServiceBinder.
 * Once connected, it reads the service state, closes the monitor for state 2 or starts it for
 * state 4, and finishes. onDestroy releases the binding.
 */
package com.valderex.ts;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

import app.flow.aidl.IFlowServiceCallback;
import app.settings.UnicomServiceBinder;

/**
 * Invisible trampoline the quick-settings tile opens when it may not start the service itself:
 * from the foreground it toggles the monitor as the tile does (2 closes it, 4 starts it), then
 * finishes.
 */
public class TrafficToggleShortcut extends Activity {
    public UnicomServiceBinder stateObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The work happens in onConnected, which runs once the binding reaches the service.
        stateObserver = new UnicomServiceBinder(this) {
            @Override
            public void onConnected(IFlowServiceCallback.Stub connection) {
                try {
                    // States other than 2 and 4 change nothing, and the activity still finishes.
                    switch (service.getState()) {
                        case 2: {
                            FlowRunnerService.sendFlowCloseBroadcast(TrafficToggleShortcut.this);
                            break;
                        }
                        case 4: {
                            FlowRunnerService.startFlow(TrafficToggleShortcut.this);
                            break;
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Finishes after any state, and also after a RemoteException, so the trampoline
                // never stays open.
                finish();
            }
        };
        stateObserver.attach(null);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the attach call in onCreate, so the binding ends with the activity.
        stateObserver.detach();
        super.onDestroy();
    }
}
