/*
 * Builds the tabs of the information service screen from the menu configuration held in
 * ConfigData. onCreate picks the outside or the inside menu and keeps only the entries whose
 * client id matches that side. It maps each kept entry id to one of the inner TabInfo types, with
 * an icon chosen for tablet or phone and the entry's description as the label. addTabInfo is
 * called in the order of the menu list. Each TabInfo type creates its tab's fragment on demand
 * through createFragment, and four of the six also record the tab kind in the static infoKey.
 */
package com.belnorix.infoservice;

import android.os.Bundle;
import android.util.Log;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.common.layout.WebFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.farglory.GasClockFragment;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;

public class InfoServiceMainActivity extends TabBaseActivity {
	private final static String TAG = "InfoServiceMainActivity";
	public class CommunityInfo extends TabInfo {
		public CommunityInfo(int icon, String label) {
			super(icon, label);
		}
		/**
		 * Each call overwrites infoKey, so infoKey names the kind of tab whose fragment was
		 * created last.
		 */
		public TabBaseFragment createFragment() {
			InfoServiceMainActivity.infoKey="CommunityInfo";
			return new InfoServiceCommunityInfoListFragment();
		}
	}
	
	public class LifeInfo extends TabInfo {
		public LifeInfo(int icon, String label) {
			super(icon, label);
		}
		public TabBaseFragment createFragment() {
			InfoServiceMainActivity.infoKey="LifeInfo";
			// The page address is looked up in ConfigData's URL settings under LifeInfoURL each
			// time this fragment is created.
			return WebFragment.create(ConfigData.instance().getUrlSetting("LifeInfoURL").value);
		}
	}
	
	public class JumpApp extends TabInfo {
		public JumpApp(int icon, String label) {
			super(icon, label);
		}
		/**
		 * Unlike CommunityInfo, LifeInfo, GasClock and CarCharge, this leaves infoKey unchanged,
		 * so infoKey keeps naming the previously built tab kind.
		 */
		public TabBaseFragment createFragment() {
			return new InfoServiceJumpFragment();
		}
	}
	
	public class GasClock extends TabInfo {
		public GasClock(int icon, String label) {
			super(icon, label);
		}
		public TabBaseFragment createFragment() {
			InfoServiceMainActivity.infoKey="GasClock";
			return new GasClockFragment(true);
		}
	}
	
	public class CarCharge extends TabInfo {
		public CarCharge(int icon, String label) {
			super(icon, label);
		}
		public TabBaseFragment createFragment() {
			InfoServiceMainActivity.infoKey="CarCharge";
			return new InfoServiceCarChargeFragment();
		}
	}
	
	public class WebSite extends TabInfo {
		public WebSite(int icon, String label) {
			super(icon, label);
		}
		
		public TabBaseFragment createFragment() {
			return new InfoServiceWebsiteFragment();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// the tabs come before super.onCreate, which builds the tablet's tab column from them
		try{
			// This flag chooses between the _panel drawables and the plain ones for every tab icon
			// added below.
			boolean isTablet = PerfSettingHelper.instance(getApplication()).loadTablet();
			
			
			
			//find the information service menu items and add tabs according to client id
			
			if(ConfigData.isOutSide()){
				int OutInfoServiceId = ConfigData.instance().getOutsideMenu("InformationService");
				ArrayList<ConfigData.subMenuItem> OutInfoServiceIdArray = ConfigData.instance().getIdArray(OutInfoServiceId);
				for(int z=0;z<OutInfoServiceIdArray.size();z++){
					// Entries for other clients are skipped and add no tab.
					if(OutInfoServiceIdArray.get(z).getCliendID().contains("3")){
						// Each real id and its Fake variant produce the same tab type, icon and
						// label source. Ids not listed here fall through the switch and add no
						// tab.
						switch(OutInfoServiceIdArray.get(z).getId()){
						case "CarCharge":
							addTabInfo(new CarCharge(isTablet ? R.drawable.drawable_5_1_btn03_panel : R.drawable.drawable_5_1_btn03, OutInfoServiceIdArray.get(z).getDesc()));
							break;
						case "FakeCarCharge":
							addTabInfo(new CarCharge(isTablet ? R.drawable.drawable_5_1_btn03_panel : R.drawable.drawable_5_1_btn03, OutInfoServiceIdArray.get(z).getDesc()));
							break;
						case "LifeInfo":
							addTabInfo(new LifeInfo(isTablet ? R.drawable.drawable_5_1_btn02_panel : R.drawable.drawable_5_1_btn02, OutInfoServiceIdArray.get(z).getDesc()));
							break;
						case "LifeInfoNSST":
							// LifeInfoNSST reuses the LifeInfo icon but opens the jump fragment
							// instead of a web page.
							addTabInfo(new JumpApp(isTablet ? R.drawable.drawable_5_1_btn02_panel : R.drawable.drawable_5_1_btn02, OutInfoServiceIdArray.get(z).getDesc()));
							break;
						case "FakeLifeInfo":
							addTabInfo(new LifeInfo(isTablet ? R.drawable.drawable_5_1_btn02_panel : R.drawable.drawable_5_1_btn02, OutInfoServiceIdArray.get(z).getDesc()));
							break;
						case "GasRecord":
							addTabInfo(new GasClock(isTablet ? R.drawable.drawable_7_1_btn03_panel : R.drawable.drawable_7_1_btn03, OutInfoServiceIdArray.get(z).getDesc()));
							break;
						case "FakeGasRecord":
							addTabInfo(new GasClock(isTablet ? R.drawable.drawable_7_1_btn03_panel : R.drawable.drawable_7_1_btn03, OutInfoServiceIdArray.get(z).getDesc()));
							break;
						case "CommunityInfo":
							addTabInfo(new CommunityInfo(isTablet ? R.drawable.drawable_5_1_btn01_panel : R.drawable.drawable_5_1_btn01, OutInfoServiceIdArray.get(z).getDesc()));
							break;
						case "FakeCommunityInfo":
							addTabInfo(new CommunityInfo(isTablet ? R.drawable.drawable_5_1_btn01_panel : R.drawable.drawable_5_1_btn01, OutInfoServiceIdArray.get(z).getDesc()));
							break;
						}
					}
				}
			}else{
				int InInfoServiceId = ConfigData.instance().getInsideMenu("InformationService");
				ArrayList<ConfigData.subMenuItem> InInfoServiceIdArray = ConfigData.instance().getIdArray(InInfoServiceId);
				for(int z=0;z<InInfoServiceIdArray.size();z++){
					if(InInfoServiceIdArray.get(z).getCliendID().contains("2")){
					
						switch(InInfoServiceIdArray.get(z).getId()){
						case "CarCharge":
							addTabInfo(new CarCharge(isTablet ? R.drawable.drawable_5_1_btn03_panel : R.drawable.drawable_5_1_btn03, InInfoServiceIdArray.get(z).getDesc()));
							break;
						case "FakeCarCharge":
							addTabInfo(new CarCharge(isTablet ? R.drawable.drawable_5_1_btn03_panel : R.drawable.drawable_5_1_btn03, InInfoServiceIdArray.get(z).getDesc()));
							break;
						case "LifeInfo":
							addTabInfo(new LifeInfo(isTablet ? R.drawable.drawable_5_1_btn02_panel : R.drawable.drawable_5_1_btn02, InInfoServiceIdArray.get(z).getDesc()));
							break;
						case "FakeLifeInfo":
							addTabInfo(new LifeInfo(isTablet ? R.drawable.drawable_5_1_btn02_panel : R.drawable.drawable_5_1_btn02, InInfoServiceIdArray.get(z).getDesc()));
							break;
						case "GasRecord":
							addTabInfo(new GasClock(isTablet ? R.drawable.drawable_7_1_btn03_panel : R.drawable.drawable_7_1_btn03, InInfoServiceIdArray.get(z).getDesc()));
							break;
						case "FakeGasRecord":
							addTabInfo(new GasClock(isTablet ? R.drawable.drawable_7_1_btn03_panel : R.drawable.drawable_7_1_btn03, InInfoServiceIdArray.get(z).getDesc()));
							break;
						case "CommunityInfo":
							addTabInfo(new CommunityInfo(isTablet ? R.drawable.drawable_5_1_btn01_panel : R.drawable.drawable_5_1_btn01, InInfoServiceIdArray.get(z).getDesc()));
							break;
						case "FakeCommunityInfo":
							addTabInfo(new CommunityInfo(isTablet ? R.drawable.drawable_5_1_btn01_panel : R.drawable.drawable_5_1_btn01, InInfoServiceIdArray.get(z).getDesc()));
							break;
						case "LifeInfoNSST":
							addTabInfo(new JumpApp(isTablet ? R.drawable.drawable_5_1_btn02_panel : R.drawable.drawable_5_1_btn02, InInfoServiceIdArray.get(z).getDesc()));
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * onPause, onStop and onDestroy only delegate to the base class and add no behaviour of their
	 * own.
	 */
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

}
