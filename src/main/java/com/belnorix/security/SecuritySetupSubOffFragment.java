/*
 * Tab host used while security is off: its equipment tab creates
 * SecuritySetupSecurityOffEquipFragment and its detector tab creates
 * SecuritySetupSecurityDectorFragment. Labels follow the language setting, and only zhTW picks
 * tablet backgrounds. When the language code is none of zhTW, zhCN or enUS, no tabs are added. If
 * ConfigData is missing, it initialises it, sleeps 1.5 s on the main thread and restarts
 * MainActivity before adding the tabs.
 */
package com.belnorix.security;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.HeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;

public class SecuritySetupSubOffFragment extends HeaderTabTabBaseFragment {
	private static final String TAG = "SecuritySetupSubOffFragment";
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		// Here the hidden-tab visibility is set before the ConfigData check rather than after it.
		setVisibilityWhenTabHide(View.GONE);
		if(ConfigData.instance() == null){
	    	Log.d(TAG, "start ConfigData null off");
	    	ConfigData.init(getActivity());
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
			
			getActivity().finish();
			getActivity().startActivity(
					new Intent(getActivity(), MainActivity.class));
	    	
	    }
		// The language code picks the string resources. Only zhTW checks the tablet setting for
		// the panel backgrounds; zhCN and enUS always use the phone backgrounds.
		if(PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhTW")){
			addTabInfo(new SecurityEquip(
					PerfSettingHelper.instance(getActivity()).loadTablet()?R.drawable.drawable_2_1_tab_equip_btn01_panel:
						R.drawable.drawable_2_1_tab_equip_btn01, R.string.security_tab_security_equip));
			addTabInfo(new SecurityDetector(
					PerfSettingHelper.instance(getActivity()).loadTablet()?R.drawable.drawable_2_1_tab_equip_btn02_panel:
						R.drawable.drawable_2_1_tab_equip_btn02, R.string.security_tab_security_detector));
		}else if(PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhCN")){
			addTabInfo(new SecurityEquip(R.drawable.drawable_2_1_tab_equip_btn01, R.string.security_tab_security_equip_cn));
			addTabInfo(new SecurityDetector(R.drawable.drawable_2_1_tab_equip_btn02, R.string.security_tab_security_detector_cn));
		}else if(PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("enUS")){
			addTabInfo(new SecurityEquip(R.drawable.drawable_2_1_tab_equip_btn01, R.string.security_tab_security_equip_us));
			addTabInfo(new SecurityDetector(R.drawable.drawable_2_1_tab_equip_btn02, R.string.security_tab_security_detector_us));			
		}
	}
	

	@Override
	public boolean onBackPress() {
		// Back always returns to SecuritySetupMainFragment and reports the press as handled.
		setCurrentRootPage(new SecuritySetupMainFragment());
		return true;
	}
	 
	/**
	 * Equipment tab for the off state; bgRid holds the background passed in, and each call builds
	 * a new off-state equipment fragment.
	 */
	public class SecurityEquip extends TabInfo {
		public SecurityEquip(int normalRid, int textResId) {
			super(textResId);
			this.bgRid = normalRid;
		}

		@Override
		public TabBaseFragment createFragment() {
			return new SecuritySetupSecurityOffEquipFragment();
		}
	}

	/**
	 * Detector tab; it builds the same detector fragment class as the on-state tab host.
	 */
	public class SecurityDetector extends TabInfo {
		public SecurityDetector(int normalRid, int textResId) {
			super(textResId);
			this.bgRid = normalRid;
		}

		@Override
		public TabBaseFragment createFragment() {
			return new SecuritySetupSecurityDectorFragment();
		}
	}	
}
