/*
 * Builds the security screen's tab bar from the menu configuration held in ConfigData. onCreate
 * picks the Security entry of the outside or inside menu and keeps the submenu items whose client
 * id string contains "3" (outside) or "2" (inside). It maps the four known ids to TabInfo
 * subclasses, with a tablet or phone icon and the item's description as caption. Each TabInfo's
 * createFragment records its key in infoKey and returns the fragment for that section.
 */
package com.belnorix.security;

import android.os.Bundle;
import android.util.Log;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;

public class SecurityMainActivity extends TabBaseActivity {
	private static final String TAG = "SecurityMainActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		boolean isTablet = PerfSettingHelper.instance(getApplication())
				.loadTablet();
		// Both branches share the same mapping; they differ only in which menu index is looked up
		// and which client id digit is required.
		if (ConfigData.isOutSide()) {
			int idx = ConfigData.instance().getOutsideMenu("Security");
			ArrayList<ConfigData.subMenuItem> cmdarray = ConfigData.instance()
					.getIdArray(idx);
			for (int i = 0; i < cmdarray.size(); i++) {
				// contains is a substring test, so an id string such as "23" passes in both
				// branches; ids not named in the switch are skipped, and menu order sets tab
				// order.
				if (cmdarray.get(i).getCliendID().contains("3")) {
					switch (cmdarray.get(i).getId()) {
					case "SecurityMode":
						addTabInfo(new SecuritySetup(isTablet ? R.drawable.drawable_2_1_btn01_panel:R.drawable.drawable_2_1_btn01, cmdarray.get(i).getDesc()));
						break;
					case "PasswordChange":
						addTabInfo(new ChangePwd(isTablet ? R.drawable.drawable_2_1_btn02_panel:R.drawable.drawable_2_1_btn02, cmdarray.get(i).getDesc()));
						break;
					case "AlertTime":
						addTabInfo(new WarningTime(isTablet ? R.drawable.drawable_2_1_btn03_panel:R.drawable.drawable_2_1_btn03, cmdarray.get(i).getDesc()));
						break;
					case "GasFlowDetector":
						addTabInfo(new GasDetect(isTablet ? R.drawable.drawable_2_1_btn04_panel:R.drawable.drawable_2_1_btn04, cmdarray.get(i).getDesc()));
						break;
					}
				}
			}
		} else {
			int idx = ConfigData.instance().getInsideMenu("Security");
			ArrayList<ConfigData.subMenuItem> cmdarray = ConfigData.instance()
					.getIdArray(idx);
			for (int i = 0; i < cmdarray.size(); i++) {
				if (cmdarray.get(i).getCliendID().contains("2")) {
					switch (cmdarray.get(i).getId()) {
					case "SecurityMode":
						addTabInfo(new SecuritySetup(isTablet ? R.drawable.drawable_2_1_btn01_panel:R.drawable.drawable_2_1_btn01, cmdarray.get(i).getDesc()));
						break;
					case "PasswordChange":
						addTabInfo(new ChangePwd(isTablet ? R.drawable.drawable_2_1_btn02_panel:R.drawable.drawable_2_1_btn02, cmdarray.get(i).getDesc()));
						break;
					case "AlertTime":
						addTabInfo(new WarningTime(isTablet ? R.drawable.drawable_2_1_btn03_panel:R.drawable.drawable_2_1_btn03, cmdarray.get(i).getDesc()));
						break;
					case "GasFlowDetector":
						addTabInfo(new GasDetect(isTablet ? R.drawable.drawable_2_1_btn04_panel:R.drawable.drawable_2_1_btn04, cmdarray.get(i).getDesc()));
						break;
					}
				}
			}
		}

		// super.onCreate runs only after every addTabInfo call, so the tab list is complete before
		// the base class's onCreate runs.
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

	public class SecuritySetup extends TabInfo {
		public SecuritySetup(int iconResId, String caption) {
			super(iconResId, caption);
		}

		@Override
		public TabBaseFragment createFragment() {
			// infoKey is set when the fragment is created, not when the tab is constructed, so it
			// names the section built most recently.
			infoKey = "SecuritySetup";// Save which item was clicked into infoKey
			return new SecuritySetupMainFragment();
		}
	}

	public class ChangePwd extends TabInfo {
		public ChangePwd(int iconResId, String title) {
			super(iconResId, title);
		}

		@Override
		public TabBaseFragment createFragment() {
			infoKey = "ChangePwd";
			return new ExchangePasswordFragment();
		}
	}

	public class WarningTime extends TabInfo {
		public WarningTime(int iconResId, String title) {
			super(iconResId, title);
		}

		@Override
		public TabBaseFragment createFragment() {
			infoKey = "WarningTime";
			return new WarningTimeFragment();
		}
	}

	public class GasDetect extends TabInfo {
		public GasDetect(int iconResId, String title) {
			super(iconResId, title);
		}

		@Override
		public TabBaseFragment createFragment() {
			infoKey = "GasDetect";
			return new GasDetectMainFragment();
		}
	}
}
