/*
 * Handles an SMS-code request. parse passes on the body of an HTTP 200 response and returns null
 * for any other status. onSuccess shows the server's rsp_desc in a toast and, on rsp_code "0000",
 * switches the end icon and starts a countdown. onError appends the failure message in red to the
 * log view.
 */
package app.settings;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import app.net.HttpRequester;

import com.valderex.ts.R;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.Response;

public class SmsCodeCallback extends HttpRequester.ResponseHandler<String> {
	public final UnicomLoginFragment host;

	@Override
	public String parse(Response response) throws IOException {
		return response.code() == 200 ? response.body().string() : null;
	}

	@Override
	public void onSuccess(String rspBody) {
		final String errorMsg = host.getString(R.string.send_failed);
		// The send_failed text stays only when the result of K is null; otherwise rsp_desc
		// replaces it, even when the code shows a failure.
		String msg = errorMsg;

		JSONObject jsonObject = g.a.h.a.a.K(rspBody);
		if (jsonObject != null) {
			msg = jsonObject.optString("rsp_desc");
			if (jsonObject.optString("rsp_code").equals("0000")) {
				host.extraLayout.setEndIconDrawable(R.drawable.ic_mail_open);
				// 60L * 1000 gives a 60000 ms countdown that ticks every 1000 ms, so there are 60
				// ticks.
				host.countDownTimer = new SendCodeTimer(
						this, 60L * 1000, 1000
				).start();
			}
		}

		Toast.makeText(host.mActivity.getApplicationContext(),
				msg, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void onError(Throwable t) {
		host.logView.append("\n\n");
		SpannableStringBuilder spannable = new SpannableStringBuilder()
				.append("发送短信验证码失败: ").append(t.getMessage());
		// The red span covers the whole built text, the prefix and the message alike, and not the
		// blank lines appended just before it.
		spannable.setSpan(
				new ForegroundColorSpan(Color.RED),
				0, spannable.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		host.logView.append(spannable);
	}

	public SmsCodeCallback(UnicomLoginFragment host) {
		this.host = host;
	}
}
