package app.flow.aidl;

import app.flow.aidl.IFlowServiceCallback;

// The traffic monitor service as its clients (main screen, tile, runner) see it.
interface IFlowService {
    void registerCallback(IFlowServiceCallback callback);
    void unregisterCallback(IFlowServiceCallback callback);
    int getState();
    String getFlowName();
    void setEnabled(boolean enabled);
}
