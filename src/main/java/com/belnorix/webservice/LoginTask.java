/*
 * Drives login: start either reports success at once in no-login mode or runs an XAuthHelper
 * exchange whose callbacks arrive in onTokenCatchListener or onNeedTwoFactor. A token pair goes to
 * postUUID, which posts it to a getUID endpoint. GetUUIDCallBack stores the returned UID and token
 * in preferences and ConfigData, then issues a community-IP request and a relay-host request, and
 * GetRelayHostCallback reports the final result. The two OTP methods run a request-code exchange
 * and an authenticate-with-code exchange on plain threads; the second joins the postUUID path on
 * success. The token_global and tokenSecret_global fields keep the last pair, so RePostUUID can
 * resend it and notifyFinished(boolean) can choose its error text.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norvato.tlsipsdk.sdk.ehomeManager;
import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements XAuthHelper.OnTokenCatchListener so the helper built in start can call back with a
 * token pair or a two-factor request.
 */
public class LoginTask extends GatewayTask implements XAuthHelper.OnTokenCatchListener {
    /**
     * Created only in the login branch of start; GetUUIDCallBack and PostGcmTask read its token,
     * and GetUUIDCallBack may also write it.
     */
    private XAuthHelper mHelper;
    /**
     * Receives every outcome; each notify method checks it for null, so events raised before start
     * sets it are dropped.
     */
    private OnTaskFinishListener mListener;
    /**
     * Field initializers run after the super(context) call in the constructor, so this helper is
     * built with whatever mContext holds at that point.
     */
    private GatewayPostHelper mGatewayPostHelper = new GatewayPostHelper(mContext);
    private GatewayGetWithHeaderHelper mGatewayGetWithHeaderHelper = new GatewayGetWithHeaderHelper();

    /**
     * Last pair seen by postUUID or onNeedTwoFactor; notifyFinished(boolean) gives an empty error
     * text only when both are non-null, and RePostUUID resends them.
     */
    private String token_global;
    private String tokenSecret_global;

    /**
     * UID stored before a login returned a different one; PostGcmTask sends it as ServiceID so the
     * old registration can be deleted.
     */
    private String preuid = null;

    /**
     * Assigned from outside; showMask writes to it, so it must be set before showMask runs.
     */
    public TextView tv_mask;

    public LoginTask(Context context) {
        super(context);
    }

    /**
     * In no-login mode it reports success with an empty error text and never creates mHelper;
     * otherwise the credentials go to a new XAuthHelper, and the result arrives later through this
     * class's listener callbacks.
     */
    public void start(String email, String pwd, OnTaskFinishListener l) {
        mListener = l;

        // Cleared before either branch, so both the no-login and the normal path start with the
        // flag off.
        PerfSettingHelper.instance(mContext).saveCloseFromBack(false);
        if (ConfigData.isNoLogin()) {
            notifyFinished(true, "");
        } else {
            mHelper = new XAuthHelper(email, pwd);
            mHelper.setOnTokenCatchListener(this);
            mHelper.run();
        }
    }

    /**
     * Posts postParams as a UTF-8 JSON body on a new thread, so OnOTPGet runs on that worker
     * thread rather than the UI thread. An HTTP 200 reply with response_code 0 delivers
     * target_email and prefix; response_code -1, or an IO or JSON failure, delivers "-1" for both.
     */
    public void otpstart(final String postParams, OnTaskFinishListener l) {
        new Thread(new Runnable() {
            public void run() {

                OutputStream outputStream = null;
                InputStream inputStream = null;
                HttpsURLConnection conn = null;
                try {
                    String response = "";
                    Log.e("~~~", "otpstart");
                    // Setting the system property belnorix.host.web redirects this and every other
                    // request in the class to one host, although each call site falls back to its
                    // own default.
                    URL object = new URL("https://" + System.getProperty("belnorix.host.web", "auths.ehome.hinet.net") + "/AuthG2/ClientRequestOtp");

                    conn = (HttpsURLConnection) object.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    outputStream = conn.getOutputStream();
                    Log.e("~~~", "otpstart2");
                    outputStream.write(postParams.getBytes("UTF-8"));
                    // getResponseCode completes the request after the body is written; any non-200
                    // status skips parsing and reports nothing to the listener.
                    int resCode2 = conn.getResponseCode();
                    if (resCode2 == HttpURLConnection.HTTP_OK) {
                        inputStream = conn.getInputStream();
                        // Only the line-reading helper of PostGcmTask is used here; the task
                        // itself is never executed.
                        response = (new PostGcmTask()).readResponse(inputStream);

                        JSONObject obj = new JSONObject(response);
                        String response_code = obj.getString("response_code");
                        // Only 0 and -1 are handled, so a reply such as response_code "1" leaves
                        // the listener without any callback.
                        if (Integer.valueOf(response_code) == 0) {
                            String target_email = obj.getString("target_email");
                            String prefix = obj.getString("prefix");
                            String log2 = "notifyFinished_otp0";

                            Log.e("~~~~", log2);
                            notifyFinished_otp(target_email, prefix);

                        } else if (Integer.valueOf(response_code) == -1) {
                            String log2 = "notifyFinished_otp-1";

                            Log.e("~~~~", log2);

                            notifyFinished_otp("-1", "-1");
                        }


                    }
                } catch (IOException | JSONException e) {
                    notifyFinished_otp("-1", "-1");
                    Log.e(LoginTask.class.getSimpleName(), e.getMessage());
                } finally {
                    // Disconnects first, then closes each stream separately, so a failed close is
                    // only logged and does not stop the other close.
                    if (conn != null) conn.disconnect();
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.e("", e.getMessage());
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            Log.e("", e.getMessage());
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Uses the same transport as otpstart. On response_code 0 it stores the access token and
     * passes the pair to postUUID, continuing the normal UID, community-IP and relay-host path
     * that ends in OnTaskFinish. OnOTPGetToken is raised only for -1 or a failure, and always with
     * "-1" for both arguments.
     */
    public void otpstart_ClientAuthenticateWithOtp(final String postParams, OnTaskFinishListener l) {
        new Thread(new Runnable() {
            public void run() {

                OutputStream outputStream = null;
                InputStream inputStream = null;
                HttpsURLConnection conn = null;
                try {
                    String response = "";
                    Log.e("~~~", "otpstart");
                    URL object = new URL("https://" + System.getProperty("belnorix.host.web", "auths.ehome.hinet.net") + "/AuthG2/ClientAuthenticateWithOtp");

                    conn = (HttpsURLConnection) object.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    outputStream = conn.getOutputStream();
                    Log.e("~~~", "otpstart_ClientAuthenticateWithOtp");
                    outputStream.write(postParams.getBytes("UTF-8"));
                    int resCode2 = conn.getResponseCode();
                    if (resCode2 == HttpURLConnection.HTTP_OK) {
                        inputStream = conn.getInputStream();
                        response = (new PostGcmTask()).readResponse(inputStream);

                        JSONObject obj = new JSONObject(response);
                        String response_code = obj.getString("response_code");
                        if (Integer.valueOf(response_code) == 0) {
                            String access_token = obj.getString("access_token");
                            String access_token_secret = obj.getString("access_token_secret");
                            String log2 = "notifyFinished_otp_token_secrettoken0";

                            Log.e("~~~~", log2);
                            // Stored before postUUID so that GetUUIDCallBack, finding no token in
                            // mHelper, can copy this one back from ConfigData.
                            ConfigData.setAccessToken(access_token);
                            postUUID(access_token, access_token_secret);

                        } else if (Integer.valueOf(response_code) == -1) {
                            String log2 = "notifyFinished_otp_token_secrettoken-1";

                            Log.e("~~~~", log2);

                            notifyFinished_otp_token_secrettoken("-1", "-1");
                        }


                    }
                } catch (IOException | JSONException e) {
                    notifyFinished_otp_token_secrettoken("-1", "-1");
                    Log.e("", e.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.e("", e.getMessage());
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            Log.e("", e.getMessage());
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * OnTaskFinish carries the final result with error_desc "" or "otp". OnNeedUserTwoFactor comes
     * from onNeedTwoFactor. OnOTPGet comes from otpstart. OnOTPGetToken carries only the "-1"
     * failure from the authenticate call.
     */
    public interface OnTaskFinishListener {
        public void OnTaskFinish(boolean isSuccess, String error_desc);

        public void OnNeedUserTwoFactor(boolean isSuccess);

        public void OnOTPGet(String target_email, String prefix);

        public void OnOTPGetToken(String target_email, String prefix);
    }

    /**
     * Shows layout_mask through mAQuery. id 1 sets the code-sent prompt, id 2 sets the
     * retrieval-failure message, and any other id leaves the text unchanged.
     */
    private void showMask(int id) {
        mAQuery.id(R.id.layout_mask).getView().setVisibility(View.VISIBLE);
        if (id == 1) {
            tv_mask.setText("驗證碼已發送至信箱：");
        } else if (id == 2) {
            tv_mask.setText("驗證碼取得失敗，請重新登入");
        }

    }

    /**
     * Success callback from XAuthHelper: the pair goes straight into the UID lookup.
     */
    public void onTokenCatchListener(String token, String tokenSecret) {
        postUUID(token, tokenSecret);


    }

    @Override
    public void onNeedTwoFactor(String response_code, String token, String tokenSecret_global2) {
        if (mListener != null) {
            token_global = token;
            tokenSecret_global = tokenSecret_global2;
            if (response_code.equals("2")) {
                mListener.OnNeedUserTwoFactor(true);
            } else {
                mListener.OnNeedUserTwoFactor(false);
            }
        }
    }

    /**
     * Records the pair first, so any notifyFinished(boolean) that follows sees it. For example,
     * token "abc" with secret "" fails with an empty error text, because both are non-null. If
     * either value is null, the success report carries "otp", because a stored value is null.
     */
    private void postUUID(String token, String tokenSecret) {

        token_global = token;
        tokenSecret_global = tokenSecret;

        if (token != null && tokenSecret != null) {
            if (!this.isValidStr(token)) {
                this.notifyFinished(false);
                return;
            }

            if (!this.isValidStr(tokenSecret)) {
                this.notifyFinished(false);
                return;
            }
        } else {
            this.notifyFinished(true);
        }

        // Only the token is sent to getUID; the secret is checked but never posted.
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("oauth_token", token));
        this.mGatewayPostHelper.execute("https://" + System.getProperty("belnorix.host.web", "auths.ehome.hinet.net") + "/api/getUID", params, new GetUUIDCallBack());
    }

    private void notifyFinished_otp_token_secrettoken(String target_email, String prefix) {
        Log.e("~~~", "notifyFinished_otp_token_secrettoken=" + target_email);
        Log.e("~~~", "notifyFinished_otp_token_secrettoken=" + prefix);
        if (mListener != null) {
            mListener.OnOTPGetToken(target_email, prefix);
        }
    }

    private void notifyFinished_otp(String target_email, String prefix) {
        Log.e("~~~", "notifyFinished_otp=" + target_email);
        Log.e("~~~", "notifyFinished_otp=" + prefix);
        if (mListener != null) {
            mListener.OnOTPGet(target_email, prefix);
        }
    }

    /**
     * Picks the error text from the stored pair: "" when both halves are present, "otp" when
     * either is null.
     */
    private void notifyFinished(boolean isSuccess) {
        if (token_global != null && tokenSecret_global != null) {
            notifyFinished(isSuccess, "");
        } else {
            notifyFinished(isSuccess, "otp");
        }

    }

    private void notifyFinished(boolean isSuccess, String error_desc) {
        if (mListener != null) {
            mListener.OnTaskFinish(isSuccess, error_desc);
        }
    }

    /**
     * Accepts any non-null, non-empty string, so a lone space counts as valid.
     */
    private boolean isValidStr(String str) {
        return (str != null && !str.isEmpty()) ? true : false;
    }

    /**
     * True only when both the UID and the token saved by GetUUIDCallBack (saveUid and saveTn) are
     * non-empty.
     */
    public boolean isValid() {
        return (!PerfSettingHelper.instance(mContext).loadUid().isEmpty() && !PerfSettingHelper.instance(mContext).loadTn().isEmpty());
    }

    /**
     * Blanks the stored URL, UID, token and pd values and turns off the dialog and auto-login
     * flags, so isValid returns false afterwards. It also unregisters SIP when ConfigData reports
     * that it is registered.
     */
    public void clearAllTemp() {
        PerfSettingHelper.instance(mContext).saveOutdoorURL("");
        PerfSettingHelper.instance(mContext).saveUid("");
        PerfSettingHelper.instance(mContext).saveTn("");
        PerfSettingHelper.instance(mContext).savePd("");
        PerfSettingHelper.instance(mContext).saveShowDialog(false);
        PerfSettingHelper.instance(mContext).saveAutoLogin(false);
        if (ConfigData.instance().getRegistSip()) {
            ehomeManager.getInstance().doSipUnRegister();
        }

    }

    /**
     * Shows a short Toast on mContext; PostGcmTask calls it from onPostExecute on the UI thread.
     */
    public void showInternerError(String str) {
        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the getUID reply. A null body or invalid JSON reports failure and stops. A missing
     * UID field only logs, so processing continues with a null uid.
     */
    class GetUUIDCallBack extends AjaxCallback<String> {

        @Override
        public void callback(String url, String object, AjaxStatus status) {
            Log.d("url", url);
            if (object == null) {
                notifyFinished(false);
                return;
            }
            Log.d("obj", object.toString());
            JSONObject obj = null;
            try {
                obj = new JSONObject(object);
            } catch (JSONException e) {
                notifyFinished(false);
                Log.e("", e.getMessage());
                return;
            }

            String uid = null;
            try {
                uid = obj.getString("UID");
            } catch (JSONException e) {
                Log.e("", e.getMessage());
            }

            // Example: stored UID "A" and returned "B" give preuid "A" and start a deleteGCMID
            // post; an empty stored UID, as on a first login, skips this step.
            if (!(PerfSettingHelper.instance(mContext).loadUid().equals(uid))
                    && !(PerfSettingHelper.instance(mContext).loadUid().equals(""))) {
                Log.d("xyz", "ccccccc");
                preuid = PerfSettingHelper.instance(mContext).loadUid();
                PostGcmTask pgt = new PostGcmTask();
                pgt.execute("test");
            }
            // Saved only after the comparison; saving first would overwrite the old UID before
            // preuid could capture it.
            PerfSettingHelper.instance(mContext).saveUid(uid);


            ConfigData.setUid(uid);
            // After the XAuthHelper path the token sits in mHelper and is copied to ConfigData.
            // After the OTP path it sits only in ConfigData and is copied into mHelper. Either way
            // both hold the same token before saveTn.
            if (mHelper.getToken() != null) {
                ConfigData.setAccessToken(mHelper.getToken());
            } else {
                mHelper.setToken(ConfigData.getAccessToken());
            }
            PerfSettingHelper.instance(mContext).saveTn(mHelper.getToken());

            // 1. GetCommunityIPByUID

            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("uid", ConfigData.getUID()));
            params.add(new Pair<>("token", mHelper.getToken()));
            // The community-IP and relay-host requests are issued one after the other. Only the
            // relay-host callback calls notifyFinished; the community-IP callback reports nothing.
            mGatewayPostHelper.execute("https://" + System.getProperty("belnorix.host.web", "svrs.ehome.hinet.net") + "/DHSPublicService.asmx/getCommunityIPByUID?",
                    params,
                    new GetCommunityIPCallBack());

            // 2. getRelayHost

            GatewayRelay.setUid(ConfigData.getUID());
            // GatewayRelay keeps its own copy of UID and token, which the relay-host request reads
            // back for its headers.
            GatewayRelay.setToken(ConfigData.getAccessToken());

            List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
            headers.add(new Pair<>("X-Ehome-UID", GatewayRelay.getUid()));
            headers.add(new Pair<>("X-Ehome-Token", GatewayRelay.getToken()));
            Log.e("~~~", "跑跑跑mGatewayGetWithHeaderHelper");

            // No query parameters are sent; the UID and token travel only in the X-Ehome headers.
            mGatewayGetWithHeaderHelper.execute("https://" + System.getProperty("belnorix.host.web", "gw-relay.ehome.hinet.net") + "/api/GetRelayHost",
                    null,
                    headers,
                    new GetRelayHostCallback());


        }
    }

    /**
     * Trims the body and replaces "UNSET" with the property value or a built-in fallback address,
     * then stores the IP in ConfigData and preferences. A null body throws inside the try block,
     * so the error is only logged and nothing is stored.
     */
    class GetCommunityIPCallBack extends AjaxCallback<String> {
        private Context ctxt;

        @Override
        public void callback(String URL, String object, AjaxStatus status) {
            try {
                String result = object.trim();
                String ip = result;
                if (result.equals("UNSET"))
                    ip = System.getProperty("belnorix.host.web", "10.1.1.242");
                ConfigData.setOutdoorip(ip);
                PerfSettingHelper.instance(mContext).saveOutsideIP(ip);
            } catch (Exception e) {
                Log.e("", e.getMessage());
            }

        }
    }

    /**
     * Stores the trimmed body as the target relay host whatever it says. "norelay" also turns
     * relay use off, while "false" is only logged and still stored. Any non-exception case reports
     * success; a null body throws and reports failure.
     */
    class GetRelayHostCallback extends AjaxCallback<String> {
        private Context ctxt;

        @Override
        public void callback(String URL, String object, AjaxStatus status) {
            try {
                String result = object.trim();
                GatewayRelay.setTargetRelayHost(result);
                String log = "relayHost=" + result;

                Log.e("~~~", log);
                if ("norelay".equals(result)) {
                    GatewayRelay.setUseRelay(false);
                    Log.e("GetRelayHostCallback", "MainRelay returned UNSET. (NOT_TO_USE_RELAY)");
                } else if (result.equals("false")) {
                    Log.e("GetRelayHostCallback", "MainRelay returned false.");
                }

                notifyFinished(true);
            } catch (Exception e) {
                notifyFinished(false);
                Log.e("", e.getMessage());
            }
        }
    }

    /**
     * When executed, it deletes the old registration for preuid in the background. The OTP methods
     * also create instances only to borrow readResponse.
     */
    private class PostGcmTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            // Passes on what postData returns: the response text, "error", or null for a non-200
            // status.
            String response = postData("test");
            Log.d("xyz", "POST:" + response);
            return response;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Shows a Toast only for "error" and only when the stored show-dialog flag is on; a
            // null result from a non-200 reply shows nothing.
            if (result != null && result.equals("error")) {
                if (PerfSettingHelper.instance(mContext).loadShowDialog()) {
                    showInternerError("網路服務異常");
                }

            }
        }

        /**
         * Puts the mHelper token into the URL path and sets a one-second connect timeout. The JSON
         * body carries preuid, the stored GCMID, the IMEI and the token. Any exception returns
         * "error".
         */
        public String postData(String uri) {
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                String token = mHelper.getToken();
                URL url = new URL(String.format("https://" + System.getProperty("belnorix.host.web", "restfuls.ehome.hinet.net") + "/APP/%s/deleteGCMID",
                        token));
                String IMEI = ConfigData.instance().getIMEINumber();
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(1000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "text/json");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                outputStream = urlConnection.getOutputStream();
                OutputStreamWriter out = new OutputStreamWriter(outputStream);
                JSONObject jsonParam = new JSONObject();

                jsonParam.put("ServiceID", preuid);
                jsonParam.put("GCMID", PerfSettingHelper.instance(mContext).loadGCMID());
                jsonParam.put("IMEI", IMEI);
                jsonParam.put("AccessToken", token);

                out.write(jsonParam.toString());
                out.flush();
                // The writer is flushed and closed before getResponseCode, so the whole JSON body
                // is sent before the status is read.
                out.close();
                int resCode = urlConnection.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                    try {
                        String response = readResponse(inputStream);
                        Log.d("xyz", "response :" + response);
                        // A plain substring test: any body containing "success" clears the stored
                        // GCMID.
                        if (response.contains("success")) {
                            PerfSettingHelper.instance(mContext).saveGCMID("");
                        }
                        return response;
                    } catch (IOException e) {
                        return "error";
                    }


                }
            } catch (Exception e) {
                return "error";
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e("", e.getMessage());
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e("", e.getMessage());
                    }
                }
            }
            return null;
        }

        /**
         * Appends "\n" after every line, so a one-line reply "{...}" comes back as "{...}\n";
         * JSONObject accepts the trailing whitespace.
         */
        private String readResponse(InputStream inputStream) throws IOException {
            BufferedReader reader = null;
            StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            for (String line = ""; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            String response = builder.toString();
            reader.close();
            return response;
        }
    }

    /**
     * Does nothing, so requests already started still run to completion and reach the listener.
     */
    @Override
    protected void cancel() {

    }


    /**
     * Resends the pair kept by onNeedTwoFactor or postUUID; if none was kept, both values are null
     * and postUUID takes its null branch.
     */
    public void RePostUUID() {
        postUUID(token_global, tokenSecret_global);
    }


}
