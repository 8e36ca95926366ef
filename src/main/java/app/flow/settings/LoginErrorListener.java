/*
 * Used as the error consumer where the stored login is read, so a failing read still reaches
 * handleLoginResult with null, the same call FetchCallback makes on failure.
 */
package app.flow.settings;

import com.valderex.ts.MainActivity;

import io.reactivex.functions.Consumer;

/**
 * A failed read of the stored login counts as logged out, the same as an empty one.
 */
public class LoginErrorListener implements Consumer<Throwable> {
	public final MainActivity activity;

	@Override
	public void accept(Throwable t) {
		activity.handleLoginResult(null, true);
	}

	public LoginErrorListener(MainActivity activity) {
		this.activity = activity;
	}
}
