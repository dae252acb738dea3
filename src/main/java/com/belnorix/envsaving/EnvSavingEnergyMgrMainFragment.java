/*
 * Builds the header tabs of an energy management screen from device lists held by ConfigData:
 * electric tabs come from devices with cid 40501 and water tabs from devices with cid 40401. Each
 * tab is a TabInfo subclass defined below, and its createFragment methods produce the electric or
 * water chart fragment, passing the device's ext through. If ConfigData has no instance yet, it is
 * initialised and the host activity is replaced by a new MainActivity. An exception while reading
 * the lists or adding tabs is logged and ends tab building.
 */
package com.belnorix.envsaving;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belnorix.MainActivity;
import com.belnorix.common.layout.HeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.temp.ConfigData;

import java.util.List;

public class EnvSavingEnergyMgrMainFragment extends HeaderTabTabBaseFragment {

    private static final String TAG = "EnvSavingEnergyMgrMainFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // When ConfigData has not been set up, it is initialised, the calling thread waits 1.5
        // seconds, and the host activity is finished and replaced by a fresh MainActivity.
        // Execution still goes on into the tab-building block below afterwards.
        if (ConfigData.instance() == null) {
            Log.d(TAG, "start ConfigData null");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            getActivity().finish();
            Intent intent = new Intent(getActivity(), MainActivity.class);
            getActivity().startActivity(intent);
        }

        try {
            // For electric devices only ext 51, 52 and 111 produce tabs, each at most once, from
            // its first entry; every other ext is ignored. For example, exts 51, 51, 111, 7 give
            // two tabs, for 51 and 111, built from the tab group of the first matching entries.
            List<ConfigData.DeviceState> list1 = ConfigData.instance().getAllDeviceFromCID(40501);
            Log.d(TAG, "size1:" + String.valueOf(list1.size()));
            boolean temp51 = true;
            boolean temp52 = true;
            boolean temp111 = true;
            for (int i = 0; i < list1.size(); i++) {
                ConfigData.DeviceState d = (ConfigData.DeviceState) list1.get(i);

                if (d.ext == 51 && temp51) {
                    temp51 = false;
                    addTabInfo(new ElectricMgr(d.tab, 51));
                } else if (d.ext == 52 && temp52) {
                    temp52 = false;
                    addTabInfo(new ElectricMgr(d.tab, 52));
                } else if (d.ext == 111 && temp111) {
                    temp111 = false;
                    addTabInfo(new ElectricMgr(d.tab, 111));
                }
            }

            List<ConfigData.DeviceState> list2 = ConfigData.instance().getAllDeviceFromCID(40401);
            // The flags are reset so the 51 and 52 checks start fresh for the water list; an ext
            // of 111 here falls under the any-other-ext branch.
            temp51 = true;
            temp52 = true;
            for (int i = 0; i < list2.size(); i++) {
                ConfigData.DeviceState d = (ConfigData.DeviceState) list2.get(i);

                // Only the first 51 and the first 52 add a tab; later repeats of them are skipped.
                // Every entry with any other ext adds its own tab.
                if (d.ext == 51 && temp51) {
                    temp51 = false;
                    addTabInfo(new WaterMgr(d.tab, 51));
                } else if (d.ext == 52 && temp52) {
                    temp52 = false;
                    addTabInfo(new WaterMgr(d.tab, 52));
                } else if (d.ext != 51 && d.ext != 52)
                    addTabInfo(new WaterMgr(d.tab, d.ext));
            }
        } catch (Exception e) {
            // An exception from either list stops the remaining tabs from being added, while tabs
            // already added stay.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Tab descriptor for electric charts; as an inner class, each instance holds a reference to
     * the enclosing fragment. createFragment() builds a chart without an ext, while
     * createFragment(int) passes the ext through.
     */
    public class ElectricMgr extends TabInfo {

        public ElectricMgr(String group, int ext) {
            super(group, ext);
        }

        public ElectricMgr(int categoryId) {
            super(categoryId);
        }

        @Override
        public TabBaseFragment createFragment() {
            return new EnvSavingElectricChartFragment();
        }

        @Override
        public TabBaseFragment createFragment(int ext) {
            return new EnvSavingElectricChartFragment(ext);
        }
    }

    /**
     * Water counterpart of ElectricMgr, producing water chart fragments in the same two ways.
     */
    public class WaterMgr extends TabInfo {

        public WaterMgr(String group, int ext) {
            super(group, ext);
        }

        public WaterMgr(int categoryId) {
            super(categoryId);
        }

        @Override
        public TabBaseFragment createFragment() {
            return new EnvSavingWaterChartFragment();
        }

        @Override
        public TabBaseFragment createFragment(int ext) {
            return new EnvSavingWaterChartFragment(ext);
        }

    }

}
