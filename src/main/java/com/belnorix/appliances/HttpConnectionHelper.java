/*
 * Fetches a URL over HTTPS and returns the whole response body as one string, or null when the URL
 * is null or any step fails. The two-argument form supplies default timeouts and delegates to the
 * three-argument form, which opens the connection, reads the body line by line and closes the
 * reader and connection in a finally block.
 */
package com.belnorix.appliances;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * 定义请求连接网络的类，返回请求内容为字符串
 */
public class HttpConnectionHelper {
    /**
     * Uses 10,000 ms for both the connect and the read timeout.
     */
    public static String connectTo(String url) {
        return connectTo(url, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
    }

    private static final String TAG = "HttpConnectionHelper";
    private static int DEFAULT_CONNECT_TIMEOUT_MS = 10 *1000;
    private static int DEFAULT_READ_TIMEOUT_MS = 10 * 1000;

    /**
     * 通过url请求连接网络，返回即内核将返回的JSON转换为字符串
     * @return 连接失败或url为空时返回null
     */
    public static String connectTo(String url, int connectTimeoutMs, int readTimeoutMs) {
        String responseString = null;
        Log.i(TAG, "connectTo: begins. connectTimeout=" + connectTimeoutMs
                + ", readTimeout=" + readTimeoutMs);

        HttpsURLConnection connection = null;
        if (url != null) {
            Log.i(TAG, "connectTo: " + url);
            BufferedReader bufferedReader = null;

            try {
                URL theUrl = new URL(url);

                URLConnection urlConnection = theUrl.openConnection();
                // A URL whose scheme does not give an HTTPS connection makes this cast throw, and
                // the catch below then leaves the result null.
                connection = (HttpsURLConnection) urlConnection;

                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);

                // Get the JSON response.
                InputStream in = connection.getInputStream();
                // The reader decodes with the platform default charset, since none is given.
                bufferedReader = new BufferedReader(new InputStreamReader(in));

                StringBuilder contentBuff = new StringBuilder();
                String line;
                // readLine drops line terminators, so lines are joined with no separator: a body
                // of "a\nb" becomes "ab".
                while ((line = bufferedReader.readLine()) != null) {
                    contentBuff.append(line);
                }
                responseString = contentBuff.toString();
            } catch (Exception e) {
                // Any failure is only logged and responseString stays null, including an HTTP
                // error status, which makes getInputStream throw.
                Log.e(TAG, "Error connecting to URL " + url, e);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // Disconnect is attempted even after a failure, and any exception from it is
                // ignored.
                if( connection != null ) {
                    try {
                        connection.disconnect();
                    } catch( Exception ignored ) {
                    }
                }
            }
        } else {
            Log.w(TAG, "url is null.");
        }

        Log.i(TAG, "connectTo: ends.");
        return responseString;
    }

}
