/*
 * Runs authenticated HTTP GET requests on Android's shared thread pool and hands each response
 * body to an AjaxCallback on the main thread. execute keeps at most one tracked task per exact URL
 * string: it cancels any earlier task for that URL, starts a new GetTask and stores it in
 * mAllTasks. The task appends the parameters as a query string, sends uid, nonce and digest
 * headers plus the caller's headers, and reads the body as UTF-8. onPostExecute passes the text to
 * the callback unless the task was cancelled.
 */
package com.belnorix.webservice;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.common.util.AuthUtility;
import com.belnorix.temp.ConfigData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//==================加上header
public class GatewayGetWithHeaderHelper {
	/**
	 * Keyed by the exact URL string passed to execute, so calls with different params but the same
	 * URL still replace each other.
	 */
	Map<String,GetTask> mAllTasks = new HashMap<String,GetTask>();
	
	/**
	 * Example: two calls with the same URL in a row; the first task is cancelled, and because
	 * AsyncTask runs onCancelled instead of onPostExecute for it, only the second call's callback
	 * fires.
	 */
	public void execute(String url, List<Pair<String, String>> params,List<Pair<String, String>> headers,AjaxCallback<String> callback) {
		GetTask oldTask = mAllTasks.get(url);
		if (oldTask != null) {
			oldTask.cancel(true);
			mAllTasks.remove(url);
		}
		
		GetTask task = new GetTask(url, params,headers, callback);
		// THREAD_POOL_EXECUTOR lets tasks for different URLs run at the same time instead of
		// waiting in AsyncTask's default serial queue.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mAllTasks.put(url, task);
	}

	private class GetTask extends AsyncTask<Void, Integer, String> {

		static final String BOUNDARY = "*****";
		static final String CRLF = "\r\n";
		static final String SEPERATOR = "--" + BOUNDARY + CRLF;

		private List<Pair<String, String>> mParams;
		private List<Pair<String, String>> mHeaders;
		private String mUrl;
		private AjaxCallback<String> mCallback;

		@SuppressWarnings("unused")
		public GetTask(String url, List<Pair<String, String>> params,List<Pair<String, String>> headers,
				AjaxCallback<String> callback) {
			// The lists are stored by reference, so changes the caller makes before doInBackground
			// runs show up in the request.
			mParams = params;
			mHeaders=headers;
			mUrl = url;
			mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			HttpURLConnection connection = null;
	        String response="";
	        try {
	            String query = createParameters();
	            URL url = new URL(query.length() == 0 ? mUrl : mUrl + (mUrl.contains("?") ? "&" : "?") + query);
	            connection = (HttpURLConnection) url.openConnection();
	            // Values are in milliseconds: 10 s to read and 15 s to connect; a timeout throws
	            // and the method returns "".
	            connection.setReadTimeout(10000);
	            connection.setConnectTimeout(15000);
	            //uid nonce
	            String uid=ConfigData.getUID();
				// A new nonce is made for every request, and the digest is derived from it
				// together with the uid.
				String nonce=AuthUtility.generateNonce();
				String digest=AuthUtility.generateAuthCode("YOUR_GATEWAY_SECRET", "Gateway", uid, nonce);
	            connection.setRequestProperty("nonce",nonce);
	            connection.setRequestProperty("uid",uid );
	            connection.setRequestProperty("digest",digest);
	            //headers
	            if(mHeaders!=null){
					// Caller headers are set after the auth headers, and setRequestProperty
					// replaces an existing value, so a caller header named nonce, uid or digest
					// overrides the computed one.
					for (Pair<String, String> data : mHeaders) {
						connection.setRequestProperty(data.first, data.second);
				    }
				}
	            connection.setRequestMethod ("GET");
	            connection.connect();
		        // check if the coffeeshop server is online
		        if(mUrl.contains("coffeeshop")){
					Log.d("GateWayGetConnResponse",connection.getResponseCode()+"");
					if( connection.getResponseCode() != 200){
						return "OrderFailed";
					}
				}
	            
	            BufferedReader reader=null;
	            StringBuilder builder=new StringBuilder();
	            // read the response as UTF-8
	            try{
	            	reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
	            	String line; 
		            while ((line = reader.readLine()) != null) {
		            	// readLine drops line terminators, so "\r\n" endings come back as "\n" and
		            	// any non-empty body ends with "\n".
		            	builder.append(line+"\n");
		            }      	
					try {
						response = builder.toString();
						reader.close();
					} catch (Exception e) {
							e.printStackTrace();
					}
		        }	        
		        catch(Exception e)
		        {
		            e.printStackTrace();
		        }
			    finally 
			    {
			        if (reader != null)
			        {
			            try 
			            {
			                reader.close();
			            }catch(IOException e){
				            e.printStackTrace();
			            }
			        }
		        }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        return response;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			mAllTasks.remove(this.hashCode());
			// A fresh AjaxStatus carries no HTTP code, so the callback cannot tell an empty body
			// from a failed request.
			if (!isCancelled()) {
				AjaxStatus status = new AjaxStatus();
				if (mCallback != null)
					mCallback.callback(mUrl, result, status);
			}
		}

		

		/**
		 * Decodes with the platform default charset, unlike the explicit UTF-8 reader in
		 * doInBackground.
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
		 * Builds "k=v" pairs joined by "&" with keys and values appended as given, not
		 * URL-encoded. Example: [("a","1"),("b","x")] gives "a=1&b=x"; a null or empty list gives
		 * "".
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

			// Drops the trailing "&" left by the loop.
			return builder.toString().substring(0, builder.length() - 1);
		}
	}
}
