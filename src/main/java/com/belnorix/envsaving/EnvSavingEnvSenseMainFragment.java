/*
 * Builds the environment-sensor header tabs before handing over to the base class, choosing the
 * tabs by whether ConfigData reports 5-in-1 sensors. Each tab is an EnvSenseMgr that carries a
 * device's tab group, its ext and a type string. createFragment(int) turns these into an
 * EnvSavingEnvSenseFragment, whose type selects which reading rows it shows. Only ext 51 and 52
 * produce tabs, at most once per list.
 */
package com.belnorix.envsaving;

import android.os.Bundle;
import android.util.Log;

import com.belnorix.common.layout.HeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.temp.ConfigData;
import com.belnorix.temp.ConfigData.DeviceState;

import java.util.List;

public class EnvSavingEnvSenseMainFragment extends HeaderTabTabBaseFragment {


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        String type;

        // With 5-in-1 sensors each ext can get two tabs: one from the cid 40101 list typed
        // "5in1_1" and one from the cid 40601 list typed "5in1_2". For example, if both lists hold
        // ext 51 and 52, four tabs are added, the first list's tabs before the second list's.
        if (ConfigData.instance().get5in1()) {
            List<DeviceState> list1 = ConfigData.instance().getAllDeviceFromCID(40101);
            boolean temp51 = true;
            boolean temp52 = true;
            type = "5in1_1";

            for (int i = 0; i < list1.size(); i++) {
                DeviceState d = list1.get(i);

                if (d.ext == 51 && temp51) {
                    temp51 = false;
                    Log.d("xyz", "elec: " + d.tab);
                    addTabInfo(new EnvSenseMgr(d.tab, 51, type));
                } else if (d.ext == 52 && temp52) {
                    temp52 = false;
                    Log.d("xyz", "elec: " + d.tab);
                    addTabInfo(new EnvSenseMgr(d.tab, 52, type));
                }
            }

            List<DeviceState> list2 = ConfigData.instance().getAllDeviceFromCID(40601);
            temp51 = true;
            temp52 = true;
            type = "5in1_2";

            for (int i = 0; i < list2.size(); i++) {
                DeviceState d = list2.get(i);

                if (d.ext == 51 && temp51) {
                    temp51 = false;
                    Log.d("xyz", "elec: " + d.tab);
                    addTabInfo(new EnvSenseMgr(d.tab, 51, type));
                } else if (d.ext == 52 && temp52) {
                    temp52 = false;
                    Log.d("xyz", "elec: " + d.tab);
                    addTabInfo(new EnvSenseMgr(d.tab, 52, type));
                }
            }

        } else {
            // Otherwise one tab per ext, typed "3in1", comes from the cid 40101 list alone.
            List<DeviceState> list = ConfigData.instance().getAllDeviceFromCID(40101);
            boolean temp51 = true;
            boolean temp52 = true;
            type = "3in1";

            for (int i = 0; i < list.size(); i++) {
                DeviceState d = list.get(i);

                if (d.ext == 51 && temp51) {
                    temp51 = false;
                    Log.d("xyz", "elec: " + d.tab);
                    addTabInfo(new EnvSenseMgr(d.tab, 51, type));
                } else if (d.ext == 52 && temp52) {
                    temp52 = false;
                    Log.d("xyz", "elec: " + d.tab);
                    addTabInfo(new EnvSenseMgr(d.tab, 52, type));
                }
            }
        }

        // The base class is called only after every addTabInfo call, the reverse of the order in
        // EnvSavingEnergyMgrMainFragment.
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Tab descriptor that remembers the sensor type; only the three-argument constructor sets it.
     * createFragment() builds a fragment with ext 0 and an empty type, while createFragment(int)
     * passes the given ext and the stored type.
     */
    public class EnvSenseMgr extends TabInfo {
        String type;

        public EnvSenseMgr(String group, int ext) {
            super(group, ext);
        }

        public EnvSenseMgr(int categoryId) {
            super(categoryId);
        }

        public EnvSenseMgr(String group, int ext, String type) {
            super(group, ext);
            this.type = type;
        }

        @Override
        public TabBaseFragment createFragment() {
            return new EnvSavingEnvSenseFragment();
        }

        @Override
        public TabBaseFragment createFragment(int ext) {
            return new EnvSavingEnvSenseFragment(ext, type);
        }
    }

}
