/*
 * Sends HTTP requests to backend services through OkHttp and reports each result to the single
 * OnResultCallBack given at construction. Each public method builds a form, JSON or image request
 * and hands it to command or get, which enqueue it asynchronously. The callbacks run on OkHttp's
 * background threads, not on the main thread. Several methods first replace the shared httpclient
 * with a new client that has a short connect timeout, so getImageByUrl, getTalkImage and Logout
 * use whichever client was set last. Host names come from the system property belnorix.host.web,
 * with a built-in fallback.
 */
package com.belnorix.temp;

import android.app.Activity;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.belnorix.common.util.AuthUtility;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.webservice.GatewayRelay;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCenter {
	private static final String TAG = "ApiCall";

	//config
	public final static String URL_HTTPS = "https://" + System.getProperty("belnorix.host.web", "auth.service.example");
	/**
	 * Every host constant reads the same property name, so once the property is set all of them
	 * use that one host; the fallbacks apply only when it is unset.
	 */
	public final static String URL_PUSH_ADR = "https://" + System.getProperty("belnorix.host.web", "push.service.example");
	public final static String SVRS_SERVICE = "https://" + System.getProperty("belnorix.host.web", "svc.service.example");
	public final static String URL_DHS_PUBLIC_SERVICE = SVRS_SERVICE + "/DHSPublicService.asmx";
	public final static String DHS_GET_COMMUNITY_IP_BY_UID = URL_DHS_PUBLIC_SERVICE + "/getCommunityIPByUID";
	public final static String DHS_GET_COMMUNITY_PORT_BY_UID = URL_DHS_PUBLIC_SERVICE + "/getCommunityPortByUID";
	public final static String LOGOUT = URL_HTTPS + "/AuthG2/Logout";
	/**
	 * %s is filled with the access token by String.format in GcmAdd and GcmDelete.
	 */
	public final static String ADD_GCMID = URL_PUSH_ADR + "/APP/%s/addGCMID";
	public final static String DELETE_GCMID = URL_PUSH_ADR + "/APP/%s/deleteGCMID";
	public final static String SERVICE_IP = "http://" + System.getProperty("belnorix.host.web", "192.168.100.201:8080");
	public final static String INDOOR_CONFIG = SERVICE_IP + "/conf";
	/**
	 * Ends in "uid=", so callers append the uid value to this URL.
	 */
	public final static String OUTDOOR_CONFIG = "http://" + System.getProperty("belnorix.host.web", "10.1.1.1:8080") + "/file/scapp.conf?uid=";

	public enum Method {
		POST,
		GET
	}
	private final MediaType mediaType_json = MediaType.parse("application/json; charset=utf-8");
	private final MediaType mediaType_x_www_form_urlencoded = MediaType.parse("application/x-www-from-urlencoded; charset=utf-8");

	/**
	 * onSuccess gets the response body string on HTTP 200. onFailed gets the body on any other
	 * status, and no arguments on an I/O failure.
	 */
	public interface OnResultCallBack{
		void onSuccess(Object... objects);
		void onFailed(Object... objects);
	}
	/**
	 * One callback serves every request made by this instance, so callers must tell results apart
	 * themselves.
	 */
	private final OnResultCallBack resultCallBack;

	public ApiCenter(OnResultCallBack onResultCallBack) {
		resultCallBack = onResultCallBack;
	}

	// GetCommunityIP
	public void GetCommunityIP(String params) {
		GetCommunityInfo(DHS_GET_COMMUNITY_IP_BY_UID, params);
	}
	// GetCommunityPort
	public void GetCommunityPort(String params) {
		GetCommunityInfo(DHS_GET_COMMUNITY_PORT_BY_UID, params);
	}
	// GetCommunityInfo
	public void GetCommunityInfo(String URL, String params) {
	    // Replaces the shared client with one that has a 1 s connect timeout; later requests on
	    // this instance reuse it until it is replaced again.
	    httpclient = new OkHttpClient().newBuilder()
				.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
				.connectTimeout(1, TimeUnit.SECONDS)
				.build();

		FormBody.Builder bodyBuilder = new FormBody.Builder();
		// Parses "a=1&b=2" into form fields. Pairs without exactly two parts are dropped: "flag",
		// "a=1=2" and "a=" (split drops the trailing empty part) are all skipped.
		String[] mPairs = params.split("&");
		for (String pair : mPairs) {
			String[] split = pair.split("=");
			if(split.length == 2){
				bodyBuilder.add(split[0], split[1]);
			}
		}
		FormBody okHttpBody = bodyBuilder.build();

		Request request = new Request.Builder()
				.post(okHttpBody)
				.url(URL)
				.addHeader("Content-Type", "application/x-www-form-urlencoded")
				.build();

		command(request);
	}

	/**
	 * Plain GET on the current client; the body is delivered through get as ISO-8859-1 text.
	 */
	public void getImageByUrl(String URL) {
		Request request = new Request.Builder()
				.url(URL)
				.build();

		get(request);
	}

	/**
	 * Same GET, with the gateway UID and token added as headers.
	 */
	public void getTalkImage(String URL) {
		Request request = new Request.Builder()
				.addHeader("X-Ehome-UID", GatewayRelay.getUid())
				.addHeader("X-Ehome-Token", GatewayRelay.getToken())
				.url(URL)
				.build();

		get(request);
	}

	// GetIndoorConfig
	public void GetIndoorConfig() {
		JSONObject params = new JSONObject();

	    httpclient = new OkHttpClient().newBuilder()
				.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
				.connectTimeout(2, TimeUnit.SECONDS)
				.build();
		// The body is the empty JSON object "{}".
		RequestBody body = RequestBody.create(params.toString(), mediaType_x_www_form_urlencoded);

		//checksum
		String KS = AUTH_KEY;
		// A fresh nonce is made for each request. The digest is computed by AuthUtility from the
		// key, the literal "Gateway", the uid and that nonce, and all three are sent as headers.
		String uid = ConfigData.getUID();
		String nonce = AuthUtility.generateNonce();
		String digest = AuthUtility.generateAuthCode(KS, "Gateway", uid, nonce);

		Request request = new Request.Builder()
				.url(INDOOR_CONFIG)
				.post(body)
				.addHeader(KEY_NONCE, nonce)
				.addHeader(KEY_UID, uid)
				.addHeader(KEY_DIGEST, digest)
				.addHeader("Content-Type", "application/x-www-form-urlencoded")
				.build();

		command(request);
	}

	// request header names and the key for the digest
	private static final String KEY_NONCE	= "nonce";
	/**
	 * Header names under which the nonce, uid and digest are sent.
	 */
	private static final String KEY_UID	= "uid";
	private static final String KEY_DIGEST	= "digest";
	private static final String AUTH_KEY	= "YOUR_AUTH_KEY";

	// GcmAdd
	public void GcmAdd(Activity activity) {
		JSONObject params = new JSONObject();

	    httpclient = new OkHttpClient().newBuilder()
				.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
				.connectTimeout(1, TimeUnit.SECONDS)
				.build();

		// Read outside the try, so a failure here is not caught by this method.
		String mIMEI = ConfigData.instance().getIMEINumber();
		try {
			// A JSON error is only logged; the request is still sent with whatever fields were
			// added before it.
			params	.put("ServiceID", ConfigData.getUID())
					.put("GCMID"	, PerfSettingHelper.instance(activity).loadGCMID())
					.put("IMEI"		, mIMEI)
					.put("AppType"	, "1")
					.put("PhoneModel"	, Build.BRAND + Build.MODEL)
					.put("PhoneOS"	, Build.VERSION.RELEASE)
					.put("APPVer"	, PerfSettingHelper.instance(activity).loadVersion())
					.put("AccessToken", ConfigData.getAccessToken())
			;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		RequestBody body = RequestBody.create(params.toString(), mediaType_json);
		// The access token goes both into the URL path and into the body.
		String URL = String.format(ADD_GCMID, ConfigData.getAccessToken());
		Request request = new Request.Builder()
				.post(body)
				.url(URL)
				.build();

		command(request);
	}

	// GcmDelete
	public void GcmDelete(Activity activity) {
		JSONObject params = new JSONObject();

	    httpclient = new OkHttpClient().newBuilder()
				.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
				.connectTimeout(1, TimeUnit.SECONDS)
				.build();

		String mIMEI = ConfigData.instance().getIMEINumber();
		try {
			params	.put("ServiceID", ConfigData.getUID())
					.put("GCMID"	, PerfSettingHelper.instance(activity).loadGCMID())
					.put("IMEI"		, mIMEI)
					.put("AccessToken", ConfigData.getAccessToken())
			;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		RequestBody body = RequestBody.create(params.toString(), mediaType_json);
		String URL = String.format(DELETE_GCMID, ConfigData.getAccessToken());
		Request request = new Request.Builder()
				.post(body)
				.url(URL)
				.build();

		command(request);
	}

	// GetAnnouncementList
	public void GetAnnouncementList(String Url, String params, boolean isNeedAuthorization) {
	    // Same 1 s connect timeout as GetCommunityInfo.
	    httpclient = new OkHttpClient().newBuilder()
				.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
				.connectTimeout(1, TimeUnit.SECONDS)
				.build();
		try {

			FormBody.Builder bodyBuilder = new FormBody.Builder();
			String[] mPairs = params.split("&");
			for (String pair : mPairs) {
				String[] split = pair.split("=");
				if(split.length == 2){
					bodyBuilder.add(split[0], split[1]);
				}
			}
			FormBody okHttpBody = bodyBuilder.build();

			RequestBody body = okHttpBody;

			Request.Builder builder = new Request.Builder()
					.post(body)
					.url(Url)
					.addHeader("Content-Type", "application/x-www-form-urlencoded");

			// Gateway token headers are optional; the nonce, uid and digest headers below are
			// always added.
			if(isNeedAuthorization) {
				builder.addHeader("X-Ehome-UID", GatewayRelay.getUid())
						.addHeader("X-Ehome-Token", GatewayRelay.getToken());
			}

			//checksum
			String uid = ConfigData.getUID();
			String nonce = AuthUtility.generateNonce();
			String digest = AuthUtility.generateAuthCode(AUTH_KEY, "Gateway", uid, nonce);
			builder.addHeader(KEY_NONCE, nonce)
					.addHeader(KEY_UID, uid)
					.addHeader(KEY_DIGEST, digest);

			Request request = builder.build();

			command(request);
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
	}

	// Logout
	public void Logout() {
		// Uses the current client as it is, without setting a timeout.
		JSONObject params = new JSONObject();

		try {
			String access_token = ConfigData.getAccessToken();
			String uid = ConfigData.getUID();
			Log.d(TAG, "Get uid=" + uid);
			// The checksum is SHA-512 of the access token directly followed by the uid,
			// Base64-encoded without line breaks: 64 digest bytes give 88 characters.
			String checksum = calSHA512(access_token+uid);

			params	.put("access_token", access_token)
					.put("uid", uid)
					.put("checksum", checksum)
			;
		} catch (JSONException | NoSuchAlgorithmException e) {
			Log.e(TAG, e.getMessage());
		}
		RequestBody body = RequestBody.create(params.toString(), mediaType_json);

		Request request = new Request.Builder()
				.post(body)
				.url(LOGOUT)
				.build();

		command(request);
	}

	private String calSHA512(String text) throws NoSuchAlgorithmException {
		MessageDigest messageDigest;
		messageDigest = MessageDigest.getInstance("SHA-512");
		// Uses the platform default charset, which is UTF-8 on Android.
		byte[] encodedByte = messageDigest.digest(text.getBytes());
		String calSHA512 = Base64.encodeToString(encodedByte, Base64.NO_WRAP);
		return calSHA512.toString();
	}

	/**
	 * Only status 200 counts as success; any other code, including other 2xx codes, goes to
	 * onFailed together with the body.
	 */
	private void command(Request request){
		httpclient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i(TAG, "Response failure");
				Log.e(TAG, e.getMessage());
				resultCallBack.onFailed();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read before the status check, so failures also pass the server's
				// text.
				String responseString = response.body().string();
				if(response.code() == 200){
					resultCallBack.onSuccess(responseString);
				} else {
					resultCallBack.onFailed(responseString);
				}
			}
		});
	}

	/**
	 * Same handling as command, but the body is an image: each byte is handed on as one char
	 * (ISO-8859-1), which Utils.convertImage turns back into the same bytes.
	 */
	private void get(Request request){
		httpclient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i(TAG, "Response failure");
				Log.e(TAG, e.getMessage());
				resultCallBack.onFailed();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String responseString = new String(response.body().bytes(), StandardCharsets.ISO_8859_1);
				if(response.code() == 200){
					resultCallBack.onSuccess(responseString);
				} else {
					resultCallBack.onFailed(responseString);
				}
			}
		});
	}

	/**
	 * Created with OkHttp's default timeouts when the object is built, so httpclient is never null
	 * before the first request.
	 */
	private OkHttpClient httpclient = new OkHttpClient()	.newBuilder()
			.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
			.build();
}
