/*
 * Reads the account row through the content provider when subscribed, and emits exactly one value
 * before it completes.
 */
package app.flow.settings;

import android.database.Cursor;

import app.util.AppUtils;

import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;

import io.reactivex.ObservableEmitter;

/**
 * Emits the stored number while the provider row says logged in (state 1), otherwise "".
 */
public class UserInfoSupplier implements g.a.d_2<String> {
	public final MainActivity activity;

	@Override
	public void subscribe(ObservableEmitter<String> emitter) {
		try (Cursor cursor = g.a.h.a.a.z().getContentResolver().query(MyContentProvider.CONTENT_URI, new String[]{"user", "state"}, null, null, null)) {
			// Only the first row of the result is looked at.
			cursor.moveToFirst();
			if (cursor.getInt(cursor.getColumnIndexOrThrow("state")) == 1) {
				emitter.onNext(AppUtils.rsaDecrypt("RSA_PRIVATE_KEY_PLACEHOLDER",
						cursor.getString(cursor.getColumnIndexOrThrow("user"))));
			} else {
				emitter.onNext("");
			}
		}
		// onComplete comes after the try block, so the cursor is already closed when subscribers
		// finish.
		emitter.onComplete();
	}

	public UserInfoSupplier(MainActivity activity) {
		this.activity = activity;
	}
}
