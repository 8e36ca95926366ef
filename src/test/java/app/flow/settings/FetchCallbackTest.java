/*
 * Posts login forms with OkHttp to the test server, passes the answers to FetchCallback.parse and
 * checks what ends up stored through MyContentProvider. login and code wrap the two form posts,
 * and stored reads the five account columns of the provider's first row. The server is started
 * once per class and reset before each test, so codes and sessions never carry over from one test
 * to the next.
 */
package app.flow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.ContentResolver;
import android.database.Cursor;

import app.settings.AppGlobals;

import com.valderex.ts.MyContentProvider;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.UnicomStandIn;

/** The login answers of the stand-in as FetchCallback reads them, and the stored login as UserInfoSupplier gives it back. */
@RunWith(RobolectricTestRunner.class)
public class FetchCallbackTest {
    static final String PHONE = "13012345678";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @BeforeClass
    public static void startStandIn() throws Exception {
        UnicomStandIn.start();
    }

    @Before
    public void resetStandIn() {
        UnicomStandIn.reset();
    }

    private static Response post(String path, String... form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        // Every post carries appId and the app's deviceHash along with the given fields.
        return new OkHttpClient().newCall(new Request.Builder().url("https://m.client.10010.com/mobileService/" + path)
                .post(body.add("appId", "").add("deviceId", AppGlobals.deviceHash).build()).build()).execute();
    }

    private static String login(String password) throws IOException {
        try (Response response = post("radomLogin.htm", "mobile", PHONE, "password", password)) {
            // parse returns the phone number on an accepted login and null on a refused one, as
            // the tests assert.
            return new FetchCallback(null).parse(response);
        }
    }

    private static String code() throws IOException {
        post("sendRadomNum.htm", "mobile", PHONE).close();
        // Asks the server to send a code, then reads back the code it issued for the number.
        return UnicomStandIn.smsCode(PHONE);
    }

    private String[] stored() {
        try (Cursor c = resolver.query(MyContentProvider.CONTENT_URI, new String[]{"user", "token", "cookie", "user_type", "state"}, null, null, null)) {
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
        }
    }

    /** The token login (onLine.htm) stores the account again from the renewed session; a refused login stores nothing. */
    @Test
    public void tokenLoginStoresTheAccountAndRefusalsStoreNothing() throws Exception {
        String token;
        try (Response response = post("radomLogin.htm", "mobile", PHONE, "password", code())) {
            // peekBody copies up to 4096 bytes without consuming the body.
            token = new JSONObject(response.peekBody(4096).string()).getString("token_online");
        }
        String[] before = stored();
        // a code the stand-in never sends (its codes have six digits)
        assertNull(login("00000"));
        // The refused login leaves every stored column as it was.
        assertEquals(Arrays.asList(before), Arrays.asList(stored()));

        try (Response response = post("onLine.htm", "token_online", token)) {
            assertEquals(PHONE, new FetchCallback(null).parse(response));
        }
        String[] account = stored();
        for (int i = 0; i < 3; i++) {
            // User, token and cookie are stored non-empty and never in plain form: none of them
            // contains the phone number or the token.
            assertFalse(account[i].isEmpty() || account[i].contains(PHONE) || account[i].contains(token));
        }
        assertEquals("1", account[3]);
        assertEquals("1", account[4]);
    }

    /** The stored number decrypts to "" (placeholder key), so a stored login restores as logged out, as does none. */
    @Test
    public void storedLoginRestoresAsEmpty() throws Exception {
        assertEquals(PHONE, login(code()));
        // The supplier emits exactly one value, an empty string, for the stored login.
        assertEquals(Arrays.asList(""), Observable.create(new UserInfoSupplier(null)).toList().blockingGet());
        ContentValues loggedOut = new ContentValues();
        loggedOut.put("state", 0);
        // Marking the row logged out with state 0 gives the same single empty value.
        resolver.update(MyContentProvider.CONTENT_URI, loggedOut, null, null);
        assertEquals(Arrays.asList(""), Observable.create(new UserInfoSupplier(null)).toList().blockingGet());
    }
}
