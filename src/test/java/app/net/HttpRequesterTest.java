/*
 * Tests HttpRequester against a local MockWebServer. Each test queues canned replies and starts a
 * request through fetchOn on the io scheduler or through fetch. The shared handler parses the body
 * as an int and adds to delivered either the result, the error, or the marker "off main" when the
 * callback ran off the main looper. awaitDelivered polls while draining the Robolectric main
 * looper, so callbacks posted there run on the test thread. The cookie test builds a Response by
 * hand and needs no server.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    /**
     * JUnit makes a new test instance per method, so every test gets its own server, which stop
     * shuts down.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Holds the Integer result, the Throwable, or "off main", in the order the callbacks ran.
     */
    private final List<Object> delivered = new ArrayList<>();
    /**
     * Counted on whatever thread parses; read only after the cancellation test has waited, to show
     * the body was never parsed.
     */
    private int parsed;

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    private HttpRequester requester() {
        // Every requester targets /q on this test's server, with a new client each time.
        return new HttpRequester(new OkHttpClient(), new Request.Builder().url(server.url("/q")).build());
    }

    /** Parses the body as a number and records what reaches the main thread. */
    private final HttpRequester.ResponseHandler<Integer> handler = new HttpRequester.ResponseHandler<Integer>() {
        @Override
        public Integer parse(Response response) throws IOException {
            parsed++;
            // string() reads the whole body; a non-numeric body throws NumberFormatException here,
            // which aFailedParseGoesToOnError expects to reach onError.
            return Integer.parseInt(response.body().string());
        }

        @Override
        public void onSuccess(Integer result) {
            // Storing a marker instead of the value makes a callback on a worker thread fail the
            // later equality checks instead of passing unnoticed.
            delivered.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off main");
        }

        @Override
        public void onError(Throwable error) {
            delivered.add(Looper.myLooper() == Looper.getMainLooper() ? error : "off main");
        }
    };

    private void awaitDelivered(int count) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, each draining the main looper so posted
        // callbacks run; the loop stops once count entries are there, and the assert also catches
        // extra ones present at that moment.
        for (int i = 0; i < 1000 && delivered.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, delivered.size());
    }

    /** Service requests (fetchOn on a worker) and the login request (fetch) hand the parsed value to the main thread. */
    @Test
    public void fetchOnAndFetchDeliverTheParsedValueOnTheMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody("42"));
        server.enqueue(new MockResponse().setBody("7"));
        requester().fetchOn(Schedulers.io(), handler);
        // Waiting for the first delivery before starting the second request fixes the order: index
        // 0 holds the reply "42" queued first.
        awaitDelivered(1);
        requester().fetch(handler);
        awaitDelivered(2);
        assertEquals(42, delivered.get(0));
        assertEquals(7, delivered.get(1));
    }

    @Test
    public void aFailedParseGoesToOnError() throws Exception {
        server.enqueue(new MockResponse().setBody("not a number"));
        requester().fetchOn(Schedulers.io(), handler);
        awaitDelivered(1);
        assertTrue(delivered.get(0) instanceof NumberFormatException);
    }

    /** Clearing the request queue cancels a request still in flight: its reply is never parsed. */
    @Test
    public void disposingCancelsTheRequestInFlight() throws Exception {
        server.enqueue(new MockResponse().setBody("1").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        io.reactivex.disposables.Disposable request = requester().fetchOn(Schedulers.io(), handler);
        // takeRequest blocks until the server has the request, so dispose runs while the 300 ms
        // header delay still holds the reply back.
        server.takeRequest();
        request.dispose();
        // 800 ms is well past the 300 ms delay, and idling the main looper afterwards runs any
        // callback that was posted, so an empty list means none was.
        Thread.sleep(800);
        ShadowLooper.idleMainLooper();
        assertEquals(0, parsed);
        assertTrue(delivered.isEmpty());
    }

    /** LoginCookieCallback keeps the reply's cookies as one "name=value; ..." header value. */
    @Test
    public void cookieHeaderJoinsTheSetCookiePairs() {
        Response response = new Response.Builder()
                .request(new Request.Builder().url("https://m.client.10010.com/mobileService/login.htm").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .addHeader("Set-Cookie", "a_token=abc; Path=/; HttpOnly")
                .addHeader("Set-Cookie", "c_id=x=y; Domain=10010.com; Path=/")
                .addHeader("Set-Cookie", "other=1; Domain=example.com")
                .build();
        // The first cookie gives a_token=abc with Path and HttpOnly cut off; the second keeps its
        // whole value x=y; the third names a domain other than the request's host and is left out;
        // the pairs are joined with "; ".
        assertEquals("a_token=abc; c_id=x=y", new CookieHeader(response).toString());
    }
}
