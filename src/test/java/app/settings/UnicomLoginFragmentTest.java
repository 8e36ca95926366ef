/*
 * Drives UnicomLoginFragment in a Robolectric activity against UnicomStandIn, which is started
 * once for the class and reset before each test so that codes from one test never carry into the
 * next. Each test adds the fragment with commitNow and then works only through its views. sendCode
 * types a number, clicks the end icon and pumps the main looper until the send task is disposed.
 * stored reads one column of the app's content provider. Together they cover the code request, the
 * encrypted storage of number and code, the resend countdown, error logging, and reading the app
 * id through a document tree on primary storage.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import app.base.BaseToolbarActivity;
import app.flow.settings.FetchCallback;

import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import standin.UnicomStandIn;

/** Tab 0 while logged out, hosted in a plain toolbar activity of the app (MainActivity stays behind its signature check). */
@RunWith(RobolectricTestRunner.class)
public class UnicomLoginFragmentTest {
    public static class Host extends BaseToolbarActivity {
    }

    /**
     * Eleven digits long; refusedNumberAndNetworkErrors uses its seven-digit prefix "1301234" as
     * the number that is turned down.
     */
    static final String PHONE = "13012345678";
    private Host host;
    private UnicomLoginFragment login;

    /**
     * Runs once for the class; setUp's reset clears what the previous test left behind.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        UnicomStandIn.start();
    }

    @Before
    public void setUp() {
        UnicomStandIn.reset();
        host = Robolectric.buildActivity(Host.class).setup().get();
        login = new UnicomLoginFragment();
        // commitNow runs the transaction synchronously, so phoneLayout, extraLayout and logView
        // exist before a test touches them; a plain commit would leave them unset until the looper
        // ran.
        host.getSupportFragmentManager().beginTransaction().add(R.id.content, login).commitNow();
    }

    private int endIcon() {
        // Icons are compared by the resource id their drawable was created from, because two
        // inflations of the same icon are different Drawable objects.
        return shadowOf(login.extraLayout.getEndIconDrawable()).getCreatedFromResId();
    }

    private void sendCode(String phone) throws InterruptedException {
        login.phoneLayout.getEditText().setText(phone);
        // The end icon acts as the send button; its view is looked up by the Material library id
        // and clicked directly.
        login.extraLayout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // Sleeping gives the request time to progress outside the main looper, and each idle runs
        // whatever it has posted back; after 500 rounds (about five seconds) the loop gives up and
        // the assert below decides.
        for (int i = 0; i < 500 && !login.sendTask.isDisposed(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(login.sendTask.isDisposed());
    }

    private String stored(String column) {
        // Reads only the first row; moveToFirst's result is not checked, so an empty cursor would
        // throw at getString.
        try (Cursor c = host.getContentResolver().query(MyContentProvider.CONTENT_URI, new String[]{column}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** A code from the end icon, number and code stored encrypted, the login answer stored as the account. */
    @Test
    public void codeIsSentThenTheLoginStoresTheAccount() throws Exception {
        // Before any send, the end icon is the closed mail.
        assertEquals(R.drawable.ic_mail, endIcon());
        sendCode(PHONE);
        // UnicomStandIn keeps the code it issued for each number, so the test can type it the way
        // a user would.
        String code = UnicomStandIn.smsCode(PHONE);
        assertEquals(6, code.length());
        // A successful send switches to the open mail and puts the countdown into the helper text.
        assertEquals(R.drawable.ic_mail_open, endIcon());
        assertTrue(login.extraLayout.getHelperText().toString().endsWith("秒后可重新发送"));

        login.extraLayout.getEditText().setText(code);
        // fetchFlowInfo is MainActivity's: the host ends the click there
        assertThrows(ClassCastException.class, () -> login.getView().findViewById(R.id.btn_login).performClick());
        // Both columns must be non-empty and contain neither the typed number nor the code, which
        // shows they were stored transformed rather than as entered.
        for (String column : new String[]{"user", "extra"}) {
            String value = stored(column);
            assertFalse(value.isEmpty() || value.contains(PHONE) || value.contains(code));
        }

        // the login request fetchFlowInfo sends in mode 2 (the stored values decrypt to "" here)
        Request request = new Request.Builder().url("https://m.client.10010.com/mobileService/radomLogin.htm")
                .header("User-Agent", AppUtils.buildUserAgent(PHONE))
                .post(new FormBody.Builder().add("mobile", PHONE).add("password", code).add("appId", "")
                        .add("deviceId", AppGlobals.deviceHash).build()).build();
        // A FetchCallback built with null parses the answer into the phone number, and as a side
        // effect state and user_type read back as "1" afterwards.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(PHONE, new FetchCallback(null).parse(response));
        }
        assertEquals("1", stored("state"));
        assertEquals("1", stored("user_type"));
    }

    /** SendCodeTimer: one tick a second under the field; after 60 s the mail icon sends again. */
    @Test
    public void countdownBlocksResendingForSixtySeconds() throws Exception {
        sendCode(PHONE);
        String first = UnicomStandIn.smsCode(PHONE);
        // This second click comes during the countdown; the code compared after one second shows
        // that no new code was issued.
        login.extraLayout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // The seconds left are read by stripping the suffix, so the check does not depend on how
        // far the timer had already ticked.
        int left = Integer.parseInt(login.extraLayout.getHelperText().toString().replace("秒后可重新发送", ""));
        // Advancing the looper clock by one second fires exactly one tick, so the helper text
        // drops by one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(first, UnicomStandIn.smsCode(PHONE));
        assertEquals(left - 1 + "秒后可重新发送", login.extraLayout.getHelperText().toString());

        // Sixty more seconds run the timer out: the helper text is cleared, the icon returns and
        // the countdownTimer field is nulled.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNull(login.extraLayout.getHelperText());
        assertEquals(R.drawable.ic_mail, endIcon());
        assertNull(login.countDownTimer);
        // The reset here means the code checked below must come from a fresh send, not from the
        // first one still held.
        UnicomStandIn.reset();
        sendCode(PHONE);
        assertEquals(6, UnicomStandIn.smsCode(PHONE).length());
    }

    /** A refused number starts no countdown; a failed request adds a red line to the log. */
    @Test
    public void refusedNumberAndNetworkErrors() throws Exception {
        // A seven-digit number leaves no timer, the closed icon, and no code in UnicomStandIn.
        sendCode("1301234");
        assertNull(login.countDownTimer);
        assertEquals(R.drawable.ic_mail, endIcon());
        assertNull(UnicomStandIn.smsCode("1301234"));

        // The log is emptied first, so the text compared below is only the error entry.
        login.logView.setText("");
        // onError is called directly, with no request behind it.
        new SmsCodeCallback(login).onError(new IOException("timeout"));
        CharSequence log = login.logView.getText();
        assertEquals("\n\n发送短信验证码失败: timeout", log.toString());
        ForegroundColorSpan[] red = ((Spanned) log).getSpans(0, log.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(Color.RED, red[0].getForegroundColor());
        // The red span starts at offset 2, just after the two leading newlines, so the newlines
        // themselves stay uncoloured.
        assertEquals(2, ((Spanned) log).getSpanStart(red[0]));
    }

    /** The external storage documents provider with the one folder Unicom, holding the file appid while appId is set. */
    public static class Documents extends ContentProvider {
        /**
         * Static because the content resolver creates the provider instance itself; the test sets
         * this field to decide whether a children query lists the file.
         */
        static String appId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each row fills the first column of whatever projection is asked for. A document
            // query (path not ending in /children) always answers "appid"; a children query lists
            // the id primary:Unicom/appid only while appId is set.
            MatrixCursor c = new MatrixCursor(projection);
            if (!uri.getPath().endsWith("/children")) {
                c.addRow(new Object[]{"appid"});
            } else if (appId != null) {
                c.addRow(new Object[]{"primary:Unicom/appid"});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The app id comes from Unicom/appid in primary storage through the granted tree; without the file nothing is stored. */
    @Test
    public void appIdIsReadFromTheUnicomFolder() {
        // A mounted primary volume rooted at the app's external files dir, so the tree's primary:
        // ids resolve to that storage.
        shadowOf(host.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", host.getExternalFilesDir(null), "", UserHandle.getUserHandleForUid(0), "mounted").setIsPrimary(true).build());
        // Registers Documents under the external storage documents authority, so the tree queries
        // made by loadAppIdFromFile reach it.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        Documents.appId = null;
        login.loadAppIdFromFile();
        // With no file listed, nothing is read and the column stays "".
        assertEquals("", stored("appid"));

        Documents.appId = " 8f0c2e7a-appid \n";
        // The resolver hands out this stream for the appid document URI. The content has a leading
        // space and a trailing space and newline, and the stored value below has none of them, so
        // the read value is trimmed.
        shadowOf(host.getContentResolver()).registerInputStream(Uri.parse("content://com.android.externalstorage.documents"
                + "/tree/primary%3AUnicom/document/primary%3AUnicom%2Fappid"), new ByteArrayInputStream(Documents.appId.getBytes()));
        login.loadAppIdFromFile();
        assertEquals("8f0c2e7a-appid", stored("appid"));
    }
}
