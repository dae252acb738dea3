/*
 * Builds the top-level device tabs: one tab for each non-empty air, dehumidifier or fan list in
 * ConfigData, and each tab creates that category's main fragment. If the lists are empty when the
 * fragment is created, a RECEIVER_DEVICELIST_REFRESH broadcast adds the tabs later and selects the
 * first one.
 */
package com.belnorix.appliances;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.belnorix.R;
import com.belnorix.common.layout.HeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

public class IntelligentAppliancesControl extends HeaderTabTabBaseFragment {
	public static class DeviceAir extends TabInfo {
		public DeviceAir(int resId) {
	        super(resId);
	    }

	    @Override
	    public TabBaseFragment createFragment() {
	        return new IntelligentAppliancesAirMainFragment();
	    }
	}
	public static class DeviceDehumidifier extends TabInfo {
		public DeviceDehumidifier(int resId) {
	        super(resId);
	    }

	    @Override
	    public TabBaseFragment createFragment() {
	    	return new IntelligentAppliancesDehumidifierMainFragment();
	    }
	}
	public static class DeviceFan extends TabInfo {
		public DeviceFan(int resId) {
	        super(resId);
	    }

	    @Override
	    public TabBaseFragment createFragment() {
	    	return new IntelligentAppliancesFanMainFragment();
	    }
	}

	public static final String RECEIVER_DEVICELIST_REFRESH = "IntelligentAppliancesControl.RECEIVER_DEVICELIST_REFRESH";

	/** The device list that the section fetches when it opens: shown here if it came after the tabs were made. */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Adds tabs only while none exist, so a repeated broadcast does not add a second set;
			// after adding them, page 0 is shown.
			if (mAllTabs.isEmpty()) {
				addDeviceTabs();
				selectPage(0);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The receiver is registered and the tabs added before super.onCreate runs, so the base
		// class sees the tab list from the start.
		Utils.registerIntentToReceiver(mReceiver, requireActivity(), new IntentFilter(RECEIVER_DEVICELIST_REFRESH));
		addDeviceTabs();

		super.onCreate(savedInstanceState);
	}

	/**
	 * Tabs go in the order air, dehumidifier, fan; when all three lists are empty, no tab is
	 * added.
	 */
	private void addDeviceTabs() {
		if (ConfigData.instance().getIntelligentAirList().size() != 0) {
			addTabInfo(new DeviceAir(R.string.device_tab_air));
		}
		if (ConfigData.instance().getIntelligentDehumList().size() != 0) {
			addTabInfo(new DeviceDehumidifier(R.string.device_tab_dehum));	
		}
		if (ConfigData.instance().getIntelligentFanList().size() != 0) {
			addTabInfo(new DeviceFan(R.string.device_tab_fan));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		requireActivity().unregisterReceiver(mReceiver);
	}
}
