/*
 * Sends form-encoded HTTP requests on a background AsyncTask and hands the reply text to an
 * AjaxCallback on the main thread. execute() stores each PostTask in mAllTasks under its URL. It
 * first cancels any task already stored for that URL, then starts the new one on the shared thread
 * pool. Each task builds its query string, which decides between GET and POST, and adds relay and
 * digest headers. It reads the body only on HTTP 200, and cancel() stops every task in the map.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.common.util.AuthUtility;
import com.belnorix.temp.ConfigData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelayPostHelper {
    /**
     * Read only by showInternerError; the request path never uses it.
     */
    Context mContext = null;

    public RelayPostHelper(Context context) {
        mContext = context;
    }

    /**
     * The URL is also the key. Calling again with the same URL before the first reply cancels the
     * earlier task, so only the newest request for that URL reaches its callback. Different URLs
     * run in parallel on THREAD_POOL_EXECUTOR.
     */
    public void execute(String t, final List<Pair<String, String>> inputParams, final AjaxCallback<String> cb) {

        PostTask task = mAllTasks.get(t);
        if (task != null) {
            task.cancel(true);
            mAllTasks.remove(t);
        }

        PostTask pt = new PostTask(t, inputParams, cb);
        pt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mAllTasks.put(t, pt);
    }

    /*
     * cancel all request
     */
    public void cancel() {
        for (PostTask pt : mAllTasks.values()) {
            pt.cancel(true);
        }
    }

    Map<String, PostTask> mAllTasks = new HashMap<String, RelayPostHelper.PostTask>();

    private class PostTask extends AsyncTask<Void, Integer, String> {
        private String mUrl;
        private AjaxCallback<String> mCallback;
        private List<Pair<String, String>> mParams;

        static final String CRLF = "\r\n";
        static final String BOUNDARY = "*****";
        static final String SEPERATOR = "--" + BOUNDARY + CRLF;

        public PostTask(String url, List<Pair<String, String>> inputParams, AjaxCallback<String> cb) {
            mParams = inputParams;
            mUrl = url;
            mCallback = cb;
            Log.d("xyz", "murl:" + mUrl);
        }

        @Override
        protected String doInBackground(Void... params) {

            OutputStream output = null;

            InputStream input = null;

            String response = null;
            HttpURLConnection con = null;

            try {
                String inputParams = createParameters();
                URL url = new URL(mUrl);
                con = (HttpURLConnection) url.openConnection();
                // A connect that takes longer than 2000 ms throws into the catch block, and the
                // result is null.
                con.setConnectTimeout(2000);

                // Each request carries the relay uid and token, plus nonce, uid and digest
                // headers. The digest is computed from key, realm, the ConfigData uid and that
                // same nonce, so those headers belong together.
                con.setRequestProperty("X-Ehome-UID", GatewayRelay.getUid());
                con.setRequestProperty("X-Ehome-Token", GatewayRelay.getToken());

                String user = ConfigData.getUID();
                String nonce = AuthUtility.generateNonce();
                String realm = "Gateway";
                String key = "AUTH_KEY_PLACEHOLDER";
                String digest = AuthUtility.generateAuthCode(key, realm, user, nonce);
                con.setRequestProperty("nonce", nonce);
                con.setRequestProperty("uid", user);
                con.setRequestProperty("digest", digest);

                // An empty parameter string, from a null or empty list, means GET with no body;
                // anything else is POSTed.
                if (inputParams.getBytes().length <= 0)
                    con.setRequestMethod("GET");
                else
                    con.setRequestMethod("POST");

                con.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                con.setUseCaches(false);
                con.setDoInput(true);
                // The body must be written before getResponseCode(), which sends the request.
                if (inputParams.length() > 0) {
                    con.setDoOutput(true);
                    output = con.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(output);
                    wr.write(inputParams);
                    wr.flush();
                    wr.close();
                } else
                    con.setDoOutput(false);

                int responseCode = con.getResponseCode();

                // Any status other than 200 leaves response null, so the callback gets the same
                // null as after a network failure.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // For URLs containing this literal address, a 200 sets ConfigData's in/out
                    // flag true and an exception sets it false; other statuses leave it unchanged.
                    if (mUrl.contains("192.168.100.201")) {//FIXME hard code
                        ConfigData.instance().setInOut(true);
                    }
                    input = con.getInputStream();
                    response = readResponse(input);
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (mUrl.contains("192.168.100.201")) {//FIXME hard code
                    ConfigData.instance().setInOut(false);
                }
            } finally {
                if (con != null)
                    con.disconnect();
                if (input != null) {

                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {

                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            return response;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                mAllTasks.remove(hashCode());
            }
            // result is null on any failure, and the callback still receives it, with a new,
            // unfilled AjaxStatus. Callers must null-check the body.
            if (!isCancelled()) {
                AjaxStatus status = new AjaxStatus();
                if (mCallback != null)
                    mCallback.callback(mUrl, result, status);
            }
        }

        /**
         * Example: [("uid","a b"), ("page","2")] becomes "uid=a+b&page=2". Each pair appends
         * name=value&, and the final & is cut off. A null or empty list yields "", which selects
         * GET.
         */
        private String createParameters() {
            if (mParams == null)
                return "";

            StringBuilder sb = new StringBuilder();

            for (Pair<String, String> pair : mParams) {

                String name = pair.first;

                sb.append(encode(name) + "=");

                sb.append(encode(pair.second));

                sb.append("&");
            }

            if (sb.length() == 0)
                return "";
            else
                return sb.toString().substring(0, sb.length() - 1);
        }

        /**
         * String.valueOf turns a null value into the text "null", so a pair without a value is
         * sent as name=null.
         */
        private String encode(String s) {
            try {
                return URLEncoder.encode(String.valueOf(s), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return String.valueOf(s);
            }
        }

        /**
         * Lines are rejoined with "\n", so a non-empty reply always ends in a newline. Bytes are
         * decoded with the platform default charset.
         */
        private String readResponse(InputStream is) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            String response = builder.toString();

            reader.close();

            return response;
        }
    }

    /**
     * Toast.makeText needs a Looper thread, so call this from the main thread, not from
     * doInBackground.
     */
    public void showInternerError(String str) {
        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
    }

}
