/*
 * Sends each parameter list in a batch as its own form-encoded POST to one URL, in list order, on
 * a background thread. Every request carries nonce, uid and digest headers built from AuthUtility.
 * After all posts finish, the callback is invoked once on the main thread. It receives the URL, an
 * empty result string and a new AjaxStatus, not any server reply.
 */
package com.belnorix.webservice;

import android.os.AsyncTask;
import android.util.Pair;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class GatewayBatchPostHelper {

    public GatewayBatchPostHelper() {
    }

    /**
     * executeOnExecutor on the thread pool lets several batches run at the same time instead of
     * queueing on AsyncTask's serial executor. A null queueParams makes the loop in doInBackground
     * throw.
     */
    public void execute(String url, List<List<Pair<String, String>>> queueParams,
            AjaxCallback<String> callback) {
        new PostTask(url, queueParams, callback).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class PostTask extends AsyncTask<Void, Integer, String> {

        // variables
        private String mUrl;
        private List<List<Pair<String, String>>> mListParams;
        private AjaxCallback<String> mCallback;

        // string for poster
        static final String BOUNDARY = "*****";
        static final String SEPERATOR = "--" + BOUNDARY + "\r\n";
        static final String CRLF = "\r\n";

        public PostTask(String url, List<List<Pair<String, String>>> queueParams,
                AjaxCallback<String> callback) {
            mListParams = queueParams;
            mUrl = url;
            mCallback = callback;
        }

        /**
         * Requests run one after another, and the value returned by each postParam call is
         * dropped. IOException and ClassCastException are caught inside postParam, so those errors
         * do not stop the remaining items.
         */
        @Override
        protected String doInBackground(Void... params) {

            for (List<Pair<String, String>> param : mListParams) {
                postParam(param);
            }

            return "";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * A cancelled task skips the callback. A null callback is allowed and simply means nothing
         * is notified.
         */
        @Override
        protected void onPostExecute(String result) {
            if (isCancelled()) {
                return;
            } else {
                AjaxStatus status = new AjaxStatus();
                if (mCallback != null) {
                    mCallback.callback(mUrl, result, status);
                }
            }
        }

        // poster
        protected String postParam(List<Pair<String, String>> queueParams) {

            // define stream to stop
            OutputStream os = null;
            // The streams and connection are declared outside the try block so the finally block
            // and the closing code after it can still reach them.
            InputStream is = null;
            OutputStreamWriter writer = null;
            HttpURLConnection httpConn = null;
            String retStr = null;
            String postParams = null;

            try {
                postParams = createParameters(queueParams);
                httpConn = (HttpURLConnection) new URL(mUrl).openConnection();
                // Only the connect timeout is set, to one second. With no read timeout set,
                // HttpURLConnection can wait indefinitely for the response.
                httpConn.setConnectTimeout(1000);

                String uid = ConfigData.getUID();
                // A fresh nonce is made for every request, and the digest is derived from a fixed
                // key, the name Gateway, the uid and that nonce.
                String nonce = AuthUtility.generateNonce();
                String authCode = AuthUtility.generateAuthCode("YOUR_AUTH_KEY",
                        "Gateway", uid, nonce);

                httpConn.setRequestProperty("nonce", nonce); // 隨機碼
                httpConn.setRequestProperty("uid", uid);
                httpConn.setRequestProperty("digest", authCode); // 加密之後加密碼

                // define request method "POST" and parameter here
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpConn.setUseCaches(false); // 不允許使用快取
                httpConn.setDoInput(true); // 允許輸入
                httpConn.setDoOutput(true); // 允許輸出

                // prepare to post data
                os = httpConn.getOutputStream();
                // OutputStreamWriter without a charset argument encodes the body with the platform
                // default charset.
                writer = new OutputStreamWriter(os);
                writer.write(postParams);
                writer.flush();
                writer.close();

                // Only a 200 response is read. Any other status, or an exception, leaves retStr
                // null.
                if (httpConn.getResponseCode() == 200) {
                    // get webserver reply here :)
                    is = httpConn.getInputStream();
                    retStr = readResponse(is);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            } finally {
                // disconnect http connection
                if (httpConn != null) {
                    // Runs on both success and failure, so the connection is released even after
                    // an IOException.
                    httpConn.disconnect();
                }

                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // close all stream
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Returns the response body, or null when the status was not 200 or the request
            // failed.
            return retStr;
        }

        // this is a helper method for HttpURLConnection to read feedback string
        // sent from the server
        private String readResponse(InputStream is) throws IOException {
            // readLine strips CR, LF and CRLF terminators, and the loop adds a plain newline after
            // every line. A reply of ok therefore comes back as ok followed by a newline.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                sb.append(line).append("\n");
            }
            String str = sb.toString();
            rd.close();
            return str;
        }

        private String createParameters(List<Pair<String, String>> queueParams) {

            // A null or empty list produces an empty body, but the POST is still sent.
            if (queueParams == null || queueParams.isEmpty()) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            for (Pair<String, String> param : queueParams) {
                // Keys and values are appended as they are, without URL encoding, and a null key
                // or value becomes the text null.
                sb.append(param.first + "=");
                sb.append(param.second);
                sb.append("&");
            }

            // Removes the trailing ampersand. The pairs (a,1) and (b,2) build a=1&b=2& and return
            // a=1&b=2.
            return sb.toString().substring(0, sb.length() - 1);
        }

    }
}
