/*
 * Builds the intercom tab list from the ConfigData menu and shows toasts that arrive by broadcast.
 * onCreate picks the outside or inside "Intercom" menu level and walks its items in order. Each
 * item whose client ID contains "3" (outside) or "2" (inside) gets a TabInfo subclass chosen by
 * item ID, with a tablet or phone icon and the item's description. All tabs are added before
 * super.onCreate. A receiver registered after it and removed in onDestroy turns ACCESS_TOAST_MSG
 * broadcasts into short toasts.
 */
package com.belnorix.access;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;

public class AccessMainActivity extends TabBaseActivity{
	private static final String TAG = "AccessMainActivity";

    /**
     * Unlike the other three TabInfo subclasses, this one leaves infoKey untouched when it creates
     * its fragment.
     */
    public static class TabInfoCommunityVideo extends TabInfo {
        public TabInfoCommunityVideo(int iconId, String description) {
            super(iconId, description);
        }
        @Override
        public TabBaseFragment createFragment() {
            return new CommunityVideoMainFragment();
        }
    }

    public static class TabInfoElevatorDoor extends TabInfo {
        public TabInfoElevatorDoor(int iconId, String description) {
            super(iconId, description);
        }
        @Override
        public TabBaseFragment createFragment() {
            // infoKey is set only when createFragment runs, not when the tab is constructed.
            infoKey = "TabInfoElevatorDoor";
            return new ElevatorDoorMainFragment();
        }
    }

    public static class TabInfoVideoTalk extends TabInfo {
        public TabInfoVideoTalk(int iconId, String description) {
            super(iconId, description);
        }
        @Override
        public TabBaseFragment createFragment() {
            infoKey = "TabInfoVideoTalk";
            return new VideoTalkMainFragment();
        }
    }

    public static class TabInfoVideoMessage extends TabInfo {
        public TabInfoVideoMessage(int iconId, String description) {
            super(iconId, description);
        }
        @Override
        public TabBaseFragment createFragment() {
            infoKey = "TabInfoVideoMessage";
            return new VideoMessageMainFragment();
        }
    }

	/**
	 * Senders use this action with KEY_TOAST_MSG as the extra holding the text; the receiver
	 * ignores any other action.
	 */
	public final static String RECEIVER_ACCESS_TOAST_MSG = "AccessMainActivity.ACCESS_TOAST_MSG";
	public final static String KEY_TOAST_MSG = "AccessMainActivity.KEY_TOAST_MSG";
	private final BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(RECEIVER_ACCESS_TOAST_MSG.equals(intent.getAction())){
				// A broadcast without the message extra shows an empty toast.
				String msg  = intent.getExtras().getString(KEY_TOAST_MSG, "");
				Toast.makeText( AccessMainActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int layoutId;
        String description;

        // The tablet flag selects the _panel variant of each tab icon.
        boolean isTabletDevice = PerfSettingHelper.instance(getApplication()).loadTablet();

        if (ConfigData.isOutSide()) {
            int level = ConfigData.instance().getOutsideMenu("Intercom");
            // Tabs appear in the order of this list; IDs not matched by the switch add no tab.
            ArrayList<ConfigData.subMenuItem> Array = ConfigData.instance().getIdArray(level);
            //設計顯示順序, 先用ID判斷 type, 再用desc顯示字串
            for(int i=0; i<Array.size(); i++){
                // The test uses contains, so a client ID such as "23" passes both this check and
                // the inside one.
                if(Array.get(i).getCliendID().contains("3")){
                    switch (Array.get(i).getId()) {
                        case "VideoPhone":
                            // The video phone tab is added only when TelecomOnOff contains "true".
                            // A value with neither word adds nothing and logs nothing more. Any
                            // exception while reading it is logged and only this tab is skipped;
                            // the loop goes on.
                            try {
                                Log.d(TAG, "影像電話顯示與否: "+ConfigData.instance().getUrlSetting("TelecomOnOff").value);
                                if(ConfigData.instance().getUrlSetting("TelecomOnOff").value.contains("true")){ // show telecom
                                    Log.d(TAG, "影像電話顯示");
                                    layoutId = isTabletDevice ? R.drawable.drawable_1_1_btn01_panel : R.drawable.drawable_1_1_btn01;
                                    description = Array.get(i).getDesc();
                                    addTabInfo(new TabInfoVideoTalk(layoutId, description));
                                }
                                else if(ConfigData.instance().getUrlSetting("TelecomOnOff").value.contains("false")){ // hide telecom
                                    Log.e(TAG, "影像電話隱藏");
                                }
                            }
                            catch (Exception e) {
                                Log.e(TAG, "Not found TelecomOnOff: "+e.getMessage());
                            }
                            break;
                        case "LockAndElevator":
                            layoutId = isTabletDevice ? R.drawable.drawable_1_1_btn03_panel : R.drawable.drawable_1_1_btn03;
                            description = Array.get(i).getDesc();
                            addTabInfo(new TabInfoElevatorDoor(layoutId, description));
                            break;
                        case "VideoMessage":
                            layoutId = isTabletDevice ? R.drawable.drawable_1_1_btn02_panel : R.drawable.drawable_1_1_btn02;
                            description = Array.get(i).getDesc();
                            addTabInfo(new TabInfoVideoMessage(layoutId, description));
                            break;
                        // Same tab class and icon as VideoPhone, but added with no TelecomOnOff
                        // check.
                        case "IxdavoVideoPhone":
                            layoutId = isTabletDevice ? R.drawable.drawable_1_1_btn01_panel : R.drawable.drawable_1_1_btn01;
                            description = Array.get(i).getDesc();
                            addTabInfo(new TabInfoVideoTalk(layoutId, description));
                            break;
                    }
                }
            }

        } else {
            // Mirrors the outside branch, with the inside menu level and client ID "2".
            int level = ConfigData.instance().getInsideMenu("Intercom");
            ArrayList<ConfigData.subMenuItem> Array = ConfigData.instance().getIdArray(level);
            //設計顯示順序, 先用ID判斷 type, 再用desc顯示字串
            for(int i=0; i<Array.size(); i++){
                if(Array.get(i).getCliendID().contains("2")){
                    switch (Array.get(i).getId()) {
                        case "VideoPhone":
                            try {
                                Log.d(TAG, "影像電話顯示與否: "+ConfigData.instance().getUrlSetting("TelecomOnOff").value);
                                if(ConfigData.instance().getUrlSetting("TelecomOnOff").value.contains("true")){ // show telecom
                                    Log.d(TAG, "影像電話顯示");
                                    layoutId = isTabletDevice ? R.drawable.drawable_1_1_btn01_panel : R.drawable.drawable_1_1_btn01;
                                    description = Array.get(i).getDesc();
                                    addTabInfo(new TabInfoVideoTalk(layoutId, description));
                                }
                                else if(ConfigData.instance().getUrlSetting("TelecomOnOff").value.contains("false")){ // hide telecom
                                    Log.e(TAG, "影像電話隱藏");
                                }
                            }
                            catch (Exception e) {
                                Log.e(TAG, "Not found TelecomOnOff: "+e.getMessage());
                            }
                            break;
                        case "LockAndElevator":
                            layoutId = isTabletDevice ? R.drawable.drawable_1_1_btn03_panel : R.drawable.drawable_1_1_btn03;
                            description = Array.get(i).getDesc();
                            addTabInfo(new TabInfoElevatorDoor(layoutId, description));
                            break;
                        case "VideoMessage":
                            layoutId = isTabletDevice ? R.drawable.drawable_1_1_btn02_panel : R.drawable.drawable_1_1_btn02;
                            description = Array.get(i).getDesc();
                            addTabInfo(new TabInfoVideoMessage(layoutId, description));
                            break;
                        case "IxdavoVideoPhone":
                            layoutId = isTabletDevice ? R.drawable.drawable_1_1_btn01_panel : R.drawable.drawable_1_1_btn01;
                            description = Array.get(i).getDesc();
                            addTabInfo(new TabInfoVideoTalk(layoutId, description));
                            break;
                    }
                }
            }

        }

		// The tab list is complete when super.onCreate runs. The receiver is registered only
		// afterwards, and onDestroy unregisters it.
		super.onCreate(savedInstanceState);
		Utils.registerIntentToReceiver( mMsgReceiver, AccessMainActivity.this, new IntentFilter(RECEIVER_ACCESS_TOAST_MSG));
	}

	/**
	 * These lifecycle overrides only forward to TabBaseActivity.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // destroyed activity.
        unregisterReceiver(mMsgReceiver);
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
