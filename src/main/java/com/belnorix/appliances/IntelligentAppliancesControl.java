package com.belnorix.appliances;

import android.os.Bundle;

import com.belnorix.R;
import com.belnorix.common.layout.HeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.temp.ConfigData;

/**
 * Top-level tabs for appliance types. A type gets a tab only when its ConfigData list is
 * non-empty.
 */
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// ConfigData.instance() must already be non-null here, because this method does not check
		// it. The tabs are registered before super.onCreate runs.
		if (ConfigData.instance().getIntelligentAirList().size() != 0) {
			addTabInfo(new DeviceAir(R.string.device_tab_air));
		}
		if (ConfigData.instance().getIntelligentDehumList().size() != 0) {
			addTabInfo(new DeviceDehumidifier(R.string.device_tab_dehum));	
		}
		if (ConfigData.instance().getIntelligentFanList().size() != 0) {
			addTabInfo(new DeviceFan(R.string.device_tab_fan));
		}

		super.onCreate(savedInstanceState);
	}
}
