/*
 * Handles a login response. On code 0 with token_online, it stores the RSA-encrypted token and the
 * response cookie through the content provider, keeps the cookie on the service, calls
 * queryPackageFlow and yields 0. Code 1 with a type field yields 2, and anything else yields 1.
 * onSuccess restarts login on 1 and reports a login-count limit on 2, while onError reports that
 * getting the cookie failed.
 */
package app.settings;

import android.content.ContentValues;
import android.widget.TextView;

import app.net.CookieHeader;
import app.net.HttpRequester;
import app.util.AppUtils;

import com.valderex.ts.MyContentProvider;
import com.valderex.ts.UnicomService;

import java.io.IOException;

import org.json.JSONObject;

public class LoginCookieCallback extends HttpRequester.ResponseHandler<Integer> {
	public final UnicomService task;

	@Override
	public Integer parse(okhttp3.Response response) throws IOException {
		JSONObject jsonObject = g.a.h.a.a.K(response.body().string());
		if (jsonObject != null) {
			if (jsonObject.optInt("code") == 0) {
				if (jsonObject.has("token_online")) {
					// The capacity of 2 matches the two values stored here, token and cookie.
					ContentValues values = new ContentValues(2);

					values.put("token", AppUtils.rsaEncrypt(
							"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAPGHhHDQC9YoWb2QPiMQca51qniTCXSoirSiNW8hhRuZAs/bErDhZdTC9GKD2VXbAagILCpXL8kO5Ff7vDPpdFUCAwEAAQ==",
							jsonObject.optString("token_online")
					));

					// task.cookie is set before the encryption below, because the stored cookie
					// value is read from this field.
					task.cookie = new CookieHeader(response).toString();

					values.put("cookie", AppUtils.rsaEncrypt(
							"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAPGHhHDQC9YoWb2QPiMQca51qniTCXSoirSiNW8hhRuZAs/bErDhZdTC9GKD2VXbAagILCpXL8kO5Ff7vDPpdFUCAwEAAQ==",
							task.cookie
					));

					task.getContentResolver()
							.update(MyContentProvider.CONTENT_URI, values, null, null);

					// The package-flow query runs only after the new cookie has been written to
					// the provider and the service.
					task.queryPackageFlow();

					return 0;
				}
			} else if (jsonObject.optInt("code") == 1 && jsonObject.has("type")) {
				return 2;
			}
		}

		return 1;
	}

	@Override
	public void onSuccess(Integer integer) {
		if (integer == 1) {
			// Result 1 covers a null result from K, a code other than 0 or 1, code 1 without type,
			// and code 0 without token_online; every one of these restarts login.
			task.login(false, true);
		} else if (integer == 2) {
			String text = "登录次数限制";
			TextView view = task.trafficView;
			// when the status view exists it shows the text and the notification gets null
			if (view != null) {
				view.setText("登录次数限制");
				text = null;
			}
			task.setNotificationText(text);
		}
	}

	@Override
	public void onError(Throwable t) {
		// As in the limit case, the message goes to the traffic view when that view exists, and
		// otherwise to the notification.
		String text = "获取Cookie失败";
		TextView view = task.trafficView;
		if (view != null) {
			view.setText("获取Cookie失败");
			text = null;
		}
		task.setNotificationText(text);
	}

	public LoginCookieCallback(UnicomService task) {
		this.task = task;
	}
}
