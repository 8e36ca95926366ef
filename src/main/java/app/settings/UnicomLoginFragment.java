/*
 * Runs the logged-out login screen. onViewCreated routes the login button and the code field's end
 * icon to onClick. The button stores the RSA-encrypted number and code in the app's content
 * provider and calls MainActivity.fetchFlowInfo. The end icon posts the number to the carrier to
 * ask for an SMS code. countDownTimer guards that send and sendTask tracks it, and onDestroyView
 * cancels and clears both. loadAppIdFromFile is separate: it copies an app id text file from
 * shared storage into the same provider.
 */
package app.settings;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.textfield.TextInputLayout;
import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import app.base.BaseFragment;
import app.flow.settings.FetchCallback;
import app.device.StorageUtils;
import app.net.HttpRequester;
import app.net.UriUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import io.reactivex.disposables.Disposable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Tab 0 while logged out: a phone number field, an SMS-code field whose end icon asks the carrier
 * for a code, and the login button. Login stores the number and the code RSA-encrypted (user and
 * extra) and hands over to MainActivity.fetchFlowInfo; logView collects the errors.
 */
public class UnicomLoginFragment extends BaseFragment<MainActivity> implements View.OnClickListener {
  public TextInputLayout phoneLayout, extraLayout;
  public TextView logView;
  /**
   * Non-null while a code countdown runs, and then onClick ignores the end icon. Nothing in this
   * class starts it; onDestroyView cancels it and sets it back to null.
   */
  public CountDownTimer countDownTimer;
  /**
   * The pending code request, kept so that onDestroyView can dispose it.
   */
  public Disposable sendTask;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_unicom_login, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    phoneLayout = view.findViewById(R.id.til_phone);
    extraLayout = view.findViewById(R.id.til_code);
    logView = view.findViewById(R.id.tv_log);
    // The end icon and the login button share this listener. onClick treats the login button's id
    // as login and any other view as the end icon.
    extraLayout.setEndIconOnClickListener(this);
    view.findViewById(R.id.btn_login).setOnClickListener(this);
  }

  /**
   * The login button logs in with the number and code as typed. The end icon sends a code, but
   * only while no countdown from an earlier code runs.
   */
  @Override
  public void onClick(View v) {
    // Read before the branch because both login and the code request use the typed number.
    String phone = phoneLayout.getEditText().getText().toString();
    if (v.getId() == R.id.btn_login) {
      ContentValues values = new ContentValues(2);
      values.put("user", app.util.AppUtils.rsaEncrypt(FetchCallback.PUBLIC_KEY, phone));
      values.put("extra", app.util.AppUtils.rsaEncrypt(FetchCallback.PUBLIC_KEY, extraLayout.getEditText().getText().toString()));
      // The provider update runs before fetchFlowInfo, so the encrypted values are already written
      // when the fetch starts.
      getContentResolver().update(MyContentProvider.CONTENT_URI, values, null, null);
      // Login type 2 is the SMS-code login; force keeps it from falling back to a stored token.
      mActivity.fetchFlowInfo(phone, true, true);
    } else if (countDownTimer == null) {
      Request request = new Request.Builder()
          .url("https://m.client.10010.com/mobileService/sendRadomNum.htm")
          .header("User-Agent", AppUtils.buildUserAgent(phone))
          .post(new FormBody.Builder().add("mobile", phone).build())
          .build();
      // The code request is only made while countDownTimer is null. The answer is handled by
      // SmsCodeCallback, which gets this fragment.
      sendTask = new HttpRequester(new OkHttpClient(), request).fetch(new SmsCodeCallback(this));
    }
  }

  /**
   * Stores in the provider column appid the app id that the carrier's own app keeps in the file
   * "appid" of the public Unicom folder, read through the access to that folder granted at start.
   * Nothing is stored when the file is not there.
   */
  public void loadAppIdFromFile() {
    DocumentFile folder = DocumentFile.fromTreeUri(mActivity, UriUtils.getDocumentUri(mActivity, StorageUtils.getPublicStorageDir(mActivity, "Unicom")));
    DocumentFile file = folder.findFile("appid");
    // With no file named appid in the folder, the method returns before touching the provider.
    if (file == null) return;
    try (InputStream in = getContentResolver().openInputStream(file.getUri())) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int len;
      // Reads the whole file in 1024-byte chunks, so the size of the id is not limited by the
      // buffer.
      while ((len = in.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
      ContentValues values = new ContentValues(1);
      // trim drops surrounding whitespace such as a trailing newline, so a file holding "abc\n"
      // stores "abc".
      values.put("appid", new String(out.toByteArray(), StandardCharsets.UTF_8).trim());
      getContentResolver().update(MyContentProvider.CONTENT_URI, values, null, null);
    } catch (IOException ignored) {
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // A code answer or a tick arriving after this would reach views that are gone.
    if (sendTask != null) {
      sendTask.dispose();
      sendTask = null;
    }
    if (countDownTimer != null) {
      countDownTimer.cancel();
      // Clearing to null, not just cancelling, lets onClick send a code again once the view is
      // recreated.
      countDownTimer = null;
    }
  }
}
