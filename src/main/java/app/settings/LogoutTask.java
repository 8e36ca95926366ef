/*
 * Blanks the account fields of the provider row when subscribed, and emits true once the update
 * call returns, whatever count it gives.
 */
package app.settings;

import android.content.ContentValues;

import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;

import io.reactivex.ObservableEmitter;

/**
 * Logs out on the device: the stored account (number, SMS code, token, cookie and account type) is
 * blanked. The caller then sets state 0 and shows the logged-out screen.
 */
public class LogoutTask implements g.a.d_2<Boolean> {
	public final MainActivity activity;

	@Override
	public void subscribe(ObservableEmitter<Boolean> emitter) {
		ContentValues values = new ContentValues(5);
		values.put("user", "");
		values.put("extra", "");
		values.put("token", "");
		values.put("cookie", "");
		// state is not written here, so the row still reads as logged in until the caller sets it
		// to 0.
		values.put("user_type", 0);
		g.a.h.a.a.z().getContentResolver().update(MyContentProvider.CONTENT_URI, values, null, null);
		emitter.onNext(true);
		emitter.onComplete();
	}

	public LogoutTask(MainActivity activity) {
		this.activity = activity;
	}
}
