/*
 * Observable source that sends one empty-form POST to a sign-in endpoint with the given cookie and
 * emits a single Boolean before completing. remind picks the reminder endpoint instead of the
 * daily one. The request runs synchronously through HttpRequester, and a 200 response whose JSON
 * status is 0 or 2 yields true, while any other outcome yields false.
 */
package app.settings;

import app.net.HttpRequester;
import g.a.d_2;
import io.reactivex.ObservableEmitter;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SignInRequest implements d_2<Boolean> {
    public final boolean remind;
    public final String cookie;

    @Override
    public void subscribe(ObservableEmitter<Boolean> emitter) throws IOException {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        Request.Builder requestBuilder = new Request.Builder();
        ArrayList<String> formNames = new ArrayList<>();
        ArrayList<String> formValues = new ArrayList<>();
        String url = this.remind ? "https://act.10010.com/SigninApp/signin/singRemind" : "https://act.10010.com/SigninApp/signin/daySign";
        // Redirects are not followed, so a redirect reply keeps its own non-200 code and counts as
        // failure.
        clientBuilder.followRedirects(false);
        requestBuilder.addHeader("Cookie", this.cookie);
        // addHeader appends rather than replaces, so the request carries two Cookie headers: the
        // caller's cookie and the device hash.
        requestBuilder.addHeader("Cookie", "devicedId=" + AppGlobals.deviceHash);
        requestBuilder.header("User-Agent", AppGlobals.userAgent);
        requestBuilder.method("POST", new FormBody.Builder().build());
        requestBuilder.url(HttpUrl.get(url));

        Response response = new HttpRequester(clientBuilder.build(), requestBuilder.build()).executeSync();
        boolean success = false;
        try {
            if (response.code() == 200) {
                JSONObject json = g.a.h.a.a.K(response.body().string());
                if (json != null) {
                    int optInt = json.optInt("status");
                    // optInt returns 0 for a missing field, so JSON without a status also counts
                    // as success; status 1, for example, falls through to false.
                    if (optInt == 0 || optInt == 2) {
                        success = true;
                        emitter.onNext(Boolean.TRUE);
                        emitter.onComplete();
                    }
                }
            }
        } catch (Throwable e) {
            // On any exception the response is closed and the first error is rethrown with any
            // close failure attached as suppressed; no Boolean is emitted in that case.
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
        // success keeps a second value from being emitted after the true path has already
        // completed.
        if (!success) {
            emitter.onNext(Boolean.FALSE);
            emitter.onComplete();
        }
    }

    public SignInRequest(boolean z, String str) {
        this.remind = z;
        this.cookie = str;
    }
}
