/*
 * Loads the account summary shown by the traffic fragment. It reads the stored user and cookie
 * from the content provider, decrypts both, and adds two requests to fragment.loader. The first
 * request fills the points, balance and voice texts. The second fills gold coins, user points and
 * the contract or in-network duration. Each request's onError writes "-" into its own three
 * fields. After both requests are added, a callback chained on clearAsync stops the refresh
 * indicator, and emitter.b() is called once the cursor has been closed.
 */
package app.settings;

import android.database.Cursor;

import app.net.HttpRequester;
import app.util.AppUtils;

import com.valderex.ts.MyContentProvider;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsageFetcher implements g.a.d_2<Void> {
	public final TrafficFragment fragment;

	@Override
	public void a(g.a.c<Void> emitter) {
		try (Cursor cursor = e.h.b.i_2.d0(fragment.getContentResolver(), MyContentProvider.CONTENT_URI, new String[]{"user", "cookie"}, null, null, null, null)) {
			// Only the first row is read, and both columns are decrypted with the same key before
			// use.
			cursor.moveToFirst();

			String phone = AppUtils.rsaDecrypt("RSA_PRIVATE_KEY_PLACEHOLDER",
					cursor.getString(cursor.getColumnIndexOrThrow("user")));
			String cookie = AppUtils.rsaDecrypt("RSA_PRIVATE_KEY_PLACEHOLDER",
					cursor.getString(cursor.getColumnIndexOrThrow("cookie")));

			k.c0.a infoClientBuilder = new k.c0.a();
			k.e0.a infoRequestBuilder = new k.e0.a();
			k.v.a infoFormBuilder = new k.v.a();
			k.z.a infoUrlBuilder = new k.z.a();
			infoUrlBuilder.d(null, "https://m.client.10010.com/mobileserviceimportant/home/queryUserInfoSeven");
			k.z.a infoUrl = infoUrlBuilder.a().f();
			// The phone goes under both currentPhone and desmobile, next to fixed showType and
			// version values. The decrypted cookie and a devicedId entry built from
			// AppGlobals.deviceHash are both passed under the name Cookie.
			infoFormBuilder.a("currentPhone", phone);
			infoFormBuilder.a("showType", "00");
			infoFormBuilder.a("desmobile", phone);
			infoFormBuilder.a("version", "android@9.0300");
			infoRequestBuilder.d("User-Agent", AppGlobals.userAgent);
			infoClientBuilder.h = false;
			infoRequestBuilder.a("Cookie", cookie);
			infoRequestBuilder.a("Cookie", "devicedId=" + AppGlobals.deviceHash);
			infoRequestBuilder.e("POST", infoFormBuilder.b());
			infoRequestBuilder.h(infoUrl.a());

			fragment.loader.add(new HttpRequester(
					new k.c0(infoClientBuilder), infoRequestBuilder.b()
			).fetchOn(fragment.scheduler, new HttpRequester.ResponseHandler<JSONObject>() {
				@Override
				public JSONObject parse(k.g0 response) throws IOException {
					return g.a.h.a.a.K(response.k.l());
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					// Only a code of "Y" is handled. Any other code, or a null result, leaves the
					// three fields unchanged, because onError is the only path that writes "-".
					if (jsonObject != null && "Y".equals(jsonObject.optString("code"))) {
						JSONArray dataList = jsonObject.optJSONObject("data").optJSONArray("dataList");

						if (dataList != null && dataList.length() > 0) {
							for (int i = 0, size = dataList.length(); i < size; ++i) {
								JSONObject dataItem = dataList.optJSONObject(i);

								// Entries of other types are ignored. Fee and voice show the
								// number followed by its unit, while points show the number alone.
								switch (dataItem.optString("type")) {
									case "point":
										fragment.pointsText.setText(dataItem.optString("number"));
										break;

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
					fragment.balanceText.setText("-");
					fragment.voiceText.setText("-");
					fragment.pointsText.setText("-");
				}
			}));

			k.c0.a totalClientBuilder = new k.c0.a();
			k.e0.a totalRequestBuilder = new k.e0.a();
			k.v.a totalFormBuilder = new k.v.a();
			k.z.a totalUrlBuilder = new k.z.a();
			totalUrlBuilder.d(null, "https://m.client.10010.com/mobileService/customer/query/getMyUnicomDateTotle.htm");
			k.z.a totalUrl = totalUrlBuilder.a().f();
			totalFormBuilder.a("yw_code", "");
			// This request sends the phone under mobile with an empty yw_code, plus the same
			// version, User-Agent and Cookie values as the first request.
			totalFormBuilder.a("mobile", phone);
			totalFormBuilder.a("version", "android@9.0300");
			totalRequestBuilder.d("User-Agent", AppGlobals.userAgent);
			totalClientBuilder.h = false;
			totalRequestBuilder.a("Cookie", cookie);
			totalRequestBuilder.a("Cookie", "devicedId=" + AppGlobals.deviceHash);
			totalRequestBuilder.e("POST", totalFormBuilder.b());
			totalRequestBuilder.h(totalUrl.a());

			fragment.loader.add(new HttpRequester(
					new k.c0(totalClientBuilder), totalRequestBuilder.b()
			).fetchOn(fragment.scheduler, new HttpRequester.ResponseHandler<JSONObject>() {
				@Override
				public JSONObject parse(k.g0 response) throws IOException {
					return g.a.h.a.a.K(response.k.l());
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					if (jsonObject != null) {
						JSONArray array = jsonObject.optJSONArray("buttom");
						if (array != null && array.length() > 0) {
							for (int i = 0, size = array.length(); i < size; ++i) {
								JSONObject buttom = array.optJSONObject(i);
								// Id 0002 goes to gold coins and id 0003 to user points; entries
								// with any other id are skipped.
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
									// A value containing 剩余 is shown under 合约 as the slice from
									// the last 剩 through the last 天, with 余 removed: "合约剩余30天"
									// becomes "剩30天". Any other value is shown under 在网 as
									// everything after the last 网, so "在网5年" becomes "5年".
									if (text.contains("剩余")) {
										fragment.useTimeTitle.setText("合约");
										fragment.useTimeText.setText(
												text.substring(
														text.lastIndexOf("剩"),
														text.lastIndexOf("天") + 1
												).replace("余", ""));
									} else {
										fragment.useTimeTitle.setText("在网");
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

			// This runs after both requests have been added to the loader, and its success
			// callback turns off the pull-to-refresh spinner.
			fragment.loader.clearAsync().h(fragment.scheduler)
					.c(g.a.h.b.a.a())
					.f(new g.a.k.c<Boolean>() {
						@Override
						public void a(Boolean res) {
							fragment.refreshLayout.setRefreshing(false);
						}
					}, g.a.l.b.a.d, g.a.l.b.a.b, g.a.l.b.a.c);
		}

		emitter.b();
	}

	public UsageFetcher(TrafficFragment fragment) {
		this.fragment = fragment;
	}
}
