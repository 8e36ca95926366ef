/*
 * Runs in three steps: parse reads the login response and, on success, writes the encrypted
 * account into the provider row, and then onSuccess or onError reports to
 * MainActivity.handleLoginResult with true as the second argument. parse returns null instead of
 * throwing for a refused login, so a refusal and a thrown error both reach the activity as a null
 * user.
 */
package app.flow.settings;

import android.content.ContentValues;

import app.net.CookieHeader;
import app.net.HttpRequester;
import app.util.AppUtils;

import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Reads the answer of the login request MainActivity.fetchFlowInfo sends. Code 0 with token_online
 * stores the account (user, token and cookie RSA-encrypted with the public key, user_type 1, state
 * 1) and yields the number the cookie c_mobile names; any other answer yields null. Either way the
 * result goes to handleLoginResult, where null means the login failed.
 */
public class FetchCallback extends HttpRequester.ResponseHandler<String> {
	public static final String PUBLIC_KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAPGHhHDQC9YoWb2QPiMQca51qniTCXSoirSiNW8hhRuZAs/bErDhZdTC9GKD2VXbAagILCpXL8kO5Ff7vDPpdFUCAwEAAQ==";
	public final MainActivity activity;

	@Override
	public String parse(Response response) throws IOException {
		// The body can be read only once, so the whole string is taken here before any check.
		JSONObject jsonObject = g.a.h.a.a.K(response.body().string());
		if (jsonObject == null || jsonObject.optInt("code") != 0 || !jsonObject.has("token_online")) {
			return null;
		}
		// Cookies are read only after a success answer, so a refused login writes nothing to the
		// provider.
		CookieHeader cookies = new CookieHeader(response);
		String user = cookies.getCookieValue("c_mobile");
		ContentValues values = new ContentValues(5);
		values.put("user", AppUtils.rsaEncrypt(PUBLIC_KEY, user));
		values.put("token", AppUtils.rsaEncrypt(PUBLIC_KEY, jsonObject.optString("token_online")));
		values.put("cookie", AppUtils.rsaEncrypt(PUBLIC_KEY, cookies.toString()));
		values.put("user_type", 1);
		values.put("state", 1);
		// With a null selection the update touches every row of the table, as
		// BaseContentProvider.update does for any null selection.
		g.a.h.a.a.z().getContentResolver().update(MyContentProvider.CONTENT_URI, values, null, null);
		return user;
	}

	@Override
	public void onSuccess(String user) {
		activity.handleLoginResult(user, true);
	}

	@Override
	public void onError(Throwable t) {
		activity.handleLoginResult(null, true);
	}

	public FetchCallback(MainActivity activity) {
		this.activity = activity;
	}
}
