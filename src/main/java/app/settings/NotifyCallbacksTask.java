/*
 * Sends the service's extraJson, as a string, to each callback registered with TrafficService, and
 * does nothing while subscriberCount is zero or less.
 */
package app.settings;

public class NotifyCallbacksTask implements Runnable {
    public final TrafficService notifier;
    @Override
    public void run() {
        if (notifier.subscriberCount > 0) {
            final int num = notifier.callbacks.beginBroadcast();
            for (int i = 0; i < num; i++) {
                try {
                    // An exception from one callback is swallowed, so the remaining callbacks
                    // still get the message and finishBroadcast still runs.
                    notifier.callbacks.getBroadcastItem(i).onMessage(notifier.extraJson.toString());
                } catch (Exception ignored) {
                }
            }
            notifier.callbacks.finishBroadcast();
        }
    }

    public NotifyCallbacksTask(TrafficService notifier) {
        this.notifier = notifier;
    }
}
