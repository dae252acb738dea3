/*
 * Builds the tab list for the smart-appliance screen from the menu configuration, then lets the
 * tab base activity set itself up. onCreate first calls MQTTSmartDeviceList.publish(), then reads
 * the outside or inside "SmartAppliance" menu from ConfigData and adds one tab for each sub-menu
 * entry whose client id passes the digit filter and whose id is "PanasonicTaiseia". Each such tab
 * later creates a SmartApplianceDeviceMainFragment.
 */
package com.belnorix.smartappliances;

import android.os.Bundle;
import android.util.Log;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.mqtt.MQTTSmartDeviceList;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;

public class SmartApplianceMainActivity extends TabBaseActivity {

    private static final String TAG = "SmartApplianceMainActivity";

    /**
     * Tab entry for one appliance menu item; the icon and title are fixed at construction.
     */
    public class SmartAppliances extends TabInfo {
        public SmartAppliances(int icon_res, String title) {
            super(icon_res, title);
        }
        @Override
        public TabBaseFragment createFragment() {
            // infoKey is assigned only when the fragment is created, not when the tab is built.
            infoKey = "SmartAppliances";
            return new SmartApplianceDeviceMainFragment();
        }
    };


    @Override
    protected void onCreate(Bundle arg0) {
        int    instruct_id;
        try {
            // Runs before the menu is read; if it throws, no tabs are added at all, but
            // super.onCreate still runs below.
            MQTTSmartDeviceList.publish();

            PerfSettingHelper settingHelper = PerfSettingHelper.instance(getApplication());
            // A tablet setting selects the panel variant of the same button icon.
            boolean isTablet = settingHelper.loadTablet();
            if (ConfigData.isOutSide()) {
                instruct_id = ConfigData.instance().getOutsideMenu("SmartAppliance");
                ArrayList<ConfigData.subMenuItem> subMenu_array = ConfigData.instance().getIdArray(instruct_id);
                for(int i = 0; i < subMenu_array.size(); i++)
                {
                    // Outside menus keep an entry only if its client id contains the substring
                    // "3": "23" passes, "2" is skipped.
                    if (!subMenu_array.get(i).getCliendID().contains("3")) {
                        continue;
                    }
                    String id = subMenu_array.get(i).getId();
                    // Only this one id produces a tab; any other id is read and ignored.
                    switch (id) {
                        case "PanasonicTaiseia":
                            addTabInfo(new SmartAppliances(isTablet ? R.drawable.drawable_8_1_btn01_panel : R.drawable.drawable_8_1_btn01, subMenu_array.get(i).getDesc()));
                            Log.d(TAG, "+1");
                            break;
                        default:
                            break;
                    }
                }
            }
            else {
                instruct_id = ConfigData.instance().getInsideMenu("SmartAppliance");
                ArrayList<ConfigData.subMenuItem> subMenu_array = ConfigData.instance().getIdArray(instruct_id);
                for(int i = 0; i < subMenu_array.size(); i++)
                {
                    // The inside menu uses the same filter with "2" instead of "3".
                    if (!subMenu_array.get(i).getCliendID().contains("2")) {
                        continue;
                    }
                    String id = subMenu_array.get(i).getId();
                    switch (id) {
                        case "PanasonicTaiseia":
                            addTabInfo(new SmartAppliances(isTablet ? R.drawable.drawable_8_1_btn01_panel : R.drawable.drawable_8_1_btn01, subMenu_array.get(i).getDesc()));
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends menu processing early; tabs added before the failure stay
            // registered.
            Log.e(TAG, e.getMessage());
        }

        // Runs only after the tabs have been registered, whether or not the menu read failed.
        super.onCreate(arg0);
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

}
