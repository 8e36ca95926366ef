/*
 * Handles a balance-query response. When the result of K has code "0000", it copies nine balance
 * fields into the "yve" object taken from service.stats, stores that object in service.extraJson
 * and returns true. Any other response returns false and leaves the service untouched.
 */
package app.settings;

import app.net.HttpRequester;

import com.valderex.ts.UnicomService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceCallback2 extends HttpRequester.ResponseHandler<Boolean> {
	public final UnicomService service;

	@Override
	public Boolean parse(okhttp3.Response response) throws IOException, JSONException {
		JSONObject obj = g.a.h.a.a.K(response.body().string());
		boolean result = false;
		// A null obj, or any code other than "0000", skips the whole update, so extraJson keeps
		// its previous "yve" value.
		if (obj != null && obj.optString("code").equals("0000")) {
			// Only a limit of 1 is promoted to 2; any other value stays as it is.
			if (service.accountBalanceLimit == 1) {
				service.accountBalanceLimit = 2;
			}

			JSONObject yve = g.a.h.a.a.g0(service.stats, "yve");
			yve.put("curntbalancecust", obj.optString("curntbalancecust"));
			yve.put("canuselimitcust", obj.optString("canuselimitcust"));
			yve.put("directionalPayFeeTotal", obj.optString("directionalPayFeeTotal"));
			yve.put("canusefeecustNew", obj.optString("canusefeecustNew"));

			yve.put("spayfeecust", obj.optString("spayfeecust"));
			yve.put("realfeecust", obj.optString("realfeecust"));

			yve.put("canusefeecust", obj.optString("canusefeecust"));
			yve.put("canuseprecust", obj.optString("canuseprecust"));
			yve.put("allbillfee", obj.optString("allbillfee"));

			service.extraJson.put("yve", yve);
			result = true;
		}

		return result;
	}

	public BalanceCallback2(UnicomService service) {
		this.service = service;
	}
}
