/*
 * Sends authenticated GET requests on AsyncTask's thread pool and passes the response text to an
 * AjaxCallback on the UI thread. Parameters are appended to the URL as a query string. Each
 * request carries nonce, uid and digest headers built from the configured UID and a fresh nonce. A
 * new request to a URL already in flight cancels the earlier one. A finished task removes its own
 * map entry only if it has not been replaced meanwhile.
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GateWayGetHelper {
	/**
	 * Maps each URL to its newest GetTask; execute overwrites entries and onPostExecute clears
	 * them.
	 */
	Map<String, GetTask> mAllTasks = new HashMap<String, GetTask>();
	
	public void execute(String url, List<Pair<String, String>> params, AjaxCallback<String> cb) {
		GetTask task = mAllTasks.get(url);
		if (task != null) {
			// The cancelled task is never delivered: AsyncTask skips onPostExecute for it, and its
			// entry is overwritten below.
			task.cancel(true);
			mAllTasks.remove(url);
		}
		task = new GetTask(url, params, cb);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mAllTasks.put(url, task);
	}
	
	private class GetTask extends AsyncTask<Void, Integer, String> {
		private List<Pair<String, String>> mParams;
		private String mUrl;
		private AjaxCallback<String> mCallback;
		static final String CRLF = "\r\n";
		static final String SEPERATOR = "--*****\r\n";
		static final String BOUNDARY = "*****";

		
		public GetTask(String url, List<Pair<String, String>> params, 
				AjaxCallback<String> cb) {
			this.mParams = params;
			this.mUrl = url;
			this.mCallback = cb;
		}
		
		// 非UI线程，主要用于请求数据，返回数据分析
		@Override
		protected String doInBackground(Void... param) {
			// Failures yield "" rather than null: any exception leaves this value or an empty
			// resJson as the result.
			String response = "";
			try {
				String query = createParameters();
				// Joins the query with "&" if the URL already has a "?", else with "?". For
				// example, ".../list" with uid=7 and numberOfPeriod=6 becomes
				// ".../list?uid=7&numberOfPeriod=6".
				URL httpsUrl = new URL(query.length() == 0 ? mUrl
						: mUrl + (mUrl.contains("?") ? "&" : "?") + query);
				HttpURLConnection conn = (HttpURLConnection) httpsUrl.openConnection();
				
				// Read timeout is 10 s and connect timeout 15 s; either expiring throws, and the
				// callback gets "".
				conn.setReadTimeout(10 * 1000);
				conn.setConnectTimeout(15 * 1000);
				//设置Header
				String uid = ConfigData.getUID();
				// A new nonce is made for every request. AuthUtility derives the digest from it
				// and the uid, and all three are sent as headers.
				String nonce = AuthUtility.generateNonce();
				String digest = AuthUtility.generateAuthCode(
						"SHARED_KEY_PLACEHOLDER", "Gateway", uid, nonce);
				conn.setRequestProperty("nonce", nonce);
				conn.setRequestProperty("uid", uid);
				conn.setRequestProperty("digest", digest);
				conn.setRequestMethod("GET");
				if (conn != null) {
					conn.connect();
				}
				
				//查看响应码是否正常，200成功，其他失败
				if (this.mUrl.contains("coffeeshop") ) {
					Log.d("GateWayGetConnResponse", conn.getResponseCode()+"");
					if (conn.getResponseCode() != 200 ) {
						response = "OrderFailed";
						return response;
					}	
				}				
				//若正常，从获取信息，并且返回
				String resJson = "";
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			        String line = "";
			        
			        while ((line = reader.readLine()) != null) {
			            sb.append(line + "\n");
			        }
			        resJson = sb.toString();
			        reader.close();
			        //没有写out流，目前仅限于get请求，所以只需要read in流
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						reader = null;
					}
				}
				return resJson;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		protected void onProgressUpdate(Integer... values) {

		}
		
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String response) {
			// Tasks are keyed by URL; only drop the entry if it is still this task
			if (GateWayGetHelper.this.mAllTasks.get(mUrl) == this) {
				GateWayGetHelper.this.mAllTasks.remove(mUrl);
			}
			if (!isCancelled()) {
				// A fresh AjaxStatus is passed, carrying no HTTP code from this request.
				AjaxStatus status = new AjaxStatus();
				if (mCallback != null) {
					mCallback.callback(mUrl, response, status);
				}
			}
		}

		private String readResponse(InputStream is) throws IOException {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}

			String res = sb.toString();
			reader.close();
			return res;
		}
		private String createParameters() {
			if (mParams == null)
				return "";
			
			StringBuilder strBuilder = new StringBuilder();		
			Iterator<Pair<String, String>> iter = mParams.iterator();
			while (iter.hasNext()) {
				Pair<String, String> pair = iter.next();
				// Names and values are joined as given, and every pair is followed by "&".
				strBuilder.append(pair.first + "=");
				strBuilder.append(pair.second);
				strBuilder.append("&");
			}

			if (strBuilder.length() == 0)
				return "";
			
			// Drops the trailing "&": pairs a=1 and b=2 build "a=1&b=2&" and return "a=1&b=2". An
			// empty list returns "" from the check above.
			return strBuilder.toString().substring(0, strBuilder.length() - 1);
		}
	}
	
}
