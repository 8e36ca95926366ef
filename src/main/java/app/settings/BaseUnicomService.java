/*
 * Abstract base for a service that binds to an IFlowService, registers a callback stub with it
 * once connected, and removes that registration on disconnect or release. The inner Connection
 * fills binder and service when the system connects, links this object for death notice, then
 * calls onConnected. The public fields are shared by Connection and release, and the registered
 * flag stops the callback from being registered or unregistered twice. Subclasses assign callback
 * and connection themselves and override the empty hooks.
 */
package app.settings;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.flow.aidl.IFlowService;
import app.flow.aidl.IFlowServiceCallback;

public abstract class BaseUnicomService extends Service implements IBinder.DeathRecipient {
    public static final String TAG = BaseUnicomService.class.getSimpleName();
    public IFlowServiceCallback.Stub callback;
    public IBinder binder;
    public IFlowService service;
    public boolean registered;
    public Connection connection;


    public void onConnected(IFlowServiceCallback.Stub client) {}

    @Override
    public void binderDied() {}

    public void onDisconnected() {}

    public class Connection implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                binder = iBinder;
                iBinder.linkToDeath(BaseUnicomService.this, 0);
                service = IFlowService.Stub.asInterface(iBinder);
                // Registration is skipped when callback is still null at connect time, and a
                // failed registerCallback leaves registered false.
                if (service != null && callback != null && !registered) {
                    try {
                        service.registerCallback(callback);
                        registered = true;
                    } catch (Exception ignored) {}
                }

                // onConnected runs even when registration failed or was skipped, so the hook may
                // receive a null callback.
                onConnected(callback);
            }catch (RemoteException ignored) {}
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (service != null && callback != null && registered) {
                try {
                    service.unregisterCallback(callback);
                } catch (Exception ignored) {}
                // registered is cleared even when unregisterCallback threw, because the connection
                // is gone either way.
                registered = false;
            }
            // onDisconnected runs before service and binder are cleared, so the hook can still
            // read them.
            onDisconnected();
            service = null;
            binder = null;
        }
    }

    public void release() {
        if (service != null && callback != null && registered) {
            try {
                service.unregisterCallback(callback);
            } catch (Exception ignored) {}
            registered = false;
        }
        // Unregistering must come first while service is still set; after that the callback is
        // dropped, the connection unbound and the death link removed.
        callback = null;
        if (connection != null) {
            try{
                unbindService(connection);
            }catch (Exception ignored) {}
            connection = null;
        }
        if (binder != null) {
            binder.unlinkToDeath(this, 0);
            binder = null;
        }
        service = null;
    }
}
