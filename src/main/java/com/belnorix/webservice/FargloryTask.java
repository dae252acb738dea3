/*
 * Turns the gateway's XML replies into lists of board categories, board entries, shop or life-info
 * records and point records, and sends the HTTP requests whose replies feed those converters. Each
 * request method hands a URL and optional name/value pairs to one shared GatewayPostHelper and
 * passes the caller's AjaxCallback through untouched. The caller therefore receives the raw reply
 * string and must call the matching static convertTo method itself. Every converter returns an
 * empty list, never null, when the reply cannot be parsed or lacks the expected wrapper element.
 * After cancel() the helper is gone and later requests are dropped without any callback.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 區域看板頁面
 *
 */
public class FargloryTask extends GatewayTask {
	/**
	 * Shared by every request method; cancel() sets it to null, which is why each request checks
	 * it before use.
	 */
	protected GatewayPostHelper mHttpsHelper = new GatewayPostHelper(mContext);

	/**
	 * Exact text a point reply carries when the verify value is rejected; convertToPointList
	 * compares the unwrapped reply against it.
	 */
	static final String POINT_ERROR_CODE = "verify error"; 
	public FargloryTask(Context context) {
		super(context);
	}
	
	/**
	 * 取得分類Key List
	 * @param result
	 * @return
	 */
	public static List<AreaClassInfo> convertToClassList(String result) {
		// Parse failures are logged and turned into a null document, so malformed input yields
		// this empty list instead of an exception.
		List<AreaClassInfo> classInfos  = new ArrayList<AreaClassInfo>();
		Document document;
		try {
			document = DocumentHelper.parseText(result);
		} catch (DocumentException e) {
			e.printStackTrace();
			document = null;
		}
		if(null == document){
			return classInfos;
		}
		
		Element root = document.getRootElement();
		if(null == root)
			return classInfos;
		
		// Expected shape is root, then a FargloryClassList child, then one child per category; any
		// other child name under the root gives an empty list.
		Element classList = root.element("FargloryClassList");
		if(null == classList)
			return classInfos;
		
		List<Element> el =classList.elements();
		if(null == el)
			return classInfos;
		
		// Each entry element must contain Class, Key and Url children: a missing one makes
		// element() return null, and getStringValue() then throws a NullPointerException that is
		// not caught here. Entries keep their reply order.
		for(int i=0; i<el.size(); i++){
			AreaClassInfo area = new AreaClassInfo();
			Element item = el.get(i);
			area.className = item.element("Class").getStringValue();
			area.key = item.element("Key").getStringValue();
			area.url = item.element("Url").getStringValue();
			classInfos.add(area);
		}
		return classInfos;
	}
	
	/**
	 * 取得內文List
	 * @param result
	 * @return
	 */
	public static List<AreaInfo> convertToAreaInfoList(String result) {
		List<AreaInfo> classInfos  = new ArrayList<AreaInfo>();
		Document document;
		try {
			document = DocumentHelper.parseText(result);
		} catch (DocumentException e) {
			e.printStackTrace();
			document = null;
		}
		if(null == document){
			return classInfos;
		}
		
		// Unlike convertToClassList, the root is not checked for null; entries sit under a
		// FargloryList child and each must carry all eight children read below.
		Element element = document.getRootElement().element("FargloryList");
		if(null == element)
			return classInfos;
		
		List<Element> el = element.elements();
		if(null == el)
			return classInfos;
		
		for(int i=0; i<el.size(); i++){
			AreaInfo area = new AreaInfo();
			Element item = el.get(i);
			
			area.className = item.element("Class").getStringValue();
			area.subject = item.element("Subject").getStringValue();
			area.content = item.element("Content").getStringValue();
			area.startDate = item.element("StartDate").getStringValue();
			area.endDate = item.element("EndDate").getStringValue();
			area.tel = item.element("Tel").getStringValue();
			area.callOut = item.element("CallOut").getStringValue();
			area.url = item.element("Url").getStringValue();
			
			classInfos.add(area);
		}
		return classInfos;
	}
	
	public static List<ShopInfo> convertToShopList(String result) {
		List<ShopInfo> shopInfos  = new ArrayList<ShopInfo>();
		Document document;
		try {
			document = DocumentHelper.parseText(result);
		} catch (DocumentException e) {
			e.printStackTrace();
			document = null;
		}
		if(null == document){
			return shopInfos;
		}
		// Entries sit under LifeInfoList, and each one must carry every child read below, File1 to
		// File3 included.
		Element element = document.getRootElement().element("LifeInfoList");
		if(null == element){
			return shopInfos;
		}
		List<Element> el = element.elements();
		if(null == el){
			return shopInfos;
		}
		for(int i=0; i<el.size(); i++){
			ShopInfo shopInfo = new ShopInfo();
			Element item = el.get(i);
			shopInfo.key = item.element("Key").getStringValue();
			shopInfo.name = item.element("Name").getStringValue();
			shopInfo.address = item.element("Address").getStringValue();
			shopInfo.tel = item.element("Tel").getStringValue();
			shopInfo.time = item.element("Time").getStringValue();
			shopInfo.spec = item.element("SPEC").getStringValue();
			shopInfo.sprod = item.element("SPROD").getStringValue();
			shopInfo.rmrk = item.element("RMRK").getStringValue();
			shopInfo.mail = item.element("Mail").getStringValue();
			shopInfo.google = item.element("Google").getStringValue();
			shopInfo.web = item.element("Web").getStringValue();
			// Up to three picture names are collected in File1, File2, File3 order, with the
			// ";jpg" marker removed and empty results skipped. For example "a;jpg", "" and "b;jpg"
			// leave files as ["a", "b"], so an index in files need not match the FileN number.
			String s = item.element("File1").getStringValue();
			s = s.replace(";jpg", "");
			if(!s.isEmpty())
				shopInfo.files.add(s);
			s = item.element("File2").getStringValue();
			s = s.replace(";jpg", "");
			if(!s.isEmpty())
				shopInfo.files.add(s);
			s = item.element("File3").getStringValue();
			s = s.replace(";jpg", "");
			if(!s.isEmpty())
				shopInfo.files.add(s);
			
			shopInfos.add(shopInfo);
		}
		return shopInfos;
	}
	
	/**
	 * 取得點數 List
	 * @param result
	 * @return
	 */
	public static List<PointInfo> convertToPointList(String result) {
		// The reply is XML whose text content is a JSON array, so it is unwrapped first and then
		// read as JSON.
		List<PointInfo> pointInfos  = new ArrayList<PointInfo>();
		
		try {
			// getStringValue() joins all text in the document. If the XML cannot be parsed, result
			// keeps the raw input and the JSON step below is tried on it directly.
			result = DocumentHelper.parseText(result).getStringValue();
		} catch (DocumentException e1) {
			e1.printStackTrace();
		}
		// A rejected verify value comes back as this plain text, which would not parse as a JSON
		// array, so it maps straight to an empty list.
		if(result.equals(POINT_ERROR_CODE)){
			return pointInfos;
		}
		
		JSONArray array;
		try {
			array = new JSONArray(result);
			// Each array item must be an object with TRANDTIME, memo, opoint and rpoint keys. If
			// any item fails, the JSONException ends the loop and the items already added are
			// still returned, so the list may hold only the first part of the reply.
			for(int i=0; i<array.length(); i++){
				PointInfo info = new PointInfo();
				JSONObject itemobject = array.getJSONObject(i);
				info.trandtime = itemobject.getString("TRANDTIME");
				info.memo = itemobject.getString("memo");
				info.opoint = itemobject.getString("opoint");
				info.rpoint = itemobject.getString("rpoint");
				pointInfos.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pointInfos;
	}
	/**
	 * 取得分類Key List
	 */
	public void getClassList(AjaxCallback<String> cb){
		String url = Gateway.FARGLORY_GET_CLASS_LIST;
		// Skipped once cancel() has run, in which case cb is never called.
		if(mHttpsHelper != null)
			mHttpsHelper.execute(url, null, cb);
	}
	
	public void getList(String classname,AjaxCallback<String> cb){
		String url = Gateway.FARGLORY_GET_LIST;
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		addPairs(params, "className", classname);
		if(mHttpsHelper != null)
			mHttpsHelper.execute(url, params, cb);
	}
	/**
	 * 取得生活資訊 List
	 */
	public void getClassLifeList(AjaxCallback<String> cb){
		String url = Gateway.FARGLORY_GET_LIFEINFO_LIST;
		if(mHttpsHelper != null)
			mHttpsHelper.execute(url, null, cb);
	}
	
	public void getCaseID(AjaxCallback<String> cb){
		String url = Gateway.FARGLORY_GET_CASE_ID;
		if(mHttpsHelper != null)
			mHttpsHelper.execute(url, null, cb);
	}
	
	public void getHouseID(AjaxCallback<String> cb){
		String url = Gateway.EHOME_HOUSE_ID;
		if(mHttpsHelper != null)
			mHttpsHelper.execute(url, null, cb);
	}
	
	/**
	 * Unlike the other requests, the URL is built from the belnorix.host.web system property,
	 * falling back to a built-in default host when the property is unset.
	 */
	public void getFargloryPointQuery(String caseid, String houseid,
									  String dt, String verify, AjaxCallback<String> cb){
		String url = "http://" + System.getProperty("belnorix.host.web", "ha-service.example") + "/ha.asmx/point";
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		addPairs(params, "caseid", houseid);
		addPairs(params, "houseid", caseid);
		addPairs(params, "dt", dt);
		// Base64: its '+' and '/' go encoded in the form
		addPairs(params, "verify", Uri.encode(verify));
		if(mHttpsHelper != null)
			mHttpsHelper.execute(url, params, cb);
	}
	
	/**
	 * Cancels any request in flight and drops the helper, so this object cannot send further
	 * requests afterwards.
	 */
	@Override
	protected void cancel() {
		if(mHttpsHelper != null){
			mHttpsHelper.cancel();
			mHttpsHelper = null;
		}
	}
	
	/* *************************************************************
	 * 取回的資料型別
	 **************************************************************/
	
	/**
	 * 區域看板 class list
	 */
	public static class AreaClassInfo{
		public String className;
		public String key;
		public String url;
	}
	
	/**
	 * 區域看板內文 class list
	 */
	public static class AreaInfo implements Parcelable{
		public static final Parcelable.Creator<AreaInfo> CREATOR = new Parcelable.Creator<AreaInfo>() {
			public AreaInfo createFromParcel(Parcel source) { return new AreaInfo(source); }
			public AreaInfo[] newArray(int size) { return new AreaInfo[size]; }
		};
		public String className;
		public String subject;
		public String content;
		public String startDate;
		public String endDate;
		public String tel;
		public String callOut;
		public String url;
		
		public AreaInfo(){}
		public AreaInfo(Parcel source){
			readFromParcel(source);
		}
		/**
		 * Joins the two dates with a tilde, e.g. startDate "0101" and endDate "0131" give
		 * "0101~0131"; a null field appears as "null".
		 */
		public String getbeginend(){
			return startDate+"~"+endDate;
		}
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(className);
			dest.writeString(subject);
			dest.writeString(content);
			dest.writeString(startDate);
			dest.writeString(endDate);
			dest.writeString(tel);
			dest.writeString(callOut);
			dest.writeString(url);
		}

		/**
		 * Must read the eight strings in the exact order writeToParcel writes them, because a
		 * Parcel carries no field names; adding a field means changing both methods together.
		 */
		public void readFromParcel(Parcel dest){
			className = dest.readString();
			subject = dest.readString();
			content = dest.readString();
			startDate = dest.readString();
			endDate = dest.readString();
			tel = dest.readString();
			callOut = dest.readString();
			url = dest.readString();
		}
	}
	
	/**
	 * 商店或生活資料
	 */
	public static class ShopInfo implements Parcelable{
		public static final Parcelable.Creator<ShopInfo> CREATOR = new Parcelable.Creator<ShopInfo>() {
			public ShopInfo createFromParcel(Parcel source) { return new ShopInfo(source); }
			public ShopInfo[] newArray(int size) { return new ShopInfo[size]; }
		};
		public String key;
		public String name;
		public String address;
		public String tel;
		public String time;
		public String spec;
		public String sprod;
		public String rmrk;
		public String mail;
		public String google;
		public String web;
		/**
		 * Starts empty and is filled by convertToShopList or readToParcel, both of which append; a
		 * parse adds at most three names.
		 */
		public List<String> files = new ArrayList<String>();
		
		public ShopInfo(){	}
		public ShopInfo(Parcel source){
			readToParcel(source);
		}
		
		public String getFristPic(){
			return getPic(0);
		}
		/**
		 * Returns "" for an index past the end, e.g. getPic(2) when there are two files; a
		 * negative key still reaches files.get() and throws.
		 */
		public String getPic(int key){
			if(files.size() > key)
				return files.get(key);
			else
				return "";
		}
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(key);
			dest.writeString(name);
			dest.writeString(address);
			dest.writeString(tel);
			dest.writeString(time);
			dest.writeString(spec);
			dest.writeString(sprod);
			dest.writeString(rmrk);
			dest.writeString(mail);
			dest.writeString(google);
			dest.writeString(web);
			// The count is written before the strings so that readToParcel knows how many to read
			// back.
			dest.writeInt(files.size());
			for (String string : files) {
				dest.writeString(string);
			}
		}
		
		public void readToParcel(Parcel dest){
			key = dest.readString();
			name = dest.readString();
			address = dest.readString();
			tel = dest.readString();
			time = dest.readString();
			spec = dest.readString();
			sprod = dest.readString();
			rmrk = dest.readString();
			mail = dest.readString();
			google = dest.readString();
			web = dest.readString();
			
			// Appends to files, which is still empty when this runs from the Parcel constructor;
			// calling it on an already filled object would add the names again.
			int count = dest.readInt();
			for (int i = 0; i < count; ++i){
				files.add(dest.readString());
			}
		}
	}
	
	/**
	 * Filled by convertToPointList from the JSON keys TRANDTIME, memo, opoint and rpoint, all kept
	 * as strings.
	 */
	public static class PointInfo{
		public String trandtime;
		public String memo;
		public String opoint;
		public String rpoint;
	}
	
	private static class CustomElementHandler<T> implements ElementHandler{
		List<T> datas;
		
		public CustomElementHandler(List<T> datas){
			this.datas = datas;
		}
		public void add( T t){
			datas.add(t);
		}
		@Override
		public void onEnd(ElementPath arg0) {}
		@Override
		public void onStart(ElementPath arg0) {}
		
	}
	
}
