/*
 * Hosts two tabs: an equipment tab that creates SecuritySetupSecurityEquipFragment and a detector
 * tab that creates SecuritySetupSecurityDectorFragment. If ConfigData is missing, it initialises
 * it, waits one second and restarts MainActivity, then still adds both tabs. Back always goes to
 * SecuritySetupMainFragment.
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
import com.belnorix.temp.ConfigData;

public class SecuritySetupSubFragment extends HeaderTabTabBaseFragment {
	private static final String TAG = "SecuritySetupSubFragment";
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    if(ConfigData.instance() == null){
	    	Log.d(TAG, "start ConfigData null");
	    	ConfigData.init(getActivity());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
			
			getActivity().finish();
			getActivity().startActivity(
					new Intent(getActivity(), MainActivity.class));
	    	
	    }
		// The tabs are added after the restart request too, because execution continues past the
		// block above.
		setVisibilityWhenTabHide(View.GONE);
		addTabInfo(new SecurityEquip(R.drawable.drawable_2_1_tab_equip_btn01, R.string.security_tab_security_equip));
		addTabInfo(new SecurityDetector(R.drawable.drawable_2_1_tab_equip_btn02, R.string.security_tab_security_detector));
	}
	

	@Override
	public boolean onBackPress() {
		setCurrentRootPage(new SecuritySetupMainFragment());
		// Back opens the main security setup page and returns true to report the press as handled.
		return true;
	}
	 
	/**
	 * Each tab descriptor stores its text resource through the super constructor, and its
	 * background in bgRid. A new content fragment is built each time createFragment is called.
	 */
	public class SecurityEquip extends TabInfo {
		public SecurityEquip(int normalRid, int textResId) {
			super(textResId);
			this.bgRid = normalRid;
		}

		@Override
		public TabBaseFragment createFragment() {
			return new SecuritySetupSecurityEquipFragment();
		}
	}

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
