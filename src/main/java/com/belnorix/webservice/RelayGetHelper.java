/*
 * Sends GET requests on a background thread with parameters appended to the URL, and returns the
 * response text to an AjaxCallback. execute keeps one GetTask per URL and cancels an earlier task
 * for the same URL. Besides the UID and token headers, each request carries a nonce, the uid, and
 * a digest. AuthUtility computes that digest from a fixed key, "Gateway", the uid and the nonce.
 * The result is the body text, or "" on any error. For a URL containing "coffeeshop", a non-200
 * status gives "OrderFailed" instead.
 */
package com.belnorix.webservice;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.common.util.AuthUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelayGetHelper
{
	Map<String, GetTask> mAllTasks = new HashMap<String, GetTask>();
	
	public RelayGetHelper()
	{
	}

	public void execute(String url, List<Pair<String, String>> params, AjaxCallback<String> listener)
	{
		GetTask task = mAllTasks.get(url);
		if(task != null)
		{
			task.cancel(true);
			mAllTasks.remove(url);
		}
		task = new GetTask(url, params, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mAllTasks.put(url, task);
	}
	
	private class GetTask extends AsyncTask<Void, Integer, String>
	{
		private List<Pair<String, String>> mParams;
		private String mUrl;

		private static final String CRLF = "\r\n";
		private static final String BOUNDARY = "*****";
		private static final String SEPERATOR = "--" + BOUNDARY + CRLF;

		private AjaxCallback<String> mCallback;

		public GetTask(String url, List<Pair<String, String>> params, AjaxCallback<String> listener)
		{
			mParams = params;
			mUrl = url;
			mCallback = listener;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			Log.i("RelayGetHelper","Loag Url :" + mUrl);
			String result = "";
			HttpURLConnection connection = null;
			try
			{
				String query = createParameters();
				// The query is joined with "&" if the URL already has "?", otherwise with "?":
				// "/list" with a=1 becomes "/list?a=1", and "/list?x=2" becomes "/list?x=2&a=1".
				URL url = new URL(query.length() == 0 ? mUrl : mUrl + (mUrl.contains("?") ? "&" : "?") + query);
				connection = (HttpURLConnection) url.openConnection();
				// Connect and each read wait up to 15 seconds; a timeout is caught and yields "".
				connection.setReadTimeout(15000);
				connection.setConnectTimeout(15000);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("X-Ehome-UID", GatewayRelay.getUid());
				connection.setRequestProperty("X-Ehome-Token", GatewayRelay.getToken());

				String ak = "YOUR_GATEWAY_SECRET_KEY";
				String rd = AuthUtility.generateNonce();
				// A fresh nonce is generated for every request, so the digest differs on each
				// call.
				String nC = AuthUtility.generateAuthCode(ak, "Gateway", GatewayRelay.getUid(), rd);
				connection.setRequestProperty("nonce", rd);
				connection.setRequestProperty("uid", GatewayRelay.getUid());
				connection.setRequestProperty("digest", nC);
				
				connection.setRequestMethod("GET");
				if (connection != null)
					connection.connect();

				// Only these URLs check the status explicitly; for other URLs a status of 400 or
				// above makes getInputStream throw below, leaving "".
				if (mUrl.contains("coffeeshop")) 
				{
					int code = connection.getResponseCode();
					Log.d("GateWayGetConnResponse", "" + code);
					if (code != HttpURLConnection.HTTP_OK) {
						return "OrderFailed";
					}
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Failures before reading return "", so the callback gets an empty string rather
				// than null.
				return result;
			}
			BufferedReader rd = null;
			StringBuilder sb = new StringBuilder();
			try
			{
				rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line = "";
				while ((line = rd.readLine()) != null)
				{
					sb.append(line + '\n');
				}
				// The result is assigned only after the whole body is read, so a failure partway
				// through still returns "".
				result = sb.toString();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					if (rd != null)
						rd.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}

		@Override
		protected void onPostExecute(String result)
		{
			// tasks are keyed by url; only drop the entry if it still belongs to this task
			if (mAllTasks.get(mUrl) == this)
				mAllTasks.remove(mUrl);
			
			// A cancelled task delivers nothing, so only the newest task for a URL reaches the
			// callback.
			if(!isCancelled())
			{
				AjaxStatus status = new AjaxStatus();
				if (mCallback != null)
					mCallback.callback(mUrl, result, status);
			}
		}

		private String readResponse(InputStream is) throws IOException
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				builder.append(line).append("\n");
			}
			String result = builder.toString();
			reader.close();
			return result;
		}

		/**
		 * Builds "k=v" pairs joined by "&", appended as given without encoding: [(a,1),(b,2)]
		 * gives "a=1&b=2". An empty list gives "".
		 */
		private String createParameters()
		{
			if (mParams == null)
				return "";

			StringBuilder builder = new StringBuilder();
			for (Pair<String, String> param : mParams)
			{
				builder.append(param.first + "=");
				builder.append(param.second);
				builder.append("&");
			}
			if (builder.length() == 0)
			{
				return "";
			}
			// Drops the trailing "&" left after the last pair.
			return (builder.toString()).substring(0, builder.length() - 1);
		}
	}
}
