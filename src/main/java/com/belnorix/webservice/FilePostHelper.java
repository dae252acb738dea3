/*
 * Uploads form fields and an optional file to a URL as a multipart/form-data POST on AsyncTask's
 * thread pool, then passes the response body to an AjaxCallback on the UI thread. execute keys
 * each running SendFileTask by URL in mAllTasks, so a new upload to the same URL cancels the
 * earlier one first. SendFileTask opens the connection and sets the POST headers. It then writes
 * every field part, then the file part and the closing boundary, and reads the body only on HTTP
 * 200.
 */
package com.belnorix.webservice;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilePostHelper {
	/**
	 * Holds the newest task per URL. execute replaces entries, but nothing removes one when its
	 * task finishes, so cancel() also reaches tasks that have already completed, where
	 * cancel(true) simply returns false.
	 */
	Map<String, SendFileTask> mAllTasks = new HashMap<String, SendFileTask>();
	public void execute(String url, List<Pair<String, String>> params, File file, AjaxCallback<String> cb) {
		SendFileTask task = mAllTasks.get(url);
		if (task != null) {
			// cancel(true) may interrupt the running upload. AsyncTask then calls onCancelled
			// instead of onPostExecute, so the replaced request never reaches its callback.
			task.cancel(true);
			mAllTasks.remove(url);
		}
		task = new SendFileTask(url, params, file, cb);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mAllTasks.put(url, task);
	}
	
	public void cancel() {
		Iterator<SendFileTask> iter = mAllTasks.values().iterator();
		while (iter.hasNext()) {
			// Cancels every task but leaves the entries in the map; the next execute for a URL
			// overwrites its entry.
			iter.next().cancel(true);;
		}
	}
	public class SendFileTask extends AsyncTask<Void, Integer, String> {
		
		private List<Pair<String, String>> params;
		private File file;
		private String strUrl;
		private AjaxCallback<String> listener;
		static final String CRLF = "\r\n";
		/**
		 * SEPERATOR is "--" plus BOUNDARY plus CRLF, the delimiter line that opens each part; the
		 * closing delimiter is built from it by dropping the CRLF.
		 */
		static final String SEPERATOR = "--*****\r\n";
		static final String BOUNDARY = "*****";

		public SendFileTask(String url, List<Pair<String, String>> params, 
				File file, AjaxCallback<String> listener) {
			this.params = params;
			this.file = file;
			this.strUrl = url;
			this.listener = listener;
		}
		
		// 非UI线程，主要用于请求数据，返回数据分析
		@Override
		protected String doInBackground(Void... params) {
			// Stays null unless the server answers 200 and the body is read. Any exception is only
			// printed, so the callback then receives null.
			String response = null;
			HttpURLConnection urlConnection = null;
			DataOutputStream output = null;
			InputStream input = null;
			try {
				URL url = new URL(strUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				setHeadParams(urlConnection);

				output = new DataOutputStream(urlConnection.getOutputStream());
				// Field parts must come first, because requestFileSend always ends by writing the
				// closing "--*****--" delimiter, after which nothing more belongs in the body.
				requestParams(output, this.params);
				requestFileSend(output, this.file);
				output.flush();
				output.close();
				// Blocks until the server answers; a non-200 answer leaves response null and its
				// body unread.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConnection.getInputStream();
					response = readResponse(input);
				}
				Log.d("RecordFragment", "response: " + response);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
				if (output != null)
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				if (input != null)
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			return response;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String response) {
			if (listener != null) {
				// The status argument is null, so callbacks must not rely on an AjaxStatus here.
				listener.callback(strUrl, response, null);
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

		private void setHeadParams(HttpURLConnection urlConnection)
				throws ProtocolException {
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Cache-Control", "no-cache");
			// The boundary is quoted in the header but written unquoted in the body, which
			// multipart permits.
			urlConnection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=\"" + BOUNDARY + "\"");
		}

		private void requestFileSend(DataOutputStream output, File file)
				throws IOException {
			// With no file the body still needs its closing delimiter: SEPERATOR minus its
			// trailing CRLF is "--*****", plus "--" and CRLF gives "--*****--\r\n".
			if (file == null) {
				output.writeBytes(SEPERATOR.substring(0, SEPERATOR.length() - 2)
						+ "--" + CRLF);
				return;
			}

			output.writeBytes(SEPERATOR);
			// The header is written as UTF-8 bytes so a non-ASCII filename survives, since
			// writeBytes keeps only the low byte of each char.
			output.write(("Content-Disposition: form-data; "
					+ "name=\"binary\"; filename=\"" + file.getName() + "\"" + CRLF).getBytes("UTF-8"));
			output.writeBytes(CRLF);

			// Copies the file in 512 * 1024 = 524288-byte chunks; read returns -1 at end of file,
			// which ends the loop.
			int bufferSize = 512 * 1024;
			byte[] buff = new byte[bufferSize];
			InputStream input = null;

			try {
				input = new BufferedInputStream(new FileInputStream(file));
				int bytesRead = 0;
				while ((bytesRead = input.read(buff, 0, bufferSize)) > 0) {
					output.write(buff, 0, bytesRead);
				}
				// This CRLF ends the file content so the closing delimiter starts on its own line.
				output.writeBytes(CRLF);
			} catch (Exception e) {
				e.printStackTrace();
				// Rewrapped as an IOException so doInBackground's catch ends the upload with a
				// null response.
				throw new IOException(e);
			} finally {
				if (input != null) {
					input.close();
				}
			}
			output.writeBytes(SEPERATOR.substring(0, SEPERATOR.length() - 2)
					+ "--" + CRLF);
		}

		private void requestParams(DataOutputStream output,
				List<Pair<String, String>> params) throws IOException {
			// With null params no field parts are written, and the body holds only the file part
			// or the bare closing delimiter.
			if (params == null)
				return;

			Iterator<Pair<String, String>> iter = params.iterator();
			while (iter.hasNext()) {
				Pair<String, String> pair = iter.next();

				// 1. boundary
				output.writeBytes(SEPERATOR);

				// 2. head contentLine
				output.write(("Content-Disposition: form-data; " + "name=\""
						+ pair.first + "\"" + CRLF).getBytes("UTF-8"));
				output.writeBytes(CRLF);

				// 3. contentLine - actual content
				output.write(pair.second.getBytes("UTF-8"));

				// 4. ending contentLine
				output.writeBytes(CRLF);
			}
		}
	}
}
