/*
 * Wraps the family endpoints of the gateway: listing, fetching, adding and editing families with a
 * picture upload, and deleting one or several families. Every request carries the current UID from
 * ConfigData plus call-specific pairs, and is handed to one of three helpers with a
 * caller-supplied AjaxCallback that receives the raw response. Single-part calls go through
 * mHttpsHelper, picture uploads through mFilePostHelper, and multi-delete through
 * mBatchPostHelper. convertToList turns a list response into FamilyData objects.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;
import com.belnorix.temp.ConfigData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyTask extends GatewayTask {

	protected GatewayPostHelper mHttpsHelper = new GatewayPostHelper(mContext);
	protected FilePostHelper mFilePostHelper = new FilePostHelper();
	protected GatewayBatchPostHelper mBatchPostHelper = new GatewayBatchPostHelper();
	
	/**
	 * Plain holder for one family entry parsed by convertToList.
	 */
	public static class FamilyData {
		public String familyID;
		public String familyName;
		public String familyPic;
		public String getFullPicPath(){
			return "http://"+ConfigData.instance().getCommunityIP()+familyPic;
		}
	}

	public FamilyTask(Context context) {
		super(context);
	}
	
	/**
	 * Expects a root object with a "familyList" array whose entries each have familyID, familyName
	 * and familyPic. A JSON error or null pointer, including a null response, stops parsing and
	 * returns whatever entries were read before it, so callers may get an empty or partial list
	 * rather than an exception.
	 */
	public static ArrayList<FamilyData> convertToList(String response){
		ArrayList<FamilyData> familyList= new ArrayList<FamilyData>(); 
		try {
			JSONObject root = new JSONObject(response);
			JSONArray entryArray = root.getJSONArray("familyList");
			for (int i = 0; i < entryArray.length(); i++) {
				FamilyData familyData = new FamilyData();
				JSONObject entry = entryArray.getJSONObject(i);
				familyData.familyID = entry.getString("familyID");
				familyData.familyName = entry.getString("familyName");
				familyData.familyPic = entry.getString("familyPic");
				familyList.add(familyData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return familyList;
	}

	public void getList(AjaxCallback<String> cb) {
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		addPairs(pairs, "uid", ConfigData.getUID());
		
		if(mHttpsHelper!=null){
			mHttpsHelper.execute(Gateway.FAMILY_GET_LIST,
					pairs, cb);
		}
	}
	
	public void get(String familyID, AjaxCallback<String> cb) {
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		addPairs(pairs, "uid", ConfigData.getUID());
		addPairs(pairs, "familyID", familyID);
		
		if(mHttpsHelper!=null){
			mHttpsHelper.execute(Gateway.FAMILY_GET,
					pairs, cb);
		}
	}
	
	/**
	 * Sends no familyID; the picture is always declared as a .jpg file of type Picture, whatever
	 * the file actually holds.
	 */
	public void add(File file, AjaxCallback<String> cb) {
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		addPairs(pairs, "uid", ConfigData.getUID());
		addPairs(pairs, "fileExtension", ".jpg");
		addPairs(pairs, "fileType", "Picture");

		if(mFilePostHelper!=null){
			mFilePostHelper.execute(Gateway.FAMILY_ADD,
					pairs, file, cb);
		}
	}
	
	public void del(String familyID, AjaxCallback<String> cb) {
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		addPairs(pairs, "uid", ConfigData.getUID());
		addPairs(pairs, "familyID", familyID);

		if(mHttpsHelper!=null){
			mHttpsHelper.execute(Gateway.FAMILY_DEL,
					pairs, cb);
		}
	}

	/**
	 * Builds one pair list per entry, each repeating the uid, and sends them all as a single
	 * batch; an empty list still hands an empty batch to the helper.
	 */
	public void del(List<FamilyData> list, AjaxCallback<String> cb) {
		List<List<Pair<String, String>>> batchpairs = new ArrayList<List<Pair<String, String>>>();
		for(FamilyData data : list){
			ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
			addPairs(pairs, "uid", ConfigData.getUID());
			addPairs(pairs, "familyID", data.familyID);
			batchpairs.add(pairs);
		}

		if(mBatchPostHelper!=null){
			mBatchPostHelper.execute(Gateway.FAMILY_DEL,
				batchpairs, cb);
		}
	}

	public void edit(String familyID, File file, AjaxCallback<String> cb){
		// A null familyID throws here; an empty one returns without calling cb.
		if(familyID.isEmpty())
			return;
		
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		addPairs(pairs, "uid", ConfigData.getUID());
		addPairs(pairs, "fileExtension", ".jpg");
		addPairs(pairs, "fileType", "Picture");
		addPairs(pairs, "familyID", familyID);
		
		if(mFilePostHelper!=null){
			mFilePostHelper.execute(Gateway.FAMILY_EDIT, pairs, file, cb);
		}
	}
	
	@Override
	public void cancel() {
		if(mHttpsHelper!=null){
			mHttpsHelper.cancel();
			mHttpsHelper = null;
		}
	}
}
