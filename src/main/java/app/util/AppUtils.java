/*
 * Static Android helpers: an RxJava Observable of EditText edits, a Context rebuilt with density
 * and font scale taken from stored preferences, Base64 decoding to UTF-8 strings, dp-to-pixel
 * conversion, and RSA encryption and decryption of strings. The RSA path runs rsaEncrypt or
 * rsaDecrypt into rsaCrypt, which builds the key and cipher and hands the bytes to doCipherBlocks
 * for block-by-block processing. The class holds no state of its own; applyDisplayScale reads
 * preference values through PrefsCache on each call.
 */
package app.util;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import app.prefs.PrefsCache;
import app.util2.EditTextChangeSource;

public final class AppUtils
{
	public static io.reactivex.Observable<Editable> textChanges(EditText editText)
	{
		// Observable.create passes each subscriber to this one source, so every subscription to
		// the returned Observable goes through the same EditTextChangeSource built for this call.
		EditTextChangeSource source = new EditTextChangeSource(editText);
		return io.reactivex.Observable.create(source);
	}
	
	public static Context applyDisplayScale(Context context) {
		Configuration config = context.getResources().getConfiguration();

		// read the initial density of the default display through the hidden window manager service
		int defaultDensity = 0;
		// Any reflection failure leaves defaultDensity at 0, which skips the density override
		// below and keeps the configuration's current densityDpi.
		try {
			Class<?> clazz = Class.forName("android.view.WindowManagerGlobal");
			Method getService = clazz.getMethod("getWindowManagerService");
			getService.setAccessible(true);
			Object wm = getService.invoke(clazz);

			Method getDefaultDensity = wm.getClass().getMethod("getInitialDisplayDensity", Integer.TYPE);
			getDefaultDensity.setAccessible(true);
			defaultDensity = (Integer) getDefaultDensity.invoke(wm, Display.DEFAULT_DISPLAY);
		}
		catch (Exception e){
		}

		// Example: an initial density of 480 and a stored multiple of 1.5 give densityDpi
		// (int)(480 / 1.5) = 320.
		if(defaultDensity != 0)
		{
			// a multiple of 0 keeps the system density
			float density = Float.parseFloat(PrefsCache.getDefault().prefs.getString("app_density_multiple", "0"));

			if(density == 0) config.densityDpi = Resources.getSystem().getConfiguration().densityDpi;
			else config.densityDpi = (int)(defaultDensity/density);
		}

		// A stored font scale of 0 restores the system font scale, and any other value is used as
		// given before the cap.
		float font = Float.parseFloat(PrefsCache.getDefault().prefs.getString("app_font_scale", "0"));

		if(font == 0) config.fontScale = Resources.getSystem().getConfiguration().fontScale;
		else config.fontScale = font;

		// cap the font scale at 1.5
		if(config.fontScale > 1.5f) config.fontScale = 1.5f;

		// config is the object from getResources().getConfiguration(), changed in place; the new
		// values take effect only through the Context returned here.
		return context.createConfigurationContext(config);
	}

	public static String base64Decode(String data)
	{
		// Returns "" without decoding whenever g.a.h.a.a.I(data) is true.
		if(g.a.h.a.a.I(data)) return "";

		byte[] bytes = data.getBytes();
		// From API level O the java.util decoder is used, and below it android.util.Base64 with
		// NO_WRAP; malformed input throws IllegalArgumentException from either decoder.
		byte[] decoded = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
				Base64.getDecoder().decode(bytes) : android.util.Base64.decode(bytes, android.util.Base64.NO_WRAP);
		return new String(decoded, UTF_8);
	}

	public static String base64UrlDecode(String data)
	{
		if(g.a.h.a.a.I(data)) return "";

		byte[] bytes = data.getBytes();
		// Works like base64Decode but uses the URL-safe alphabet, where '-' and '_' take the place
		// of '+' and '/'.
		byte[] decoded = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
				Base64.getUrlDecoder().decode(bytes) : android.util.Base64.decode(bytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);

		return new String(decoded, UTF_8);
	}

	// converts dp to px using the display's density dpi
	public static int dpToPx(Context context, float dp)
	{
		// Example: 10 dp at densityDpi 480 gives 10 * 3.0 + 0.5 = 30.5, truncated to 30, so adding
		// 0.5 rounds to the nearest pixel.
		return (int) (dp * ((float)context.getResources().getDisplayMetrics().densityDpi/DisplayMetrics.DENSITY_DEFAULT) + 0.5f);
	}

	// converts dp to px using the display's density factor
	public static int dpToPxScaled(Context context, float dp)
	{
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * encrypt picks both the key format and the direction: with true, a Base64 X.509 public key
	 * encrypts the UTF-8 bytes of msg and Base64 ciphertext is returned; with false, a Base64
	 * PKCS#8 private key decrypts a Base64 msg and UTF-8 text is returned. The modulus bit length
	 * sets the block size used by doCipherBlocks.
	 */
	public static String rsaCrypt(boolean encrypt, String keyData, String msg) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException
	{
		// RSA/ECB/PKCS1Padding
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		RSAKey key;
		BigInteger bigInt;

		if (encrypt)
		{
			key = (RSAPublicKey) rsa.generatePublic(
				new X509EncodedKeySpec(android.util.Base64.decode(keyData.getBytes(UTF_8), android.util.Base64.DEFAULT))
				);

			if (encrypt) cipher.init(Cipher.ENCRYPT_MODE, (RSAPublicKey)key);
			else cipher.init(Cipher.DECRYPT_MODE, (RSAPublicKey)key);
			bigInt = ((RSAPublicKey) key).getModulus();
		}
		else
		{
			key = (RSAPrivateKey) rsa.generatePrivate(
				new PKCS8EncodedKeySpec(android.util.Base64.decode(keyData.getBytes(UTF_8), android.util.Base64.DEFAULT))
				);

			if (encrypt) cipher.init(Cipher.ENCRYPT_MODE, (RSAPrivateKey)key);
			else cipher.init(Cipher.DECRYPT_MODE, (RSAPrivateKey)key);
			bigInt = ((RSAPrivateKey) key).getModulus();
		}

		if (encrypt)
		{
			return android.util.Base64.encodeToString(doCipherBlocks(cipher, Cipher.ENCRYPT_MODE, msg.getBytes(UTF_8), bigInt.bitLength()), android.util.Base64.DEFAULT);
		}
		else
		{
			return new String(doCipherBlocks(cipher, Cipher.DECRYPT_MODE, android.util.Base64.decode(msg.getBytes(UTF_8), android.util.Base64.DEFAULT), bigInt.bitLength()), UTF_8);
		}
	}

	public static String rsaDecrypt(String apiKey, String rawBytes)
	{
		if(g.a.h.a.a.I(rawBytes)) return "";
		// Every exception, including the RuntimeException from doCipherBlocks, becomes an empty
		// string, so an empty result also stands for failure.
		try {return rsaCrypt(false, apiKey, rawBytes);}
		catch (Exception e) {}
		return "";
	}

	public static String rsaEncrypt(String apiKey, String rawBytes)
	{
		if(g.a.h.a.a.I(rawBytes)) return "";
		try {return rsaCrypt(true, apiKey, rawBytes);}
		catch (Exception e) {}
		return "";
	}

	// runs the cipher over the data block by block and returns the joined output
	public static byte[] doCipherBlocks(Cipher cipher, int operation, byte[] data, int keyBitSize)
	{
		// block size in bytes follows the key size
		int chunkSize = keyBitSize/8;

		// PKCS#1 padding takes 11 bytes of each block when encrypting
		if(operation != Cipher.DECRYPT_MODE) {
			chunkSize -= 11;
		}

		ByteArrayOutputStream secretByteBuilder = new ByteArrayOutputStream();
		int currentFrame=0;
		byte[] tmpBuffer;

		try
		{
			// Example: a 2048-bit key gives 256-byte blocks. Encrypting 300 bytes uses chunks of
			// 245 and 55 bytes, each giving 256 bytes, for 512 bytes in all; decrypting those 512
			// bytes takes two 256-byte chunks. Empty data skips the loop and returns an empty
			// array.
			while (data.length > currentFrame * chunkSize)
			{
				if (data.length - currentFrame*chunkSize > chunkSize)
				{
					// Each doFinal call handles one independent block and leaves the cipher ready
					// for the next call.
					tmpBuffer = cipher.doFinal(data, currentFrame*chunkSize, chunkSize);
				}
				else
				{
					tmpBuffer = cipher.doFinal(data, currentFrame*chunkSize, data.length-currentFrame*chunkSize);
				}

				secretByteBuilder.write(tmpBuffer, 0, tmpBuffer.length);

				currentFrame++;
			}
		}
		catch (Exception e)
		{
			// Wraps any cipher failure in an unchecked exception whose message carries the chunk
			// size.
			throw new RuntimeException("加解密阀值为["+chunkSize+"]的数据时发生异常", e);
		}

		byte[] raw = secretByteBuilder.toByteArray();

		// close the stream to prevent resource leak
		try
		{
			secretByteBuilder.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		return raw;
	}
}
