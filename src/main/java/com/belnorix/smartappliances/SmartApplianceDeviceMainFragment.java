/*
 * Top-level appliance screen that adds one header tab for each appliance type that has at least
 * one device in ConfigData: air, dehumidifier and washing, in that order. Each tab info's
 * createFragment returns that type's main fragment, which lists the devices of that type. All tabs
 * are registered through addTabInfo before the base class's onCreate runs.
 */
package com.belnorix.smartappliances;

import android.os.Bundle;
import android.util.Log;

import com.belnorix.R;
import com.belnorix.common.layout.HeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.temp.ConfigData;

public class SmartApplianceDeviceMainFragment extends HeaderTabTabBaseFragment {
    private static final String TAG = "SmartApplianceDeviceMainFragment";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, ConfigData.instance().getSmartAirList().size() + "");
        Log.d(TAG, ConfigData.instance().getSmartDehumList().size() + "");
        Log.d(TAG, ConfigData.instance().getSmartWashingList().size() + "");

        // A type with no devices gets no tab, so tab positions shift; with no air devices, the
        // dehumidifier tab comes first.
        if(ConfigData.instance().getSmartAirList().size() != 0)
            addTabInfo(new SmartAir(R.string.device_tab_air));
        if(ConfigData.instance().getSmartDehumList().size() != 0)
            addTabInfo(new SmartDehumidifier(R.string.device_tab_dehum));
        if(ConfigData.instance().getSmartWashingList().size() != 0)
            addTabInfo(new SmartWashing(R.string.device_tab_washing));
        super.onCreate(savedInstanceState);
    }

    /**
     * The tab title comes from a string resource id, and each call to createFragment returns a new
     * main fragment for that appliance type.
     */
    public class SmartAir extends TabInfo {

        public SmartAir(int titleResId)
        {
            super(titleResId);
        }

        @Override
        public TabBaseFragment createFragment() {
            return new SmartApplianceAirMainFragment();
        }
    }

    public class SmartDehumidifier extends TabInfo {

        public SmartDehumidifier(int titleResId)
        {
            super(titleResId);
        }

        @Override
        public TabBaseFragment createFragment() {
            return new SmartApplianceDehumMainFragment();
        }
    }

    public class SmartWashing extends TabInfo {

        public SmartWashing(int titleResId)
        {
            super(titleResId);
        }

        @Override
        public TabBaseFragment createFragment() {
            return new SmartApplianceWashingMainFragment();
        }
    }
}
