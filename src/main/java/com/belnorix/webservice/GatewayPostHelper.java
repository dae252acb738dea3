/*
 * Sends authenticated form-encoded POSTs on Android's shared thread pool and passes a successful
 * response body to an AjaxCallback on the main thread. As in the GET helper, execute cancels any
 * earlier task for the same URL and tracks the new one in mAllTasks, while cancel() cancels every
 * tracked task. For one fixed host address the task also records in ConfigData whether that host
 * answered. The callback fires only when the status is 200, the body was read and the task was not
 * cancelled.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayPostHelper {
	Map<String,PostTask> mAllTasks = new HashMap<String,PostTask>();
	/**
	 * Used only by showInternerError to show toasts.
	 */
	Context mContext;
	
	public GatewayPostHelper(Context c){
		mContext=c;
	}
	
	/**
	 * Replaces any running task for the same URL string; different params do not make it a
	 * separate entry.
	 */
	public void execute(String url, List<Pair<String, String>> params, AjaxCallback<String> callback) {
		PostTask oldTask = mAllTasks.get(url);
		if (oldTask != null) {
			oldTask.cancel(true);
			mAllTasks.remove(url);
		}
		
		PostTask task = new PostTask(url, params, callback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mAllTasks.put(url, task);
	}
	
	/**
	 * Entries stay in mAllTasks after cancelling, so a later execute for the same URL finds and
	 * cancels the old task again.
	 */
	public void cancel(){
		Collection<PostTask> tasks=mAllTasks.values();
		for(PostTask t:tasks){
			t.cancel(true);
		}
	}
	/**
	 * Toast.show needs a thread with a Looper, normally the main thread.
	 */
	public void showInternerError(String msg)
	{
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	private class PostTask extends AsyncTask<Void, Integer, String> {

		static final String BOUNDARY = "*****";
		static final String CRLF = "\r\n";
		static final String SEPERATOR = "--" + BOUNDARY + CRLF;

		private List<Pair<String, String>> mParams;
		private String mUrl;
		private AjaxCallback<String> mCallback;

		public PostTask(String url, List<Pair<String, String>> params,
				AjaxCallback<String> callback) {
			mParams = params;
			mUrl = url;
			mCallback = callback;
			Log.d("xyz","murl:" + mUrl);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			// Stays null unless the status is 200 and the body was read; onPostExecute then skips
			// the callback.
			String response = null;
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				String parameters = createParameters();
				connection = (HttpURLConnection) new URL(mUrl).openConnection();
				// Only a 2 s connect timeout is set here; reads use the connection's default
				// timeout.
				connection.setConnectTimeout(2 * 1000);
				//uid nonce

		        String uid=ConfigData.getUID();
				String nonce=AuthUtility.generateNonce();
				String digest=AuthUtility.generateAuthCode("YOUR_GATEWAY_SECRET", "Gateway", uid, nonce);
		        connection.setRequestProperty("nonce",nonce);
		        connection.setRequestProperty("uid",uid );
		        connection.setRequestProperty("digest",digest);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				// Send request
				outputStream = connection.getOutputStream();
				// The writer uses the platform default charset; closing it also closes
				// outputStream, so the later close is a repeat.
				OutputStreamWriter wr = new OutputStreamWriter(outputStream);
				wr.write(parameters);
				wr.flush();
				wr.close();
				
				// getResponseCode finishes sending the request and reads the status line.
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// For the fixed host, a 200 sets the in/out flag to true, any exception sets
					// it to false, and any other status leaves it unchanged.
					if(mUrl.contains("192.168.100.201")){
						ConfigData.instance().setInOut(true);
					}
					inputStream = connection.getInputStream();
					response = readResponse(inputStream);
				}

			} catch (Exception e) {
				e.printStackTrace();
				if(mUrl.contains("192.168.100.201")){
					ConfigData.instance().setInOut(false);
				}		
			} finally {
				// Disconnecting in finally releases the connection on both success and failure;
				// the streams are closed afterwards.
				if (connection != null)
					connection.disconnect();
			}
			
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			if (outputStream != null)
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			// Failed or non-200 requests produce no callback at all, so callers hear nothing in
			// those cases.
			if(result!=null){
				mAllTasks.remove(this.hashCode());
				if (!isCancelled()) {
					AjaxStatus status = new AjaxStatus();
					if (mCallback != null)
						mCallback.callback(mUrl, result, status);
				}
			}
		}

		/**
		 * Decodes with the platform default charset and ends every line with "\n".
		 */
		private String readResponse(InputStream inputStream) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			String result = builder.toString();
			reader.close();
			return result;
		}

		/**
		 * Produces the request body. Example: [("a","1"),("b","2")] gives "a=1&b=2", with values
		 * not URL-encoded; a null or empty list sends an empty body.
		 */
		private String createParameters() {
			if (mParams == null)
				return "";

			StringBuilder builder = new StringBuilder();
			for (Pair<String, String> data : mParams) {
		        builder.append(data.first + "=");
		        builder.append(data.second);
		        builder.append("&");
		    }
			if (builder.length() == 0)
				return "";

			return builder.toString().substring(0, builder.length() - 1);
		}
	}
}
