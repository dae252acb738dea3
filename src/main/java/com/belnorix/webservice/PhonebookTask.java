/*
 * Requests phonebook and favorite data from the gateway and turns JSON array responses into
 * Phonebook records. Each request method builds a uid parameter from ConfigData, adds a sip for
 * favorite edits, and posts through the shared GatewayPostHelper to a Gateway URL, leaving the
 * response to the caller's callback. The static converters parse such a response into a flat list
 * or into lists grouped by section. cancel stops pending requests through the helper.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;
import com.belnorix.common.util.FacePhoneBookMgr;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonebookTask extends GatewayTask {

	/**
	 * Field initializers run after super(ct) returns, so mContext here holds whatever
	 * GatewayTask's constructor left in it.
	 */
	protected GatewayPostHelper mHttpsHelper = new GatewayPostHelper(mContext);
	public PhonebookTask(Context ct) {
		super(ct);
	}

	/**
	 * Reads SIP, UID and Name from each object and marks every entry as favorite without looking
	 * it up. A JSONException stops parsing, but entries read before the bad element are still
	 * returned. For example, if the third object lacks "Name", the list holds two entries, and an
	 * unparsable response gives an empty list.
	 */
	public static List<Phonebook> getPhonebookList(String response){
    	List<Phonebook> list = new ArrayList<Phonebook>();
    	
    	try {
			JSONArray pbookListJson = new JSONArray(response);
			for(int i = 0; i < pbookListJson.length(); i ++){
				Phonebook phoneInfoPair = new Phonebook();
				JSONObject jObj = pbookListJson.getJSONObject(i);
				phoneInfoPair.sip = jObj.getString("SIP");
				phoneInfoPair.uid = jObj.getString("UID");
				phoneInfoPair.name = jObj.getString("Name");
				// get member(contact) favorite property
				phoneInfoPair.isFavorite = true;
				list.add(phoneInfoPair);							
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		return list;
    }

	
	/**
	 * The TreeMap orders sections by natural String order, so sections "B" then "A" in the
	 * response iterate as "A", "B". Entries within a section keep response order. On a
	 * JSONException the map holds whatever was grouped before the failure.
	 */
	public static Map<String, List<Phonebook>> convertToCommunityPhonebookMap(String response, List<Phonebook> favPbookList){
		Map<String, List<Phonebook>> pbookGroupTags = new TreeMap<String, List<Phonebook>>();
    	try {
			JSONArray pbookListJson = new JSONArray(response);
			for(int i = 0; i < pbookListJson.length(); i ++){
				Phonebook phoneInfoPair = new Phonebook();
				JSONObject jObj = pbookListJson.getJSONObject(i);
				phoneInfoPair.sip = jObj.getString("SIP");
				phoneInfoPair.uid = jObj.getString("UID");
				phoneInfoPair.name = jObj.getString("Name");
				phoneInfoPair.section = jObj.getString("Section");
				// get member favorite property
				phoneInfoPair.isFavorite = FacePhoneBookMgr.isInFavoriteList(phoneInfoPair.sip);
				// The first entry of a section creates and registers its list, and later entries
				// of that section are added to the same list.
				List<Phonebook> sectionPhoneBook = pbookGroupTags.get(phoneInfoPair.section);
				if (sectionPhoneBook == null) {
					sectionPhoneBook = new ArrayList<Phonebook>();
					pbookGroupTags.put(phoneInfoPair.section, sectionPhoneBook);
				}
				sectionPhoneBook.add(phoneInfoPair);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		return pbookGroupTags;
    }
	
	/**
	 * Parses like getPhonebookList, but looks up favorite state per SIP and reads no Section
	 * field.
	 */
	public static List<Phonebook> convertToHomePhonebook(String response, List<Phonebook> favPbookList){
		List<Phonebook> homePbookList = new ArrayList<Phonebook>();
    	try {
			JSONArray pbookListJson = new JSONArray(response);
			for(int i = 0; i < pbookListJson.length(); i ++){
				Phonebook phoneInfoPair = new Phonebook();
				JSONObject jObj = pbookListJson.getJSONObject(i);
				phoneInfoPair.sip = jObj.getString("SIP");
				phoneInfoPair.uid = jObj.getString("UID");
				phoneInfoPair.name = jObj.getString("Name");
				// get member(contact) favorite property
				phoneInfoPair.isFavorite = FacePhoneBookMgr.isInFavoriteList(phoneInfoPair.sip);
				homePbookList.add(phoneInfoPair);							
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return homePbookList;
    }
	
	public void getPhonebookCommunity(AjaxCallback<String> cb){
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		// The UID is read from ConfigData on every call, so a changed UID takes effect on the next
		// request.
		this.addPairs(params, "uid", ConfigData.getUID());
		
		String url = Gateway.PHONEBOOK_GET_COMMUNITY_UID;
		mHttpsHelper.execute(url, params, cb);
	}
	
	public void getPhonebookHome(AjaxCallback<String> cb){
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		this.addPairs(params, "uid", ConfigData.getUID());
		
		String url = Gateway.PHONEBOOK_GET_HOME_UID;
		mHttpsHelper.execute(url, params, cb);
	}
	
	public void getPhonebookFavorite(AjaxCallback<String> cb){
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		this.addPairs(params, "uid", ConfigData.getUID());
		String url = Gateway.PHONEBOOK_GET_FAVORITE;
		mHttpsHelper.execute(url, params, cb);		
	}
	public void addPhoneBookFavorite(String sip, AjaxCallback<String> cb){
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		this.addPairs(params, "uid", ConfigData.getUID());
		// Favorite edits send the uid followed by the sip.
		this.addPairs(params, "sip", sip);
		String url = Gateway.PHONEBOOK_ADD_FAVORITE;
		mHttpsHelper.execute(url, params, cb);			
	}
	
	public void delPhoneBookFavorite(String sip, AjaxCallback<String> cb){
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		this.addPairs(params, "uid", ConfigData.getUID());
		this.addPairs(params, "sip", sip);
		String url = Gateway.PHONEBOOK_DEL_FAVORITE;
		mHttpsHelper.execute(url, params, cb);			
	}
	
	/**
	 * Cancels the helper's pending requests and drops the helper. The null check makes a second
	 * cancel do nothing.
	 */
	@Override
	protected void cancel(){
		if(mHttpsHelper != null){
			mHttpsHelper.cancel();
			mHttpsHelper = null;
		}
	}
	
	public static class PhoneData{
		public String name;
		public String id;
		public String phone;
		public boolean isTag;
	}
	
    public static class PhoneGroupData{
    	public String name;
    	public ArrayList<PhoneData> phoneData;
    }
    
    public static class Phonebook{
    	public String sip;
    	public String uid;
    	public String name;
    	public String section;
    	public boolean isFavorite;
    }
    
    public static class PhoneRecordData{
    	public String id;
    	public String date;
    }

}
