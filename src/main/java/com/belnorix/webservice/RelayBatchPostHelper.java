/*
 * Posts several form-encoded parameter sets one after another to a single URL on a background
 * thread, then signals completion through an AjaxCallback. Each parameter set becomes its own
 * POST, carrying UID and token headers taken from GatewayRelay. The responses of the individual
 * posts are read and then discarded. As a result, the callback learns only that the batch ran, not
 * how each post fared.
 */
package com.belnorix.webservice;

import android.os.AsyncTask;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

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
import java.util.List;

public class RelayBatchPostHelper{
	public RelayBatchPostHelper(){
	}
	

    public void execute(String url, List<List<Pair<String, String>>> paramsListLists, AjaxCallback<String> callback) {
    	
		// Each call starts an independent task on the thread pool, so batches from separate calls
		// may run in parallel.
		AsyncTask<Void, Integer, String> task = new PostTask(url, paramsListLists, callback);
        
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        
    }
        
    private class PostTask extends AsyncTask<Void, Integer, String> {
        private List<List<Pair<String, String>>>  mListParams;
        private String mUrl;
        private AjaxCallback<String> mCallback;
        static final String CRLF = "\r\n";
		static final String SEPERATOR = "--*****" + CRLF;
		static final String BOUNDARY = "*****";
		

        public PostTask(String url, List<List<Pair<String, String>>>  listParams, AjaxCallback<String> cb) {
        	mListParams = listParams;
        	mUrl = url;
        	mCallback = cb;
        }

		/**
		 * Posts run one at a time: each waits for the previous one's response or failure. The
		 * empty string returned does not depend on any post's result.
		 */
		protected String doInBackground(Void... unused) {
			for(List<Pair<String, String>> params:mListParams){
				this.postParam(params);
			}
			return "";
		}// end for doInBackground

		protected void onPreExecute() {
		}
        
        protected void onPostExecute(String result) {
                // Unless the task is cancelled, the callback gets "" with a default AjaxStatus,
                // even when every post failed.
                if (!isCancelled()) {
                	AjaxStatus status = new AjaxStatus();
                	if(mCallback != null){
                		mCallback.callback(mUrl, result,  status);
                	}
                }
        }

        protected void onProgressUpdate(Integer... progress) {

        }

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

		protected String postParam(List<Pair<String, String>> params) {
			
			HttpURLConnection conn = null;
			OutputStream os = null;
			InputStream is = null;
			OutputStreamWriter outputStreamWriter = null;
			String response = null;
			
			try {
				String postText = createParameters(params);
				URL url = new URL(mUrl);

				conn = (HttpURLConnection) url.openConnection();
				// The connect waits up to 1000 ms.
				conn.setConnectTimeout(1000);
				conn.setRequestMethod("POST");
				// Headers are read from GatewayRelay for each post, so a token change between
				// posts in one batch is picked up.
				conn.setRequestProperty("X-Ehome-UID", GatewayRelay.getUid());
				conn.setRequestProperty("X-Ehome-Token", GatewayRelay.getToken());
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Starts writing the parameters
				os = conn.getOutputStream();
				outputStreamWriter = new OutputStreamWriter(
						os);
				outputStreamWriter.write(postText);
				outputStreamWriter.flush();
				outputStreamWriter.close();

				// A status other than 200 leaves response null. An IOException, or a
				// ClassCastException from a URL that does not open an HttpURLConnection, is logged
				// and also yields null.
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					response = readResponse(is);
				} 
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassCastException cce) {
				cce.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				
				// This second close covers the paths where write or flush threw before the close
				// inside the try.
				if (outputStreamWriter != null) {
					try {
						outputStreamWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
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
		}
		
		/**
		 * Builds key=value pairs joined by '&'. For example, [("uid","a b"),("sip","1")] becomes
		 * "uid=a+b&sip=1", and a null or empty list gives "".
		 */
		private String createParameters(List<Pair<String, String>> params) {
			String parameters = "";
			
			if (params == null) return parameters;
			
			StringBuilder builder = new StringBuilder();
			for (Pair<String, String> param : params){
				builder.append(encodeFormValue(param.first) + "=");
				builder.append(encodeFormValue(param.second));
				builder.append("&");
			}
			
			parameters = builder.toString();
			// drop the trailing '&'
			if (parameters.length() > 0) {
				parameters = parameters.substring(0, parameters.length() - 1);
			}
			
			return parameters;
		}

		private String encodeFormValue(String value) {
			// String.valueOf turns a null key or value into the text "null", which is then encoded
			// and sent. UTF-8 is a standard charset on every Java platform, so the catch branch
			// returning unencoded text is not reached in practice.
			String text = String.valueOf(value);
			try {
				return URLEncoder.encode(text, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return text;
			}
		}
    }
    
}
