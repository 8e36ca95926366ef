package app.settings;

import com.valderex.ts.TelecomService;

import java.io.IOException;

import app.net.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionCallback extends ResponseHandler {
    public final TelecomService service;
    public final String key;

    public PromotionCallback(TelecomService service, String key) {
        this.service = service;
        this.key = key;
    }

    @Override
    public Object parse(k.g0 response) throws IOException, JSONException {
        if (response.h == 200) {
            JSONObject json = g.a.h.a.a.K(response.k.l());
            if (json != null) {
                JSONObject info = g.a.h.a.a.g0(service.stats, key);
                // The full name is stored before it is cut, so it is kept under name.
                String card = json.optString("parentPromotionProductName");
                info.put("name", card);
                // Keeps the text before the first 套. The name must contain it, or substring
                // throws.
                // So only a name that has it is cut; one without it is kept whole.
                if (card.indexOf("套") != -1)
                    card = card.substring(0, card.indexOf("套"));
                info.put("card", card);
            }
        }
        return null;
    }
}
