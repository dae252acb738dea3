/*
 * Builds the energy section's tab bar from the menu configuration before the tab base activity
 * finishes creating itself. onCreate reads either the outside or the inside Energy menu from
 * ConfigData and keeps the sub-items whose client id contains a given digit. It maps each kept
 * item id to a case number and adds one TabInfo per recognised item, with a phone or tablet icon
 * and the item's description as the title. Each inner TabInfo subclass builds its fragment only
 * when createFragment is called, and the two energy-management items also set the shared
 * water-today flag in ConfigData.
 */
package com.belnorix.envsaving;

import android.os.Bundle;
import android.util.Log;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.farglory.GasClockFragment;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;

public class EnvSavingMainActivity extends TabBaseActivity {
    private static final String TAG = "EnvSavingMainActivity";
	
    /**
     * Tab used by both the EnergyManagement and EnergyManagementTWNWater items; the two differ
     * only in the water-today flag that onCreate sets when it adds them.
     */
    public class EnergyManager extends TabInfo {

		public EnergyManager(int iconDrawableId, String title) {
			super(iconDrawableId, title);
		}

		@Override
		public TabBaseFragment createFragment() {
			// Stores the tab's key in the inherited infoKey field each time a fragment is built;
			// GasClock does not set it.
			infoKey="EnergyManager";
			return new EnvSavingEnergyMgrMainFragment();
		}
    }
    
    public class EnvironmentDetect extends TabInfo {

		public EnvironmentDetect(int iconDrawableId, String title) {
			super(iconDrawableId, title);
		}

		@Override
		public TabBaseFragment createFragment() {
			infoKey="EnvironmentDetect";
			return new EnvSavingEnvSenseMainFragment();
		}
    }  
    
    public class EquipmentLinked extends TabInfo {

		public EquipmentLinked(int iconDrawableId, String title) {
			super(iconDrawableId, title);
		}
		@Override
		public TabBaseFragment createFragment() {
			infoKey="EquipmentLinked";
			return new EnvSavingInteractionMainFragment();
		}
    }    

    public class GasClock extends TabInfo {

		public GasClock(int iconDrawableId, String title) {
			super(iconDrawableId, title);
		}
		@Override
		public  TabBaseFragment createFragment() {
			
			// The gas-clock fragment takes a false argument, while the other tabs use no-argument
			// fragment constructors.
			return new GasClockFragment(false);
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
        	// Read once and reused for every icon choice below: true selects the _panel drawable
        	// variants.
        	boolean isLoadTablet=PerfSettingHelper.instance(getApplication()).loadTablet();
        	Log.d(TAG,"onCreate");
        	
        	// The outside and inside branches differ only in which ConfigData menu is read and
        	// which digit the client id must contain ("3" outside, "2" inside), so a change to one
        	// branch usually has to be copied to the other.
        	if (ConfigData.isOutSide()){
            	int noMenuId=ConfigData.instance().getOutsideMenu("Energy");
            	ArrayList<ConfigData.subMenuItem> sub_list=ConfigData.instance().getIdArray(noMenuId);
            	for (int k=0;k<sub_list.size();k++){
            		// contains is a substring test, so client ids such as "13" or "32" also
            		// qualify.
            		if (sub_list.get(k).getCliendID().contains("3")) {
            			String tmp_id;
            			tmp_id=sub_list.get(k).getId();

            			// Stays -1 for any id not listed, and -1 matches no case in the next
            			// switch, so unknown items add no tab.
            			int mID = -1;
            			switch(tmp_id) {
            				case "EnergyManagement":
            					mID = 0;break;
            				case "EnergyManagementTWNWater":
            					mID = 1;break;
            				case "EnvironmentSensor":
            					mID = 2;break;
            				case "AutomationSetting":
            					mID = 3;break;
            				case "ReadGasMeter":
            					mID = 4;break;
            				default:
            					break;
            			}
            			

            			switch(mID) {
            			case 0://"EnergyManagement":

            				// Sets the shared flag to true. If both energy-management items are in
            				// the list, the one met later in list order decides the final value.
            				addTabInfo(new EnergyManager(isLoadTablet?R.drawable.drawable_4_1_btn01_panel:R.drawable.drawable_4_1_btn01,sub_list.get(k).getDesc()));
	            			ConfigData.instance().setWaterShowToday(true);
	            			
	            			break;
            			case 1://"EnergyManagementTWNWater":
            				addTabInfo(new EnergyManager(isLoadTablet?R.drawable.drawable_4_1_btn01_panel:R.drawable.drawable_4_1_btn01,sub_list.get(k).getDesc()));
	            			ConfigData.instance().setWaterShowToday(false);
	            			break;
            			case 2://"EnvironmentSensor":
            				addTabInfo(new EnvironmentDetect(isLoadTablet?R.drawable.drawable_4_1_btn02_panel:R.drawable.drawable_4_1_btn02,sub_list.get(k).getDesc()));
	            			break;
            			case 3://"AutomationSetting":
            				addTabInfo(new EquipmentLinked(isLoadTablet?R.drawable.drawable_4_1_btn03_panel:R.drawable.drawable_4_1_btn03,sub_list.get(k).getDesc()));
	            			break;
            			
                			case 4://"ReadGasMeter":
            				
            				addTabInfo(new GasClock(isLoadTablet?R.drawable.drawable_7_1_btn03_panel:R.drawable.drawable_7_1_btn03,sub_list.get(k).getDesc()));
                          
                			break;
	            		
            			}   			
	            	}
            	}

            } else {
        	
            	// Same id-to-tab mapping as the outside branch, applied to the inside Energy menu.
            	int noMenuId=ConfigData.instance().getInsideMenu("Energy");
            	ArrayList<ConfigData.subMenuItem> sub_list=ConfigData.instance().getIdArray(noMenuId);

            	for (int k=0;k<sub_list.size();k++){
            		// Inside items need a "2" anywhere in the client id.
            		if (sub_list.get(k).getCliendID().contains("2")) {
            			String tmp_id;
            			tmp_id=sub_list.get(k).getId();

            			int mID = -1;
            			switch(tmp_id) {
            				case "EnergyManagement":
            					mID = 0;break;
            				case "EnergyManagementTWNWater":
            					mID = 1;break;
            				case "EnvironmentSensor":
            					mID = 2;break;
            				case "AutomationSetting":
            					mID = 3;break;
            				case "ReadGasMeter":
            					mID = 4;break;
            				default:
            					break;
            			}
            			

            			switch(mID) {
            			case 0://"EnergyManagement":

            				addTabInfo(new EnergyManager(isLoadTablet?R.drawable.drawable_4_1_btn01_panel:R.drawable.drawable_4_1_btn01,sub_list.get(k).getDesc()));
	            			ConfigData.instance().setWaterShowToday(true);
	            			
	            			break;
            			case 1://"EnergyManagementTWNWater":
            				addTabInfo(new EnergyManager(isLoadTablet?R.drawable.drawable_4_1_btn01_panel:R.drawable.drawable_4_1_btn01,sub_list.get(k).getDesc()));
	            			ConfigData.instance().setWaterShowToday(false);
	            			break;
            			case 2://"EnvironmentSensor":
            				addTabInfo(new EnvironmentDetect(isLoadTablet?R.drawable.drawable_4_1_btn02_panel:R.drawable.drawable_4_1_btn02,sub_list.get(k).getDesc()));
	            			break;
            			case 3://"AutomationSetting":
            				addTabInfo(new EquipmentLinked(isLoadTablet?R.drawable.drawable_4_1_btn03_panel:R.drawable.drawable_4_1_btn03,sub_list.get(k).getDesc()));
	            			break;
            			
                			case 4://"ReadGasMeter":
            				
            				addTabInfo(new GasClock(isLoadTablet?R.drawable.drawable_7_1_btn03_panel:R.drawable.drawable_7_1_btn03,sub_list.get(k).getDesc()));
                          
                			break;
	            		
            			}   			
	            	}
            	}

            }
            
        } catch (Exception e) {
        	// A failure while reading the menu is only logged; tabs added before it are kept, and
        	// super.onCreate still runs below.
        	Log.e(TAG,e.getMessage());
        }
        // after the tabs, which the tablet's column is built from
        super.onCreate(savedInstanceState);

    }
    
    /**
     * Forwards to TabBaseActivity with no extra work, as onStop and onDestroy also do.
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
