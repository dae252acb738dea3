/*
 * Logs in with an account and password by signing them with HMAC and posting them as JSON, then
 * hands the result to a listener. run starts a worker thread that calls createParameters to build
 * the signed body and post to send it, then parses response_code and updates ConfigData and
 * mToken. The outcome is passed back through a Handler on the main looper. Set the listener before
 * calling run, because the main-thread callback reads mListener only when it fires.
 */
package com.belnorix.webservice;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.belnorix.LoginActivity;
import com.belnorix.temp.ConfigData;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The first login step: account and password, signed with the consumer secret as the OTP login
 * in LoginActivity is, are posted to Gateway.LOGIN_XAUTH_AN. The request runs on its own thread and
 * the listener is called on the main thread. response_code "0" gives the token pair; "2" means a
 * second factor is needed, and the OTP request tokens are kept in ConfigData; with either, ConfigData
 * keeps the account and password URL-encoded, as LoginActivity saves and reads them. Any other code is
 * reported as onNeedTwoFactor with that code and no tokens. No answer gives empty tokens, which
 * LoginTask reports as a failed login (LoginActivity then tells a network error from a wrong password).
 */
public class XAuthHelper {
	private static final String TAG = "XAuthHelper";

	public interface OnTokenCatchListener {
		void onTokenCatchListener(String token, String tokenSecret);

		/**
		 * run always passes null for both tokens here; the OTP request tokens are read from
		 * ConfigData instead.
		 */
		void onNeedTwoFactor(String response_code, String token, String tokenSecret);
	}

	private final String mEmail;
	private final String mPwd;
	/**
	 * Written on the worker thread when the code is "0" and read by the main-thread callback
	 * posted afterwards; a value set through setToken stays unless a code "0" reply replaces it.
	 */
	private String mToken;
	private OnTokenCatchListener mListener;

	public XAuthHelper(String email, String pwd) {
		mEmail = email;
		mPwd = pwd;
	}

	public void setOnTokenCatchListener(OnTokenCatchListener l) {
		mListener = l;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	/**
	 * Returns at once. Each call starts a new thread and sends a new request with a fresh nonce
	 * and timestamp.
	 */
	public void run() {
		new Thread(new Runnable() {
			public void run() {
				String code = null;
				String secret = null;
				try {
					// Any failure leaves code null and yields empty tokens: a network error, a
					// timeout, a reply that is not JSON, or a reply without response_code. If the
					// code is "0" but access_token is missing, code stays "0" and the listener
					// gets the old mToken with a null secret.
					JSONObject reply = new JSONObject(post(createParameters()));
					code = reply.getString("response_code");
					if (code.equals("0") || code.equals("2")) {
						// kept URL-encoded: LoginActivity decodes the saved account and password
						ConfigData.setAccount(URLEncoder.encode(mEmail, "UTF-8"));
						ConfigData.setPassword(URLEncoder.encode(mPwd, "UTF-8"));
					}
					if (code.equals("0")) {
						mToken = reply.getString("access_token");
						secret = reply.getString("access_token_secret");
					} else if (code.equals("2")) {
						ConfigData.setotpRequestToken(reply.optString("otp_request_token"));
						ConfigData.setAuthRequestToken(reply.optString("auth_request_token"));
					}
				} catch (Exception e) {
					Log.e(TAG, "run: " + e);
				}
				// Copied into finals so the anonymous Runnable can capture them.
				final String fCode = code;
				final String fSecret = secret;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// With no listener the result is dropped, but ConfigData has already been
						// updated.
						if (mListener == null)
							return;
						if (fCode == null)
							mListener.onTokenCatchListener("", "");
						else if (fCode.equals("0"))
							mListener.onTokenCatchListener(mToken, fSecret);
						else
							mListener.onNeedTwoFactor(fCode, null, null);
					}
				});
			}
		}).start();
	}

	private String createParameters() throws Exception {
		// nextInt(9000000) gives 0 to 8999999; adding 1000000 makes the nonce always seven digits,
		// from 1000000 to 9999999.
		String nonce = String.valueOf(new SecureRandom().nextInt(9000000) + 1000000);
		// Unix time in whole seconds, for example 1700000000123 ms becomes 1700000000.
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		String method = LoginActivity.SIGNATURE_METHOD.toUpperCase();
		// The fields are joined in this fixed order, with password and username URL-encoded. The
		// signature covers this exact string, so any change to the order or the encoding changes
		// the signature.
		String base = "version=1.0&consumer_key=" + LoginActivity.CONSUMER_KEY + "&nonce=" + nonce
				+ "&signature_method=" + method + "&timestamp=" + timestamp
				+ "&password=" + URLEncoder.encode(mPwd, "UTF-8")
				+ "&username=" + URLEncoder.encode(mEmail, "UTF-8") + "&mode=client_auth";
		// The algorithm name and the key algorithm both come from SIGNATURE_METHOD; the key is the
		// UTF-8 bytes of CONSUMER_SECRET.
		Mac mac = Mac.getInstance(LoginActivity.SIGNATURE_METHOD);
		mac.init(new SecretKeySpec(LoginActivity.CONSUMER_SECRET.getBytes(StandardCharsets.UTF_8),
				LoginActivity.SIGNATURE_METHOD));
		// NO_WRAP keeps the Base64 signature on one line with no trailing newline.
		String signature = Base64.encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

		JSONObject json = new JSONObject();
		json.put("version", "1.0");
		json.put("consumer_key", LoginActivity.CONSUMER_KEY);
		json.put("nonce", nonce);
		json.put("signature_method", method);
		json.put("timestamp", timestamp);
		// Unlike the signed string, the JSON carries the raw password and username, not
		// URL-encoded.
		json.put("password", mPwd);
		json.put("username", mEmail);
		json.put("mode", "client_auth");
		json.put("signature", signature);
		return json.toString();
	}

	/**
	 * Sends the body and reads the whole reply as UTF-8. On an HTTP error status getInputStream
	 * throws, which run treats as no answer.
	 */
	private static String post(String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(Gateway.LOGIN_XAUTH_AN).openConnection();
		try {
			conn.setRequestMethod("POST");
			// A connect longer than 2 s or a read stall longer than 5 s throws, which also ends as
			// no answer.
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(2000);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0; )
					buf.write(b, 0, n);
				return buf.toString("UTF-8");
			}
		} finally {
			// Runs on success and on failure, so the connection is always released.
			conn.disconnect();
		}
	}
}
