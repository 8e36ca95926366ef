/*
 * Response handler that, when h is 200 and the parsed object has errorCode 0, copies five point
 * figures into stats under points and then key; it always returns null.
 */
package app.settings;

import com.valderex.ts.TelecomService;

import java.io.IOException;

import app.net.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsCallback extends ResponseHandler {
    public final TelecomService service;
    public final String key;

    public PointsCallback(TelecomService service, String key) {
        this.service = service;
        this.key = key;
    }

    @Override
    public Object parse(k.g0 response) throws IOException, JSONException {
        if (response.h == 200) {
            JSONObject json = g.a.h.a.a.K(response.k.l());
            if (json != null && json.optInt("errorCode") == 0) {
                // Only a limit of 1 moves to 2; other values are left unchanged.
                if (service.pointsLimit == 1)
                    service.pointsLimit = 2;
                JSONObject points = g.a.h.a.a.g0(g.a.h.a.a.g0(service.stats, "points"), key);
                // optString yields an empty string for a missing field, so absent figures are
                // stored as empty strings rather than skipped.
                points.put("total", json.optString("useablePoints"));
                points.put("use", json.optString("usedPoints"));
                points.put("currMonthPoints", json.optString("currMonthPoints"));
                points.put("score", json.optString("score"));
                points.put("sum", json.optString("sumPoints"));
            }
        }
        return null;
    }
}
