/*
 * Fetches a URL with an HTTPS GET on a background thread and shows either the body or an error
 * text in an alert dialog with one OK button. doInBackground passes the first argument to
 * doRequest. doRequest stores the body in the shared response field and records any thrown
 * exception. onPostExecute then reads those fields on the UI thread to choose the dialog text.
 */
package com.belnorix.webservice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GetData extends AsyncTask<String, Void, String>{

	private Context context;
	private ProgressDialog dialog = null;

	public String response;
	private Exception exception;

	public GetData(Context _context) {
		this.context = _context ;
	}

	/**
	 * Only the first URL argument is used. The result is also kept in response so that getResponse
	 * can return it after the task finishes.
	 */
	protected String doInBackground(String... contentUrl) {
		return response = doRequest(contentUrl[0]);	
	}

	/**
	 * The dialog text comes from the response and exception fields that doRequest set, not from
	 * the params argument.
	 */
	protected void onPostExecute(String params)   {   
		if(exception != null || response == null)   
		{
			getDialog("sorry" + exception.getMessage(), context).show();
		}
		else{
			getDialog(response, context).show();
		}
	}

	private String doRequest(String contentUrl) {
		HttpsURLConnection urlConnection = null;
		InputStream in = null;
		URL url = null;

		try {
			url = new URL(contentUrl);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);

			// Only status 200 reads the body. Any other status skips the catch and reaches the
			// final return, which gives the fixed "response is null" text when nothing was read.
			if (urlConnection.getResponseCode() == 200)
			{
				in = urlConnection.getInputStream();

				response = convertStreamToString(in);
				return response == null ? "sorry, response is null. At least it passed the exceptions." : response;
			}

		}
		catch(Exception ex) {
			// Keeping the exception lets onPostExecute pick the error dialog. The checks below
			// show how far the request got: if new URL throws, then url, urlConnection and in are
			// all still null, so their notes come before the exception message.
			exception = ex;
			// Report which stage of the request failed
			StringBuilder sb = new StringBuilder();
			if(response == null) {
				sb.append("Response is null.");
			}
			if(url == null) {
				sb.append("url is null.");
			}
			if(urlConnection == null) {
				sb.append("UrlConnection is null.");
			}
			if(in == null) {
				sb.append("Inputstream is null.");
			}

			return sb.toString() + ex.getMessage();
		}   
		finally {   
			// Runs after either return, including the one in the catch block, so the connection is
			// released on every path once it exists.
			if (urlConnection != null) {   
				urlConnection.disconnect();   
			}   
		}
		return response == null ? "sorry, response is null. At least it passed the exceptions." : response;   
	}

	private String convertStreamToString(InputStream is) {

		// Every line read gets a '\n' appended. If a read fails, the error is printed and the text
		// read so far is returned. This method closes the stream it was given.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public String getResponse(){
		return response;
	}

	/**
	 * The OK button only dismisses the dialog. The caller must call show on the returned dialog.
	 */
	public AlertDialog getDialog(String msg, Context ctx){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ok = builder.create();
		return ok;
	}
}
