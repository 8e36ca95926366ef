package app.settings;

import android.database.Cursor;

import app.net.HttpRequester;
import app.util.AppUtils;

import com.valderex.ts.MyContentProvider;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the stored account and queues two POST requests whose handlers fill the fragment's text
 * views. It then stops the refresh indicator once the loader clears.
 */
public class UsageFetcher implements g.a.d_2<Void> {
	public final TrafficFragment fragment;

	@Override
	public void subscribe(ObservableEmitter<Void> emitter) {
		try (Cursor cursor = fragment.getContentResolver().query(MyContentProvider.CONTENT_URI, new String[]{"user", "cookie"}, null, null, null)) {
			cursor.moveToFirst();

			// Both stored columns are RSA-encrypted; they are decrypted here with the private key.
			String phone = AppUtils.rsaDecrypt("RSA_PRIVATE_KEY_PLACEHOLDER",
					cursor.getString(cursor.getColumnIndexOrThrow("user")));
			String cookie = AppUtils.rsaDecrypt("RSA_PRIVATE_KEY_PLACEHOLDER",
					cursor.getString(cursor.getColumnIndexOrThrow("cookie")));

			OkHttpClient.Builder infoClientBuilder = new OkHttpClient.Builder();
			Request.Builder infoRequestBuilder = new Request.Builder();
			FormBody.Builder infoFormBuilder = new FormBody.Builder();
			HttpUrl.Builder infoUrlBuilder = HttpUrl.get("https://m.client.10010.com/mobileserviceimportant/home/queryUserInfoSeven").newBuilder();
			HttpUrl.Builder infoUrl = infoUrlBuilder.build().newBuilder();
			infoFormBuilder.add("currentPhone", phone);
			infoFormBuilder.add("showType", "00");
			infoFormBuilder.add("desmobile", phone);
			infoFormBuilder.add("version", "android@9.0300");
			infoRequestBuilder.header("User-Agent", AppGlobals.userAgent);
			infoClientBuilder.followRedirects(false);
			// Two Cookie values are sent: the stored session cookie and devicedId from the device
			// hash.
			infoRequestBuilder.addHeader("Cookie", cookie);
			infoRequestBuilder.addHeader("Cookie", "devicedId=" + AppGlobals.deviceHash);
			infoRequestBuilder.method("POST", infoFormBuilder.build());
			infoRequestBuilder.url(infoUrl.build());

			fragment.loader.add(new HttpRequester(
					infoClientBuilder.build(), infoRequestBuilder.build()
			).fetchOn(fragment.scheduler, new HttpRequester.ResponseHandler<JSONObject>() {
				@Override
				public JSONObject parse(Response response) throws IOException {
					return g.a.h.a.a.K(response.body().string());
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					// Only code "Y" is read. dataList items are matched by type, and unknown types
					// are skipped.
					if (jsonObject != null && "Y".equals(jsonObject.optString("code"))) {
						JSONArray dataList = jsonObject.optJSONObject("data").optJSONArray("dataList");

						if (dataList != null && dataList.length() > 0) {
							for (int i = 0, size = dataList.length(); i < size; ++i) {
								JSONObject dataItem = dataList.optJSONObject(i);

								switch (dataItem.optString("type")) {
									case "point":
										fragment.pointsText.setText(dataItem.optString("number"));
										break;

									// Fee and voice show number followed by unit, e.g. "30" and
									// "min" show "30min".
									case "fee":
										fragment.balanceText.setText(dataItem.optString("number"));
										fragment.balanceText.append(dataItem.optString("unit"));
										break;

									case "voice":
										fragment.voiceText.setText(dataItem.optString("number"));
										fragment.voiceText.append(dataItem.optString("unit"));
										break;
								}
							}
						}
					}
				}

				@Override
				public void onError(Throwable t) {
					// Any failure of this request sets all three of its values to "-".
					fragment.balanceText.setText("-");
					fragment.voiceText.setText("-");
					fragment.pointsText.setText("-");
				}
			}));

			OkHttpClient.Builder totalClientBuilder = new OkHttpClient.Builder();
			Request.Builder totalRequestBuilder = new Request.Builder();
			FormBody.Builder totalFormBuilder = new FormBody.Builder();
			HttpUrl.Builder totalUrlBuilder = HttpUrl.get("https://m.client.10010.com/mobileService/customer/query/getMyUnicomDateTotle.htm").newBuilder();
			HttpUrl.Builder totalUrl = totalUrlBuilder.build().newBuilder();
			totalFormBuilder.add("yw_code", "");
			totalFormBuilder.add("mobile", phone);
			totalFormBuilder.add("version", "android@9.0300");
			totalRequestBuilder.header("User-Agent", AppGlobals.userAgent);
			totalClientBuilder.followRedirects(false);
			totalRequestBuilder.addHeader("Cookie", cookie);
			totalRequestBuilder.addHeader("Cookie", "devicedId=" + AppGlobals.deviceHash);
			totalRequestBuilder.method("POST", totalFormBuilder.build());
			totalRequestBuilder.url(totalUrl.build());

			fragment.loader.add(new HttpRequester(
					totalClientBuilder.build(), totalRequestBuilder.build()
			).fetchOn(fragment.scheduler, new HttpRequester.ResponseHandler<JSONObject>() {
				@Override
				public JSONObject parse(Response response) throws IOException {
					return g.a.h.a.a.K(response.body().string());
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					if (jsonObject != null) {
						JSONArray array = jsonObject.optJSONArray("buttom");
						if (array != null && array.length() > 0) {
							for (int i = 0, size = array.length(); i < size; ++i) {
								JSONObject buttom = array.optJSONObject(i);
								// Entries are matched by id: "0002" fills gold coins, "0003" fills
								// user points, and others are ignored.
								if ("0002".equals(buttom.optString("id"))) {
									fragment.goldCoinsText.setText(buttom.optString("value"));
								} else if ("0003".equals(buttom.optString("id"))) {
									fragment.userPointsText.setText(buttom.optString("value"));
								}
							}
						}

						array = jsonObject.optJSONArray("top");
						if (array != null && array.length() > 0) {
							for (int i = 0, size = array.length(); i < size; ++i) {
								JSONObject obj = array.optJSONObject(i);
								if (obj.optString("name").equals("myWords")) {
									String text = obj.optString("value");
									// This keeps the last "剩" through the last "天" and removes
									// "余", e.g. "合约剩余120天" becomes "剩120天".
									if (text.contains("剩余")) {
										fragment.useTimeTitle.setText("合约");
										fragment.useTimeText.setText(
												text.substring(
														text.lastIndexOf("剩"),
														text.lastIndexOf("天") + 1
												).replace("余", ""));
									} else {
										fragment.useTimeTitle.setText("在网");
										// Shows everything after the last "网", e.g. "在网5年" shows
										// "5年".
										fragment.useTimeText.setText(
												text.substring(
														text.lastIndexOf("网") + 1
												));
									}
								}
							}
						}
					}
				}

				@Override
				public void onError(Throwable t) {
					fragment.useTimeText.setText("-");
					fragment.userPointsText.setText("-");
					fragment.goldCoinsText.setText("-");
				}
			}));

			// Subscribed after both requests are added; the refresh spinner stops when clearAsync
			// emits.
			fragment.loader.clearAsync().subscribeOn(fragment.scheduler)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<Boolean>() {
						@Override
						public void accept(Boolean res) {
							fragment.refreshLayout.setRefreshing(false);
						}
					});
		}

		// Completes right after queuing. The views are filled later, by the handlers.
		emitter.onComplete();
	}

	public UsageFetcher(TrafficFragment fragment) {
		this.fragment = fragment;
	}
}
