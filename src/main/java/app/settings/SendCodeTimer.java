/*
 * Reaches the login screen only through callback.host, changing its extraLayout and its
 * countDownTimer field.
 */
package app.settings;

import android.os.CountDownTimer;

import com.valderex.ts.R;

/**
 * The wait before another SMS code may be sent: each tick shows the seconds left under the code
 * field; at the end the send icon comes back and the login screen's timer is cleared, so the icon
 * sends again.
 */
public class SendCodeTimer extends CountDownTimer {
	public final SmsCodeCallback callback;

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division rounds down, e.g. 59900 ms left shows 59.
		callback.host.extraLayout.setHelperText(millisUntilFinished / 1000 + "秒后可重新发送");
	}

	@Override
	public void onFinish() {
		callback.host.extraLayout.setHelperText(null);
		callback.host.extraLayout.setEndIconDrawable(R.drawable.ic_mail);
		callback.host.countDownTimer = null;
	}

	/**
	 * countDownInterval sets the tick rate; with 1000 ms each tick lowers the shown seconds by
	 * one.
	 */
	public SendCodeTimer(SmsCodeCallback callback, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.callback = callback;
	}
}
