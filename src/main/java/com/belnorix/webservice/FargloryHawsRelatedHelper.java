/*
 * Gathers the arguments for a related-service call off the main thread: it fetches a case ID, maps
 * the current UID to a house ID, stamps the current time and hashes the three together. load
 * starts a PostTask, whose doInBackground makes two blocking POST requests in order, each parsed
 * as XML text, then computes the hash. The results are kept in the task's fields and delivered to
 * the OnHawsRelatedCatch listener in onPostExecute on the main thread. A failed fetch yields an
 * empty string, so the listener is still called with whatever was obtained.
 */
package com.belnorix.webservice;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.belnorix.temp.ConfigData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.kobjects.base64.Base64;

public class FargloryHawsRelatedHelper {

	private static FargloryHawsRelatedHelper sInstance;
	
	public interface OnHawsRelatedCatch{
		/**
		 * Note the argument order: house ID comes before case ID.
		 */
		public void onHawsRelatedCatch(String houseID, String caseID, String dt, String md5);
	}
	/**
	 * AsyncTask that fetches the case and house IDs and builds the hashed request arguments.
	 */
	public class PostTask extends AsyncTask<Void, Integer, Boolean> {
		final static String BOUNDARY = "*****";
		final static String CRLF = "\r\n";
		final static String SEPERATOR = "--" + BOUNDARY + CRLF;

		private OnHawsRelatedCatch mListener;
		private String mCaseID, mHouseID, mDT, mMD5;
		
		public PostTask(OnHawsRelatedCatch listener) {
			mListener = listener;
		}

		protected void onPreExecute() {
		}

		/**
		 * Cancellation is checked only after the case ID request; a cancel during the house ID
		 * request still lets the hash be computed.
		 */
		protected Boolean doInBackground(Void... params) {
			//1.getCaseId
			mCaseID = getCaseID();
			if (isCancelled()){
				return false;
			}
			//2.UID to House id
			mHouseID = getHouseID();
			//3.generate other arg, and MD5 it
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date();
			mDT = dateFormat.format(date);
			
			mMD5 = getMD5Hash(mCaseID, mHouseID, mDT);			

			return true;
		}

		protected void onPostExecute(Boolean result) {
			if (isCancelled()) {
				return;
			}

			// Values may be empty strings when a request or XML parse failed.
			mListener.onHawsRelatedCatch(mHouseID, mCaseID, mDT, mMD5);
		}
		
		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Returns null when the connection fails or the status is not 200; only the connect step
		 * is limited to 1000 ms.
		 */
		private String getResponse(String urlStr, List<Pair<String, String>> params) {
			HttpURLConnection conn = null;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			String response = null;

			try {
				String requestString = createParameters(params);
				URL url = new URL(urlStr);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(1000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setUseCaches(false);
				
				conn.setDoInput(true);
				conn.setDoOutput(true);
				outputStream = conn.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(outputStream);
				osw.write(requestString);
				osw.flush();
				osw.close();

				// Get the server response
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = conn.getInputStream();
					response = readResponse(inputStream);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassCastException e){
				e.printStackTrace();
			}finally {
				// The connection is dropped before the streams are closed, so those later closes
				// only release the stream objects.
				if (conn != null) {
					conn.disconnect();
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return response;
		}
		
		/**
		 * Every line, including the last, gets a trailing "\n", so the result always ends with a
		 * newline and original line endings are normalised.
		 */
		private String readResponse(InputStream inputStream) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder stringBuilder = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			String result = stringBuilder.toString();
			reader.close();
			return result;
		}

		/**
		 * Values are written as given without URL encoding; [("a","1"),("b","2")] becomes "a&b"
		 * joined as "a=1&b=2" after the trailing "&" is trimmed, and a null or empty list gives
		 * "".
		 */
		private String createParameters(List<Pair<String, String>> params) {
			if (params == null)
				return "";

			StringBuilder sb = new StringBuilder();
			for (Pair<String, String> pair : params) {
				sb.append(pair.first + "=");
				sb.append(pair.second);
				sb.append("&");
			}

			return sb.length() == 0 ? "" : sb.toString().substring(0,
					sb.length() - 1);
		}

		public String getCaseID() {
			Document doc = null;
			String response = getResponse(Gateway.FARGLORY_GET_CASE_ID, null);
			if (response == null)
				return "";
			try {
				doc = DocumentHelper.parseText(response);
			} catch (DocumentException e) {
				e.printStackTrace();
			}

			if (doc == null)
				return "";
			// getStringValue returns all text content of the document concatenated, so any
			// whitespace in the XML is kept.
			String caseID = doc.getStringValue();
			
			Log.d("caseId", caseID);
			return caseID;
		}

		public String getHouseID() {
			List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
			pairs.add(new Pair<String, String>("uid", ConfigData.getUID()));

			Document doc = null;
			String response = getResponse(Gateway.EHOME_HOUSE_ID, pairs);
			if (response == null)
				return "";
			try {
				doc = DocumentHelper.parseText(response);
			} catch (DocumentException e) {
				e.printStackTrace();
			}

			if (doc == null)
				return "";
			String houseID = doc.getStringValue();
			
			Log.d("houseId", houseID);
			return houseID;
		}
		
		/**
		 * For caseID "C", houseID "H" and time T the hashed text is "CHT100CSYSHTEXT".
		 */
		public String getMD5Hash(String caseID, String houseID, String dt){
			List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
			String newString="CHT100"+caseID+"SYS"+houseID+"TEX"+dt;
			return md5(newString);
		}

		public String md5(String input){
			byte[] result;

			String algorithm = "MD5";

			try {
				result = MessageDigest.getInstance(algorithm).digest(
						input.getBytes("UTF-8"));
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("Huh, " + algorithm + " should be supported?", e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Huh, UTF-8 should be supported?", e);
			}

			// The 16-byte MD5 digest is Base64 encoded rather than hex, giving 24 characters
			// ending in "==".
			return Base64.encode(result);
		}
	}

	/**
	 * Each call runs a new task on the shared thread pool, so overlapping calls run concurrently
	 * and each reports to its own listener.
	 */
	public void load(OnHawsRelatedCatch listener) {
		// Starts the background task that gathers the arguments for the listener.
		new PostTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
