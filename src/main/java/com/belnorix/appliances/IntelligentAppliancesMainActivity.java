package com.belnorix.appliances;

import android.os.Bundle;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;

public class IntelligentAppliancesMainActivity extends TabBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Both tabs are added before super.onCreate is called. Their order here is the order they
		// are registered.
		addTabInfo(new DeviceControl(R.drawable.drawable_3_1_btn02, "電器控制"));
		addTabInfo(new DeviceChart(R.drawable.drawable_5_1_btn05, "電量圖表"));

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each TabInfo subclass supplies its tab's fragment through createFragment.
	 */
	public static class DeviceControl extends TabInfo {

		public DeviceControl(int resId, String str) {
			super(resId, str);
		}

		public TabBaseFragment createFragment() {
			return new IntelligentAppliancesControl();
		}

	}

	public static class DeviceChart extends TabInfo {

		public DeviceChart(int resId, String str) {
			super(resId, str);
		}

		public TabBaseFragment createFragment() {
			return new IntelligentAppliancesDehumidifierMainFragment();
		}
	}
}
