package app.flow.aidl;

// What the traffic monitor service tells its clients: each state change and each query's result.
interface IFlowServiceCallback {
    void onStateChanged(int state);
    void onMessage(String message);
}
