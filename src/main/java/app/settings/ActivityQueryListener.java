/*
 * Forwards each value from an RxJava stream to the activity's handleLoginResult, cast to a String
 * and flagged as empty when it has zero length.
 */
package app.settings;

import com.valderex.ts.MainActivity;

public class ActivityQueryListener implements io.reactivex.functions.Consumer {
    private final MainActivity activity;

    @Override
    public void accept(Object o) {
        String query = (String) o;
        activity.handleLoginResult(query, query.length() == 0);
    }

    public ActivityQueryListener(MainActivity activity) {
        this.activity = activity;
    }
}
