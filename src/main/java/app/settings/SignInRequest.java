package app.settings;

import app.net.HttpRequester;
import g.a.c;
import g.a.d_2;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Source that makes one sign-in POST and always reports a single Boolean (TRUE on accepted status,
 * FALSE otherwise) before completing, unless an exception escapes.
 */
public class SignInRequest implements d_2<Boolean> {
    public final boolean remind;
    public final String cookie;

    @Override
    public void subscribe(c<Boolean> emitter) throws IOException {
        k.c0.a clientBuilder = new k.c0.a();
        k.e0.a requestBuilder = new k.e0.a();
        ArrayList<String> formNames = new ArrayList<>();
        ArrayList<String> formValues = new ArrayList<>();
        // The remind flag only picks the endpoint; headers, body and result handling are identical
        // for both.
        String url = this.remind ? "https://act.10010.com/SigninApp/signin/singRemind" : "https://act.10010.com/SigninApp/signin/daySign";
        k.z.a parser = new k.z.a();
        parser.d(null, url);
        k.z.a urlBuilder = parser.a().f();
        clientBuilder.h = false;
        // Two Cookie entries are added: the caller's cookie string, then a device id built from
        // DeviceInfo.deviceHash.
        requestBuilder.a("Cookie", this.cookie);
        requestBuilder.a("Cookie", "devicedId=" + DeviceInfo.deviceHash);
        requestBuilder.d("User-Agent", DeviceInfo.queryUserInfo());
        // Both lists stay empty, so the POST carries an empty form body.
        k.v body = new k.v(formNames, formValues);
        requestBuilder.e("POST", body);
        requestBuilder.h(urlBuilder.a());

        HttpRequester requester = new HttpRequester(new k.c0(clientBuilder), requestBuilder.b());
        k.g0 response = requester.executeSync();
        boolean success = false;
        try {
            if (response.h == 200) {
                JSONObject json = g.a.h.a.a.K(response.k.l());
                if (json != null) {
                    int optInt = json.optInt("status");
                    // Status 0 and 2 both count as success; any other value, or a missing key
                    // (optInt gives 0), is decided here.
                    if (optInt == 0 || optInt == 2) {
                        success = true;
                        // The cast assumes the emitter is always this implementation; any other
                        // type fails with ClassCastException.
                        g.a.l.e.a.b.a<Boolean> emitterImpl = (g.a.l.e.a.b.a<Boolean>) emitter;
                        emitterImpl.e(Boolean.TRUE);
                        emitterImpl.b();
                    }
                }
            }
        } catch (Throwable e) {
            // Close the response on failure too; a close error is attached as suppressed so the
            // original exception is the one rethrown.
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable e1) {
                    e.addSuppressed(e1);
                }
            }
            throw e;
        }
        response.close();
        // Covers non-200 codes, a null JSON result and other status values; the flag prevents a
        // second emission after TRUE.
        if (!success) {
            g.a.l.e.a.b.a<Boolean> emitterImpl = (g.a.l.e.a.b.a<Boolean>) emitter;
            emitterImpl.e(Boolean.FALSE);
            emitterImpl.b();
        }
    }

    public SignInRequest(boolean z, String str) {
        this.remind = z;
        this.cookie = str;
    }
}
