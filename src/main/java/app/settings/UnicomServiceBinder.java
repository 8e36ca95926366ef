/*
 * Context wrapper that binds to UnicomService, keeps one IFlowServiceCallback stub registered with
 * it, and unbinds on request. attach swaps in a callback and starts binding when no service is
 * connected. The Connection then links death notice, registers the callback and calls onConnected,
 * while detach undoes all of it. registerCallback and unregisterCallback share the registered
 * flag, so neither makes its remote call twice in a row.
 */
package app.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.flow.aidl.IFlowService;
import app.flow.aidl.IFlowServiceCallback;

import com.valderex.ts.UnicomService;

public class UnicomServiceBinder extends ContextWrapper implements IBinder.DeathRecipient {
    public static final String TAG = UnicomServiceBinder.class.getSimpleName();
    public IFlowServiceCallback.Stub callback;
    public IBinder binder;
    public IFlowService service;
    public boolean registered;
    public Connection connection;

    /**
     * base is the context used for bindService and unbindService.
     */
    public UnicomServiceBinder(Context base) {
        super(base);
    }

    @Override
    public void binderDied() {}

    public void onConnected(IFlowServiceCallback.Stub client) {}

    public class Connection implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                binder = iBinder;
                iBinder.linkToDeath(UnicomServiceBinder.this, 0);
                service = IFlowService.Stub.asInterface(iBinder);
                // registerCallback does nothing when attach has not yet set a callback.
                registerCallback();
                onConnected(callback);
            }catch (RemoteException ignored) {}
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            unregisterCallback();
            service = null;
            binder = null;
        }
    }

    public void attach(IFlowServiceCallback.Stub callback) {
        // The callback being replaced is unregistered, so detach later leaves none behind.
        unregisterCallback();
        this.callback = callback;
        if (service == null) {
            // A binding still waiting to connect is not made twice.
            if (connection != null) return;
            Intent intent = new Intent(this, UnicomService.class);
            intent.setAction("com.valderex.ts.SERVICE");
            connection = new Connection();
            // BIND_AUTO_CREATE starts the service if it is not running; the Intent names
            // UnicomService explicitly.
            bindService(intent, connection, BIND_AUTO_CREATE);
        }
    }

    public void detach() {
        unregisterCallback();
        callback = null;
        if (connection != null) {
            try{
                // Failures from unbindService, for example on a connection that never bound, are
                // swallowed so detach still clears the rest of the state.
                unbindService(connection);
            }catch (Exception ignored) {}
            connection = null;
        }
        if (binder != null) {
            // The death link is removed before binder is dropped, because afterwards no reference
            // remains to unlink it.
            binder.unlinkToDeath(this, 0);
            binder = null;
        }
        service = null;
    }

    public void registerCallback() {
        if (service != null && callback != null && !registered) {
            try {
                service.registerCallback(callback);
            } catch (Exception ignored) {
                // On failure registered stays false, so a later call tries again.
                return;
            }
            registered = true;
        }
    }

    public void unregisterCallback() {
        if (service != null && callback != null && registered) {
            try {
                service.unregisterCallback(callback);
            } catch (Exception ignored) {}
            // registered is cleared even when the remote call threw, so the next connection
            // registers again.
            registered = false;
        }
    }
}
