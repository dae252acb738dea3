/*
 * Connects phonebook views to favorite add and remove requests and to outgoing calls, and fetches
 * the favorite, community and home phonebooks through PhonebookTask. A successful favorite fetch
 * caches its parsed list in mFavoriteList. Add and remove callbacks update that cache on success,
 * and home and community conversions receive it. Each click listener picks add or remove from
 * Phonebook.isFavorite at click time. It passes an AjaxCallback that, on success, flips the flag,
 * updates the cache and notifies a listener or adapter, and on failure shows the server's desc in
 * a toast.
 */
package com.belnorix.common.util;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.norvato.tlsipsdk.sdk.ehomeManager;
import com.ixdavo.v700.IxdavoCallManager;
import com.belnorix.common.layout.CallActivity;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.GatewayTask;
import com.belnorix.webservice.GatewayTask.CallbackInfo;
import com.belnorix.webservice.PhonebookTask;
import com.belnorix.webservice.PhonebookTask.Phonebook;

import java.util.List;
import java.util.Map;

/**
 * Shared manager for phonebook favorites and outgoing calls. The context and the Ixdavo call
 * manager are static, so every instance uses the same ones.
 */
public class FacePhoneBookMgr {

	private final static String TAG = "FacePhoneBookMgr";
	/**
	 * Every constructor call overwrites this, so toasts and setVideoCallView use the context of
	 * the most recently built instance.
	 */
	private static Context mContext;
	/**
	 * Set only by instance(); the static favorite lookups dereference it, so calling them before
	 * instance() throws NullPointerException.
	 */
	private static FacePhoneBookMgr sInstance = null;
    private PhonebookTask mPhonebookTask;
    private static IxdavoCallManager mIxdavoCallMgr;
    /**
     * Null until a favorite fetch succeeds, and then replaced as a whole by each later fetch.
     */
    private List<Phonebook> mFavoriteList;
    
    public static FacePhoneBookMgr instance(Context ctx) 
    {
        if (sInstance == null) 
        {
            sInstance = new FacePhoneBookMgr(ctx);
            // This is created only here, so the Ixdavo path in OnPhoneCall needs instance() to have
            // run, even for instances made with the public constructor.
            mIxdavoCallMgr = new IxdavoCallManager(ctx, null, PreferenceManager.getDefaultSharedPreferences(ctx));
        }
        
        return sInstance;
    }
    
    /**
     * Does not set sInstance, so an instance made here keeps its own favorite cache while sharing
     * the static context.
     */
    public FacePhoneBookMgr(Context ctx) {
        mContext = ctx;
        mPhonebookTask = new PhonebookTask(ctx);
    }
    
    public void setOnPhoneCall(String sip, View view) {
    	view.setOnClickListener(new OnPhoneCall(sip));
    }
    
    public void setOnPhoneCall(String sip, View view, int linid) {
    	// If the view has no child with this id, no listener is attached and nothing is reported.
    	View v = view.findViewById(linid);
    	if(v != null) {
    		v.setOnClickListener(new OnPhoneCall(sip));
    	}
    }
    
    /**
     * delOnRemove decides whether removing a favorite drops the row from the adapter or only
     * clears its flag.
     */
    public void setOnClickModifyFavoriteList(Phonebook data, View view, ArrayAdapter<Phonebook> listAdapter, boolean delOnRemove) {
    	view.setOnClickListener(new OnClickModifyListFavorite(data, listAdapter, delOnRemove));
    }
    
    public void setOnClickModifyFavorite(View view, Phonebook p, OnModifyFavorite clickListener) {
    	view.setOnClickListener(new OnClickModifyFavorite(p, clickListener));
    }
    
    public void delFavoritePhoenbook(String sip, AjaxCallback<String> callback) {
   		mPhonebookTask.delPhoneBookFavorite(sip, callback);
	}
	
	public void addFavoritePhoenbook(String sip, AjaxCallback<String> callback) {
   		mPhonebookTask.addPhoneBookFavorite(sip, callback);
	}
	
	public static boolean isInFavoriteList(String sipNumber) {
		Phonebook p = getPhoneBookInFavoriteList(sipNumber);
		return p != null;
	}
	
	public static Phonebook getPhoneBookInFavoriteList(String sipNumber) {
		// Matches on sip and returns the first hit; sipNumber must not be null once the cache is
		// loaded, or equals throws.
		if(sInstance.mFavoriteList != null) {
			for(Phonebook p : sInstance.mFavoriteList) {
				if(sipNumber.equals(p.sip)) {
					return p;
				}
			}
		}
		
		return null;
	}
	
	public static void phoneCall(String phone_number)
    {
        Log.d(TAG, "通話紀錄 phoneCall_number: " + phone_number);
        // The call is added to PhoneStateMgr's records before any dialling.
        PhoneStateMgr.PhoneStateInfo _phoneStateInfo = new PhoneStateMgr.PhoneStateInfo();
        _phoneStateInfo.id = 1;
        _phoneStateInfo.name = phone_number;
        _phoneStateInfo.phoneNumber = phone_number;
        _phoneStateInfo.dateInComing = java.lang.System.currentTimeMillis();
        _phoneStateInfo.state = 1;
        PhoneStateMgr.instance().addPhoneBook(_phoneStateInfo);

        // An empty number throws StringIndexOutOfBoundsException here.
        String first_number = phone_number.substring(0,1);

        // numbers starting with 9 are dialled directly, others go through "000"
        if (first_number.equals("9"))
        {
            Log.d(TAG, "通話紀錄 - 9");
            ehomeManager.getInstance().doMakeACall(phone_number, true);
            // Both branches open CallActivity in the "callout" state with the full number as
            // title, even though the other branch dials "000".
            FacePhoneBookMgr.setVideoCallView("callout", phone_number);
        }
        else
        {
            Log.d(TAG, "通話紀錄 - 非9");
            ehomeManager.getInstance().doMakeACall("000", true);
            FacePhoneBookMgr.setVideoCallView("callout", phone_number);
        }
    }
	
	public void getPhonebookFavorite(OnPhoneBookFavoriteGet clickListener) {
		// The callback stores the parsed list as the favorite cache before notifying the listener.
		mPhonebookTask.getPhonebookFavorite(new FavoriteGetCallBack(clickListener));
	}
	
	public void getPhonebookCommunity(OnPhoneBookCommunityGet clickListener) {
		// The conversion in the callback receives the current cache, which is still null if no
		// favorite fetch has finished.
		mPhonebookTask.getPhonebookCommunity(new OnCommunityPhonebookCatch(clickListener));
	}
	
	public void getPhonebookHome(OnPhoneBookHomeGet clickListener) {
		mPhonebookTask.getPhonebookHome(new OnHomePhonebookCatch(clickListener));
	}

    public static void setVideoCallView(String state, String name) {
        Intent intent = new Intent();
        intent.setClass(mContext, CallActivity.class);
        // Needed because mContext may not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("state", state);
        intent.putExtra("title", name);
        mContext.startActivity(intent);
    }

	public interface OnModifyFavorite {
		public void onModifyFavorite(Phonebook phonebook);
	}
	
	public interface OnPhoneBookFavoriteGet {
		public void onPhoneBookFavoriteGet(List<Phonebook> phonebookList);
	}
	
	public interface OnPhoneBookCommunityGet {
		public void onPhoneBookCommunityGet(Map<String, List<Phonebook>> phonebookMap);
	}
	
	public interface OnPhoneBookHomeGet {
		public void onPhoneBookHomeGet(List<Phonebook> phonebookList);
	}
	
	/**
	 * As an inner class it writes the enclosing instance's cache. A null json leaves both the
	 * cache and the listener untouched.
	 */
	public class FavoriteGetCallBack extends AjaxCallback<String> {
		
		private OnPhoneBookFavoriteGet onPhoneBookFavoriteGet;
		
		public FavoriteGetCallBack(OnPhoneBookFavoriteGet onPhoneBookFavoriteGet) {
			this.onPhoneBookFavoriteGet = onPhoneBookFavoriteGet;
		}

        @Override
        public void callback(String url, String json, com.androidquery.callback.AjaxStatus status) {
            if (json != null) {
            	mFavoriteList = PhonebookTask.getPhonebookList(json);
            	if(onPhoneBookFavoriteGet != null) {
            		// The listener gets the cache list itself, so changes it makes also change the
            		// cache.
            		onPhoneBookFavoriteGet.onPhoneBookFavoriteGet(mFavoriteList);
            	}
            }
        }
    }
	
	/**
	 * Holds the row and delOnRemove for the list callbacks; the add variant always passes false.
	 */
	abstract public class onModifyPhoneBookInterface extends AjaxCallback<String> {
		protected boolean delOnRemove;
		protected Phonebook data;
		
		public onModifyPhoneBookInterface(Phonebook data, boolean delOnRemove) {
			this.data = data;
			this.delOnRemove = delOnRemove;
		}
	}
	
	public class onDelFavoritePhone extends AjaxCallback<String> {
		private OnModifyFavorite onModifyFavorite;
		private Phonebook phonebook;
		
		public onDelFavoritePhone(Phonebook phonebook, OnModifyFavorite onModifyFavorite) {
			this.phonebook = phonebook;
			this.onModifyFavorite = onModifyFavorite;
		}
		
        @Override
        public void callback(String url, String result, com.androidquery.callback.AjaxStatus status) {
        	CallbackInfo callbackInfo = GatewayTask.getCallbackInfo(result);
			// On failure the cache and isFavorite stay as they were and the listener is not
			// called.
			if(!callbackInfo.isSuccess()) {
				Toast.makeText(mContext, callbackInfo.desc, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(mFavoriteList != null) {
				mFavoriteList.remove(phonebook);
			}
			// The cache and flag are updated before the listener sees the phonebook, so it
			// observes the new state.
			phonebook.isFavorite = false;
				
			if(onModifyFavorite != null) {
				onModifyFavorite.onModifyFavorite(phonebook);
			}
        }
    }
	
	public class onAddFavoritePhone extends AjaxCallback<String> {
		private OnModifyFavorite onModifyFavorite;
		private Phonebook phonebook;
		
		public onAddFavoritePhone(Phonebook phonebook, OnModifyFavorite onModifyFavorite) {
			this.phonebook = phonebook;
			this.onModifyFavorite = onModifyFavorite;
		}
		
        @Override
        public void callback(String url, String result, com.androidquery.callback.AjaxStatus status) {
        	CallbackInfo callbackInfo = GatewayTask.getCallbackInfo(result);
			if(!callbackInfo.isSuccess()) {
				Toast.makeText(mContext, callbackInfo.desc, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(mFavoriteList != null) {
				// Mirrors onDelFavoritePhone: on success the phonebook joins the cache and is
				// flagged before the listener runs.
				mFavoriteList.add(phonebook);
			}
			phonebook.isFavorite = true;
				
			if(onModifyFavorite != null) {
				onModifyFavorite.onModifyFavorite(phonebook);
			}
        }
    }
	
	public class onDelFavoriteListPhone extends onModifyPhoneBookInterface {
		protected ArrayAdapter<Phonebook> listAdapter;
		
		public onDelFavoriteListPhone(Phonebook data, ArrayAdapter<Phonebook> listAdapter, boolean delOnRemove) {
			super(data, delOnRemove);
			this.listAdapter = listAdapter;
		}
		
        @Override
        public void callback(String url, String result, com.androidquery.callback.AjaxStatus status) {
        	CallbackInfo callbackInfo = GatewayTask.getCallbackInfo(result);
        	
			if(!callbackInfo.isSuccess()) {
				Toast.makeText(mContext, callbackInfo.desc, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(mFavoriteList != null) {
				mFavoriteList.remove(data);
			}
			data.isFavorite = false;
			
			// Rows are matched by sip because the adapter may hold other Phonebook objects for the
			// same number; delOnRemove removes data from the adapter, and otherwise each matching
			// row only has its flag cleared.
			for(int i=0; i<listAdapter.getCount(); i++) {
				Phonebook p = listAdapter.getItem(i);
				if(p.sip.equals(data.sip)) {
					if(delOnRemove) {
						listAdapter.remove(data);
					} else {
						p.isFavorite = false;
					}
				}
			}
			
			if(listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
        }
    }
	
	public class onAddFavoriteListPhone extends onModifyPhoneBookInterface {
		protected ArrayAdapter<Phonebook> listAdapter;
		
		public onAddFavoriteListPhone(Phonebook data, ArrayAdapter<Phonebook> listAdapter) {
			super(data, false);
			this.listAdapter = listAdapter;
		}
		
        @Override
        public void callback(String url, String result, com.androidquery.callback.AjaxStatus status) {
        	CallbackInfo callbackInfo = GatewayTask.getCallbackInfo(result);
			if(!callbackInfo.isSuccess()) {
				Toast.makeText(mContext, callbackInfo.desc, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(mFavoriteList != null) {
				mFavoriteList.add(data);
			}
			data.isFavorite = true;
			
			// Every row with the same sip is flagged, not only the object that was clicked.
			for(int i=0; i<listAdapter.getCount(); i++) {
				Phonebook p = listAdapter.getItem(i);
				if(p.sip.equals(data.sip)) {
					p.isFavorite = true;
				}
			}
			
			if(listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
        }
    }
	
	protected class OnHomePhonebookCatch extends AjaxCallback<String> {
		private OnPhoneBookHomeGet onPhoneBookHomeGet;
		
		public OnHomePhonebookCatch(OnPhoneBookHomeGet onPhoneBookHomeGet) {
			this.onPhoneBookHomeGet = onPhoneBookHomeGet;
		}
        
        @Override
        public void callback(String url, String json, com.androidquery.callback.AjaxStatus status) {
            // A null json is ignored; this path never changes the favorite cache.
            if (json != null) {
            	List<Phonebook> phoneBooks = PhonebookTask.convertToHomePhonebook(json, mFavoriteList);
            	if(onPhoneBookHomeGet != null) {
            		onPhoneBookHomeGet.onPhoneBookHomeGet(phoneBooks);
            	}
            }
        }
    }
	
	protected class OnCommunityPhonebookCatch extends AjaxCallback<String> {
		private OnPhoneBookCommunityGet onPhoneBookCommunityGet;
		
		public OnCommunityPhonebookCatch(OnPhoneBookCommunityGet onPhoneBookCommunityGet) {
			this.onPhoneBookCommunityGet = onPhoneBookCommunityGet;
		}
        
        @Override
        public void callback(String url, String json, com.androidquery.callback.AjaxStatus status) {
            if (json != null) {
            	Map<String, List<Phonebook>> phonebookMap = PhonebookTask.convertToCommunityPhonebookMap(json, mFavoriteList);
            	if(onPhoneBookCommunityGet != null) {
            		onPhoneBookCommunityGet.onPhoneBookCommunityGet(phonebookMap);
            	}
            }
        }
    }

	public class OnClickModifyFavorite implements View.OnClickListener {
		private OnModifyFavorite onModifyFavorite;
		private Phonebook phonebook;
		
    	public OnClickModifyFavorite(Phonebook phonebook, OnModifyFavorite onModifyFavorite) {
    		this.phonebook = phonebook;
    		this.onModifyFavorite = onModifyFavorite;
    	}
    	
        public void onClick(View v) {
        	// isFavorite only changes when the server callback succeeds, so a second click before
        	// the reply sends the same request again.
        	if(phonebook.isFavorite) {
        		delFavoritePhoenbook(phonebook.sip, new onDelFavoritePhone(phonebook, onModifyFavorite));
        	} else {
        		addFavoritePhoenbook(phonebook.sip, new onAddFavoritePhone(phonebook, onModifyFavorite));
        	}        	
        }
	}
	
    /**
     * Same toggle as OnClickModifyFavorite, but its callbacks refresh a list adapter instead of
     * calling a listener.
     */
    public class OnClickModifyListFavorite implements View.OnClickListener {
    	private Phonebook data;
    	private boolean delOnRemove;
    	private ArrayAdapter<Phonebook> listAdapter;
    	
    	public OnClickModifyListFavorite(Phonebook data, ArrayAdapter<Phonebook> listAdapter, boolean delOnRemove) {
    		this.data = data;
    		this.listAdapter = listAdapter;
    		this.delOnRemove = delOnRemove;
    	}
    	
        public void onClick(View v) {
        	if(data.isFavorite) {
        		delFavoritePhoenbook(data.sip, new onDelFavoriteListPhone(data, listAdapter, delOnRemove));
        	} else {
        		addFavoritePhoenbook(data.sip, new onAddFavoriteListPhone(data, listAdapter));
        	}        	
        }
	}
	
    public class OnPhoneCall implements View.OnClickListener {

    	private String sip;
    	
    	public OnPhoneCall(String sip) {
    		this.sip = sip;
    	}
    	
        public void onClick(View v) {
        	// Without Ixdavo talk the call goes through ehomeManager. With it, the call is placed
        	// only if the Ixdavo manager can parse the sip number.
        	if (!ConfigData.instance().useIxdavoTalk())
            {
                FacePhoneBookMgr.phoneCall(sip);
            }
        	else
        	{
        		// A null parse result skips the call without any feedback; callUser itself takes
        		// no number.
        		if (mIxdavoCallMgr.parseSipNumber(sip) != null)
        			mIxdavoCallMgr.callUser();
        	}
        }
	}
}
