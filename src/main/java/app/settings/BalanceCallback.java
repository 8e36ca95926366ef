/*
 * Response handler that, when h is 200 and the parsed object has code 0, stores the current and
 * total balance strings in the stats entry for one key; it always returns null.
 */
package app.settings;

import com.valderex.ts.TelecomService;

import java.io.IOException;

import app.net.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceCallback extends ResponseHandler {
    public final TelecomService service;
    public final String key;

    public BalanceCallback(TelecomService service, String key) {
        this.service = service;
        this.key = key;
    }

    @Override
    public Object parse(k.g0 response) throws IOException, JSONException {
        if (response.h == 200) {
            JSONObject json = g.a.h.a.a.K(response.k.l());
            if (json != null && json.optInt("code") == 0) {
                // Only a limit of 1 moves to 2; other values are left unchanged.
                if (service.accountBalanceLimit == 1)
                    service.accountBalanceLimit = 2;
                JSONObject balance = g.a.h.a.a.g0(g.a.h.a.a.g0(service.stats, "balance"), key);
                balance.put("current", json.optString("balance"));
                // The total goes under the key totla, which readers must use as written.
                balance.put("totla", json.optString("totalBalance"));
            }
        }
        return null;
    }
}
