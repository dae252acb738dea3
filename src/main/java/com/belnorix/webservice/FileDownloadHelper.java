/*
 * Downloads URLs to local files on AsyncTask's thread pool and reports "success" or "failed" to an
 * AjaxCallback on the main thread. Tasks are kept in a map keyed by URL, so starting the same URL
 * again cancels the earlier task first. cancel() stops every task in the map, and a cancelled task
 * never invokes its callback.
 */
package com.belnorix.webservice;

import android.os.AsyncTask;
import android.util.Log;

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
import java.util.Map;

public class FileDownloadHelper {

	private static final String TAG = "FileDownloadHelper";
	/**
	 * Keyed by URL only, so two requests for one URL with different file paths still cancel each
	 * other.
	 */
	Map<String, DownloadTask> mAllTasks = new HashMap<String, DownloadTask>();
	
	public FileDownloadHelper(){
	}
	
	public void execute(String strUrl, String filePath, AjaxCallback<String> cb) {
		DownloadTask task = mAllTasks.get(strUrl);
		if(task != null){
			task.cancel(true);
			mAllTasks.remove(strUrl);
		}
		task = new DownloadTask(strUrl, filePath, cb);
		// executeOnExecutor lets downloads run in parallel instead of one after another on
		// AsyncTask's serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mAllTasks.put(strUrl, task);
	}
	
	public void cancel(){
		for (DownloadTask task : mAllTasks.values()) {
			task.cancel(true);
		}
	}
	
	private static class DownloadTask extends AsyncTask<Void, Integer, String> {

		private final String strUrl;
		private final String filePath;
		private final AjaxCallback<String> callback;
		
		public DownloadTask(String strUrl, String filePath, AjaxCallback<String> cb) {
			this.strUrl = strUrl;
			this.filePath = filePath;
			this.callback = cb;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			int count;
	        URL url = null;
	        File file = null;
	        HttpURLConnection connection = null;
	        InputStream is = null;
	        BufferedInputStream bis = null;
	        FileOutputStream fos = null;
	        try{
	        	
	        	file = new File(filePath);
	        	// Any existing file is deleted before connecting, so a failed download leaves no
	        	// old content at filePath; the delete result is only logged.
	        	if(file.exists()){
	        		boolean deleted = file.delete();
	        		Log.e("", "file exist, delete file: "+deleted);
	        	}
	            url = new URL(strUrl);
	            connection = (HttpURLConnection) url.openConnection();
	            connection.setRequestMethod("GET");
	            connection.connect();
	            // This will be useful so that you can show a typical 0-100%
	            // progress bar
	            int fileLength = connection.getContentLength();

	            // download the file
	            is = connection.getInputStream();
	            bis = new BufferedInputStream(is);
	            fos = new FileOutputStream(file);
	            
	            byte data[] = new byte[1024];
	            long total = 0;
	            // A cancelled task returns null, which onPostExecute treats as no result, so the
	            // callback is skipped.
	            if(isCancelled())
	            	return null;
	            
	            while ((count = bis.read(data)) != -1) {
	            	if(isCancelled()){
	            		return null;
	            	}
	                total += count;
                    // Progress is counted in whole kilobytes, e.g. 3000 bytes read of 10240 gives
                    // (2, 10); an unknown length of -1 shows as 0.
                    publishProgress((int) (total / 1024), fileLength / 1024);
	                fos.write(data, 0, count);
	            }

	            fos.flush();
	            fos.close();
	            bis.close();
	            is.close();
	            return "success";
	        }catch (IOException e) {
	        	Log.e(TAG, e.getMessage());
	        	return "failed";
	        }finally{
	        	// Streams are closed again here so they are released on the failure and cancel
	        	// paths; a second close on the success path is a no-op for these stream types.
	        	if(null != fos){
	        		try {
	    				fos.close();
	    			} catch (IOException e) {
	    				Log.e(TAG, e.getMessage());
	    			}
	        	}
	        	
	        	if(null != bis){
	        		try {
	        			bis.close();
	    			} catch (IOException e) {
	    				Log.e(TAG, e.getMessage());
	    			}
	        	}
	        	if(null != is){
	        		try {
	    				is.close();
	    			} catch (IOException e) {
	    				Log.e(TAG, e.getMessage());
	    			}
	        	}
	        }
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result == null){
				return;
			}
			if(isCancelled())
				return;
			

			// The status is a fresh AjaxStatus with no HTTP details, so the callback gets only the
			// URL and the result string.
			AjaxStatus status = new AjaxStatus();
			if(callback != null){
				callback.callback(strUrl, result, status);
			}
		}
		
	}
}
