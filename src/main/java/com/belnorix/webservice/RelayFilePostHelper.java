/*
 * Uploads form fields and an optional file as a multipart/form-data POST on a background thread,
 * and passes the response text to an AjaxCallback. execute keeps one SendFileTask per URL and
 * cancels any earlier task for that URL. doInBackground calls setHeadParams before opening the
 * output stream, then requestParams and then requestFileSend. That order matters because
 * requestFileSend writes the closing delimiter that ends the body. The body is read only for HTTP
 * 200; any other status or an exception leaves the result null, which still reaches the listener.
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

public class RelayFilePostHelper
{
	Map<String, SendFileTask> mAllTasks = new HashMap<String, SendFileTask>();
	
	public RelayFilePostHelper()
	{
	}

	public void execute(String url, List<Pair<String, String>> params, File file, AjaxCallback<String> listener)
	{
		SendFileTask task = mAllTasks.get(url);
		if(task != null)
		{
			// Cancelling with interruption stops the earlier upload so that only one upload per
			// URL is tracked.
			task.cancel(true);
			mAllTasks.remove(url);
		}
		task = new SendFileTask(url, params, file, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mAllTasks.put(url, task);
	}
	
	public void cancel()
	{
		Iterator it = mAllTasks.values().iterator();
		while(it.hasNext()){
			SendFileTask item = (SendFileTask) it.next();
			item.cancel(true);
		}
	}
	
	public class SendFileTask extends AsyncTask<Void, Integer, String>
	{
		private List<Pair<String, String>> params;
		private String strUrl;

		private File file;

		private static final String CRLF = "\r\n";
		/**
		 * The body must use the same boundary that setHeadParams declares in Content-Type: every
		 * part opens with SEPERATOR, and the body ends with the boundary wrapped in "--" on both
		 * sides.
		 */
		private static final String BOUNDARY = "*****";
		private static final String SEPERATOR = "--" + BOUNDARY + CRLF;

		private AjaxCallback<String> listener;

		public SendFileTask(String url, List<Pair<String, String>> params, File file, AjaxCallback<String> listener)
		{
			this.params = params;
			this.file = file;
			strUrl = url;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;
			HttpURLConnection connection = null;
			DataOutputStream dos = null;
			InputStream is = null;
			try
			{
				connection = (HttpURLConnection) new URL(strUrl).openConnection();

				// Headers and setDoOutput must be set before getOutputStream, which starts the
				// request; after that they can no longer be changed.
				setHeadParams(connection);

				dos = new DataOutputStream(connection.getOutputStream());

				requestParams(dos, this.params);

				requestFileSend(dos, this.file);

				dos.flush();
				// Closing completes the request body before getResponseCode waits for the server;
				// the finally block closes it a second time.
				dos.close();

				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK)
				{
					is = connection.getInputStream();
					result = readResponse(is);
				}

				Log.d("RecordFragment","response: " + result);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
				if (dos != null)
				{
					try
					{
						dos.close();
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
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The listener must handle a null result for a failed upload, and the status argument
			// is always null here.
			if (listener != null)
			{
				listener.callback(strUrl, result, null);
			}

		}

		private String readResponse(InputStream is) throws IOException
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				// Each line gets "\n", so CRLF endings become LF and a trailing newline is always
				// added; an empty body gives "".
				builder.append(line).append("\n");
			}
			String result = builder.toString();
			reader.close();
			return result;
		}

		private void setHeadParams(HttpURLConnection connection) throws ProtocolException
		{
			connection.setUseCaches(false);
			// setDoOutput(true) is what permits getOutputStream and a request body.
			connection.setDoOutput(true);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("X-Ehome-UID", GatewayRelay.getUid());
			connection.setRequestProperty("X-Ehome-Token", GatewayRelay.getToken());
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + BOUNDARY + "\"");
		}

		private void requestFileSend(DataOutputStream dos, File file) throws IOException
		{
			// Without a file only the closing delimiter is written, so a params-only body still
			// ends correctly; with neither params nor file the body is just that line.
			if (file == null)
			{
				dos.writeBytes("--" + BOUNDARY + "--" + CRLF);
				return;
			}
			dos.writeBytes(SEPERATOR);
			// The header is encoded as UTF-8 because writeBytes keeps only the low byte of each
			// char, which would corrupt non-ASCII filenames.
			dos.write(("Content-Disposition: form-data; name=\"binary\"; filename=\"" + file.getName() + "\"" + CRLF).getBytes("UTF-8"));
			// The blank line separates the part headers from the raw file bytes.
			dos.writeBytes(CRLF);

			InputStream fis = null;
			// The file is copied in chunks of up to 524288 bytes, so a 1.2 MiB file needs at least
			// three writes.
			final int maxBufferSize = 512 * 1024;
			byte[] buffer = new byte[maxBufferSize];
			int readLength = 0;
			try
			{
				fis = new BufferedInputStream(new FileInputStream(file));
				readLength = fis.read(buffer, 0, maxBufferSize);
				while (readLength > 0)
				{
					dos.write(buffer, 0, readLength);
					readLength = fis.read(buffer, 0, maxBufferSize);
				}
				// This CRLF ends the file content before the closing delimiter.
				dos.writeBytes(CRLF);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Any failure is wrapped in an IOException so the caller's catch turns it into a
				// null result; the finally block still closes the file.
				throw new IOException(ex);
			}
			finally
			{
				if (fis != null)
					fis.close();
			}
			// closing boundary of the multipart body
			dos.writeBytes("--" + BOUNDARY + "--" + CRLF);
		}

		private void requestParams(DataOutputStream dos, List<Pair<String, String>> params) throws IOException
		{
			if (params == null)
				return;

			for (Pair<String, String> param : params)
			{
				dos.writeBytes(SEPERATOR);
				// Each pair becomes one part: a delimiter, a Content-Disposition naming
				// param.first, a blank line, param.second as UTF-8, and CRLF. A null value throws
				// and turns into a null result.
				dos.write(("Content-Disposition: form-data; name=\"" + param.first + "\"" + CRLF).getBytes("UTF-8"));
				dos.writeBytes(CRLF);
				dos.write(param.second.getBytes("UTF-8"));
				dos.writeBytes(CRLF);
			}
		}
	}
}
