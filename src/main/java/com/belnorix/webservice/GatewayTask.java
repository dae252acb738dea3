/*
 * Base class for gateway request tasks: it holds the Context, an AQuery instance, the result
 * listener and shared helpers for building parameters, reading files and parsing JSON. post()
 * sends a parameter map through AQuery with an inner CallBack. CallBack reads the Syscode and
 * Sysmsg fields of the JSON reply and reports the outcome to the listener. getCallbackInfo
 * separately parses ResultCode and ResultDesc from a raw string. Subclasses supply cancel().
 */
package com.belnorix.webservice;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GatewayTask {
	public interface OnDataCatchListner {
		/**
		 * when a gateway response has been received
		 * @param isSuccess whether the response reported success
		 * @param message message returned with the response
		 * @param result the response data
		 */
		public void onDataCatch(boolean isSuccess, String message, JSONObject result);
	}
	
	/**
	 * As an inner class it reads the enclosing task's mOnDataCatchListener only when the reply
	 * arrives, so a listener set after post() still receives it.
	 */
	class CallBack extends AjaxCallback<JSONObject> {
		private static final String KEY_SYSCODE = "Syscode";
		private static final String SYSCODE_SUCCESS = "201";
		private static final String KEY_SYSMSG = "Sysmsg";

		@Override
		public void callback(String url, JSONObject jo, AjaxStatus status) {
			if (mOnDataCatchListener != null) {
				// When jo is null or lacks a key, getString gives "", so the listener receives
				// false, "" and the raw jo.
				String syscode = getString(jo, KEY_SYSCODE);
				String sysmsg = getString(jo, KEY_SYSMSG);
				// Success means Syscode equals "201" exactly; a missing Syscode counts as failure.
				boolean isSuccess = syscode.equals(SYSCODE_SUCCESS);
				
				mOnDataCatchListener.onDataCatch(isSuccess,sysmsg,jo);
			}
		}
		
		private String getString(JSONObject jo, String key) {
			try {
				return jo.getString(key) ;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch(NullPointerException e) {
				e.printStackTrace();
			}
			
			return "";
		}
	}
	public static class CallbackInfo {
		private static final String CODE_SUCCESS = "000";
		
		public String code;
		public String desc;
		
		/**
		 * Success means ResultCode equals "000" exactly.
		 */
		public boolean isSuccess() {
			return code.equals(CODE_SUCCESS);
		}
		
	}
	/**
	 * Returns null when the text is not a JSON object or lacks either ResultCode or ResultDesc, so
	 * callers must check for null.
	 */
	public static CallbackInfo getCallbackInfo(String srcString) {
		try {
			CallbackInfo callbackInfo = new CallbackInfo();
			
			JSONObject jo = new JSONObject(srcString);
			callbackInfo.code = jo.getString("ResultCode");
			callbackInfo.desc = jo.getString("ResultDesc");
			return callbackInfo;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	protected AQuery mAQuery;
	
	protected Context mContext;
	protected OnDataCatchListner mOnDataCatchListener;
	protected AlertDialog mDialog;
	protected GatewayPostHelper mPoster;
	
	abstract protected void cancel();

	public GatewayTask(Context context){
		mContext = context;
		mAQuery = new AQuery(mContext);
	}
	
	//=================My Helper functions===================
	protected void addPairs(List<Pair<String, String>> params, String key, String value) {
		// Null or empty values are skipped, so optional fields are left out rather than sent as
		// "key=".
		if(value==null||value.isEmpty())
			return;
		params.add(new Pair<String, String>(key, value));
	}
	protected void addPairsEncode(List<Pair<String, String>> params, String key, String value) {
		// encode round-trips the value through the platform charset and UTF-8 and does no URL
		// encoding; a null value throws NullPointerException there, before the empty check.
		value = encode(value);
		if (value == null || value.isEmpty())
			return;
		params.add(new Pair<String, String>(key, value));
	}
	/**
	 * Returns null only when UTF-8 is unsupported; a null value throws from getBytes.
	 */
	protected String encode(String value) {
		String result = null;
		try {
			byte[] bytes = value.getBytes();
			result = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Same skip rule as addPairs, applied to the map that post() sends.
	 */
	protected void addParam(HashMap<String,Object> param, String key, String value){
		if(value==null||value.isEmpty())
			return;
		param.put(key, value);
	}
	/**
	 * Reads the whole file into memory in 1024-byte chunks; returns null for a null or unopenable
	 * file, and a read error returns the bytes read so far.
	 */
	protected byte[] convertByte(File file){
		if(file == null)
			return null;
	    FileInputStream in= null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	    if (in == null) {
	        return null;
	    }
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] temp = new byte[1024];
	    try {
			// read returns -1 at end of file, which ends the loop; each chunk read is also printed
			// to standard output.
			for(int size = in.read(temp);size!=-1;size = in.read(temp)){
				out.write(temp, 0, size);
				System.out.println("read "+ size+" bytes,");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	    if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			in = null;
		}
	    
	    byte[] bytes = null;
	    bytes = out.toByteArray();
	    return bytes;
	}
	
	protected String convertByteString(File file){
		// Decodes with the platform default charset; a null or unopenable file makes convertByte
		// return null, and the String constructor then throws.
		return new String(convertByte(file));
	}
	protected String convertBase64(File file){
		// Base64.DEFAULT breaks the output into lines with newlines; the file must be readable, or
		// a null array is passed on.
		return Base64.encodeToString(convertByte(file), Base64.DEFAULT);
	}
	protected void post(String url,HashMap<String, Object> params){
		// AQuery sends the map to url, parses the reply as a JSONObject and delivers it to a new
		// CallBack.
		mAQuery.ajax(url, params, JSONObject.class, new CallBack());
	}
	public void setOnDataCatchListener(OnDataCatchListner listener) {
		mOnDataCatchListener = listener;
	}
	protected static JSONObject newJsonObject(String text){
		JSONObject result=null;
		// Returns null when the text is not a valid JSON object.
		try {
			result=new JSONObject(text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	protected static JSONArray newJsonArray(String text){
		JSONArray result=null;
		try {
			result=new JSONArray(text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Returns "" for a missing key; unlike CallBack's version, a null jo throws
	 * NullPointerException.
	 */
	protected static String getString(JSONObject jo,String key){
		String str="";
		try {
			str=jo.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return str;
	}
	/**
	 * Returns 0 for a missing or non-numeric value, which callers cannot tell apart from a real 0.
	 */
	protected static double getDouble(JSONObject jo,String key)
	{
		double data=0;
		try{
			data=jo.getDouble(key);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return data;
	}
}
