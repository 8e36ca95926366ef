/*
 * Stamps the shared stats object with the current time, formatted by the service's dateFormat,
 * then writes it to flow.json in the external cache directory as JSON indented by four spaces;
 * nothing happens while dateFormat is null.
 */
package app.settings;

import com.valderex.ts.TelecomService;

import java.io.File;

import org.json.JSONException;

import app.storage.compat.FileUtils2;

public class FlowStatsSaver implements g.a.k.c {

        public final TelecomService service;

    @Override
    public void a(Object newValue) throws JSONException {
        Boolean isOuterWifi = (Boolean) newValue;
        if (service.dateFormat != null) {
            service.stats.put("updateTime", service.dateFormat.format(
                    System.currentTimeMillis()));
            FileUtils2.writeString(new File(service.getExternalCacheDir(),
                    "flow.json"),
                    service.stats.toString(4));
        }
    }

    public FlowStatsSaver(TelecomService service) {
        this.service = service;
    }
}
