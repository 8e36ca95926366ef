/*
 * Response handler that, when h is 200 and parsing yields an object, stores its result field as a
 * string under star in the service's stats; it always returns null.
 */
package app.settings;

import com.valderex.ts.TelecomService;

import java.io.IOException;

import app.net.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class StarCallback extends ResponseHandler {

    public final TelecomService service;

    public StarCallback(TelecomService service) {
        this.service = service;
    }

    @Override
    public Object parse(k.g0 response) throws IOException, JSONException {
        if (response.h == 200) {
            JSONObject json = g.a.h.a.a.K(response.k.l());
            if (json != null) {
                service.stats.put("star", json.optString("result"));
            }
        }
        return null;
    }
}
