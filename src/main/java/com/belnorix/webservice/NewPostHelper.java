/*
 * Sends a JSON string as the body of an HTTP POST on a background thread and passes the response
 * text to an AjaxCallback on the main thread. execute keeps one task per URL in mAllTasks. A new
 * request for a URL cancels and replaces the one still running, so only the latest request for
 * that URL reports back. cancel stops every task still held in the map.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NewPostHelper{
	/**
	 * Maps each URL to its latest task. An entry leaves when that task finishes or when execute
	 * replaces it.
	 */
	Map<String,PostTask> mAllTasks = new HashMap<String,PostTask>();
	private Context mContext; 
	public NewPostHelper(Context ct){
		mContext = ct;
	}
	
    public void execute(String url, String jsonParams, AjaxCallback<String> callback) {
    	
    	PostTask task = mAllTasks.get(url);
    	if(task != null){
    		// cancel(true) interrupts the worker thread. A cancelled AsyncTask skips
    		// onPostExecute, so the callback of the replaced request never fires.
    		task.cancel(true);
    		mAllTasks.remove(url);
    	}
		task = new PostTask(url, jsonParams, callback);
        // The thread pool executor lets requests for different URLs run in parallel rather than
        // queue on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        
        mAllTasks.put(url, task);
    }
    
	public void cancel(){
		for(PostTask task:mAllTasks.values()){
			task.cancel(true);
		}
	}
    
    private class PostTask extends AsyncTask<Void, Integer, String> {
        private String mJson;
        private String mUrl;
        private AjaxCallback<String> mCallback;
        static final String CRLF = "\r\n";
		static final String SEPERATOR = "--*****" + CRLF;
		static final String BOUNDARY = "*****";
		

        public PostTask(String url, String jsonParams, AjaxCallback<String> cb) {
        	mJson = jsonParams;
        	mUrl = url;
        	mCallback = cb;
        	Log.d("xyz", "murl:" + mUrl);
        }

		/**
		 * Runs on a worker thread. The streams are closed after disconnect, and any error while
		 * closing is only logged.
		 */
		protected String doInBackground(Void... unused) {
			HttpURLConnection conn = null;
			OutputStream os = null;
			InputStream is = null;
			String response = null;
			try {
				String postText = mJson;
				URL url = new URL(mUrl);

				conn = (HttpURLConnection) url.openConnection();
				// A read waits up to 5000 ms and the connect up to 2000 ms. A timeout throws, is
				// caught below and yields a null result.
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(2000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Starts writing the parameters
				os = conn.getOutputStream();
				// The writer uses the platform default charset, which is UTF-8 on Android.
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
						os);
				outputStreamWriter.write(postText);
				outputStreamWriter.flush();
				outputStreamWriter.close();

				// Only HTTP 200 reads the body. Any other status, and any exception, returns null,
				// and a null result reaches the callback with an error status.
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					response = readResponse(is);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
			return response;
		}// end for doInBackground

		protected void onPreExecute() {
		}
		
        /**
         * On a null result the callback receives a null result with an error status.
         */
        protected void onPostExecute(String result) {
            // tasks are keyed by their url
            mAllTasks.remove(mUrl);
            // A task that is cancelled after its work completes stays silent, so a replaced
            // request cannot report late.
            if (!isCancelled()) {
            	AjaxStatus status = result != null ? new AjaxStatus()
            			: new AjaxStatus(AjaxStatus.NETWORK_ERROR, "network error");
            	if(mCallback != null){
            		mCallback.callback(mUrl, result,  status);
            	}
            }
        }

        protected void onProgressUpdate(Integer... progress) {

        }

		/**
		 * Appends '\n' after every line, so line endings are normalised and a trailing newline is
		 * always added. For example, a body of "a\r\nb" comes back as "a\nb\n", and an empty body
		 * gives "".
		 */
		private String readResponse(InputStream in) throws IOException {

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			String result = builder.toString();
			reader.close();
			return result;
		}
    }
}
