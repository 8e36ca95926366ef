/*
 * Turns an HTTP response into Boolean.TRUE only when its body parses as JSON with a CrmID of 1.
 */
package app.settings;

import java.io.IOException;

import org.json.JSONObject;

import app.net.HttpRequester;
import app.util.Utils;
import okhttp3.Response;

public class CrmIdChecker extends HttpRequester.ResponseHandler {
    @Override
    public Object parse(Response response) throws IOException {
        JSONObject jo = Utils.parseJson(response.body().string());
        // optInt gives 0 for a missing or non-numeric CrmID, so {}, {"CrmID":0} and an unparsable
        // body (null jo) all give FALSE.
        return jo != null && jo.optInt("CrmID") == 1 ? Boolean.TRUE : Boolean.FALSE;
    }
}
