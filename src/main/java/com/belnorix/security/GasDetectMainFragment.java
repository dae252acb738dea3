/*
 * Adds two tabs under the gas detector header, a detection-settings tab and a warning tab, each
 * captioned by a string resource. The base class holds the TabInfo entries and calls
 * createFragment to build GasDetectSetFragment or WarningSetFragment.
 */
package com.belnorix.security;

import android.os.Bundle;

import com.belnorix.R;
import com.belnorix.common.layout.HeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;

public class GasDetectMainFragment extends HeaderTabTabBaseFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The tabs are added after super.onActivityCreated, in this order.
		addTabInfo(new DetectSetting(R.string.security_tab_gas_detect_setting));
		addTabInfo(new WarningSet(R.string.security_tab_gas_detect_warning));
	}
	
	public class DetectSetting extends TabInfo {
		public DetectSetting(int resId) {
			super(resId);
		}

		@Override
		public TabBaseFragment createFragment() {
			return new GasDetectSetFragment();
		}
	}

	public class WarningSet extends TabInfo {
		public WarningSet(int resId) {
			super(resId);
		}

		@Override
		public TabBaseFragment createFragment() {
			return new WarningSetFragment();
		}
	}
}
