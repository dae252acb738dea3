/*
 * Downloads a URL into a local file on a background thread and reports "success" or "failed" to an
 * AjaxCallback. execute keeps one DownloadTask per URL in mAllTasks, so a repeated request for the
 * same URL cancels and replaces the earlier task. Each task deletes any file already at the target
 * path and sends a GET with the relay UID and token headers. It then streams the body into the
 * file, checking for cancellation before and during the copy.
 */
package com.belnorix.webservice;

import android.os.AsyncTask;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RelayFileDownloadHelper
{
	/**
	 * Entries are removed only when execute replaces a task for the same URL; finished tasks stay
	 * in the map.
	 */
	Map<String, DownloadTask> mAllTasks = new HashMap<String, DownloadTask>();
	
	public RelayFileDownloadHelper()
	{
	}

	public void execute(String url, String filePath, AjaxCallback<String> listener)
	{
		DownloadTask task = mAllTasks.get(url);
		if(task != null)
		{
			// The interrupted task returns null from doInBackground, which onPostExecute ignores,
			// so only the newer task reports.
			task.cancel(true);
			mAllTasks.remove(url);
		}
		task = new DownloadTask(url, filePath, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mAllTasks.put(url, task);
	}
	
	/**
	 * Cancels every tracked task but leaves them in the map; a later execute for the same URL
	 * cancels the stale task again without effect.
	 */
	public void cancel()
	{
		Iterator it = mAllTasks.values().iterator();
		while(it.hasNext()){
			DownloadTask item = (DownloadTask) it.next();
			item.cancel(true);
		}
	}
	
	private class DownloadTask extends AsyncTask<Void, Integer, String>
	{
		private String strUrl;
		private AjaxCallback<String> callback;
		private String filePath;
		
		public DownloadTask(String url , String asPath, AjaxCallback<String> listener)
		{
			filePath = asPath;
			strUrl = url;
			callback = listener;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			FileOutputStream fos = null;
			InputStream is = null;
			File file = new File(filePath);
			// Deleting first means a failed or cancelled download never leaves the previous copy
			// in place.
			if (file.exists())
			{
				file.delete();
			}
			int fileLength = 0;
			HttpURLConnection httpURLConnection = null;
			try
			{
				URL url = new URL(strUrl);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setRequestProperty("X-Ehome-UID".trim(), GatewayRelay.getUid());
				httpURLConnection.setRequestProperty("X-Ehome-Token".trim(), GatewayRelay.getToken());
				httpURLConnection.connect();
				// A status of 400 or above makes getInputStream throw, which ends in "failed"
				// rather than writing an error page.
				httpURLConnection.getResponseCode();
				// getContentLength returns -1 when the length is unknown, and -1/1024 in integer
				// division gives a total of 0.
				fileLength = httpURLConnection.getContentLength();
				is = httpURLConnection.getInputStream();
				is = new BufferedInputStream(is);
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				// Returning null skips the callback in onPostExecute, while the finally block
				// still closes both streams.
				if(isCancelled())
					return null;
				int readLen = 0;
				long totleRead = 0;
				while ((readLen = is.read(buffer)) != -1)
				{
					if(isCancelled())
						return null;
					totleRead += readLen;
					// Progress is in whole kilobytes: 3000 bytes read of a 10240-byte body
					// publishes (2, 10).
					publishProgress((int)(totleRead/1024),fileLength/1024);
					fos.write(buffer, 0, readLen);
				}
				fos.flush();
				return "success";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

			}
			return "failed";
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
			// A null result only comes from a cancel check, so "failed" is still delivered to the
			// callback.
			if (result != null)
			{
				if (!isCancelled())
				{
					AjaxStatus status = new AjaxStatus();
					if(callback != null)
						callback.callback(strUrl, result, status);
				}
			}
		}
	}

}
