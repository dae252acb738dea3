/*
 * Builds one inner tab per entry in ConfigData's smart washing list, titled with that entry's
 * desc. Each tab creates a SmartApplianceWashingFragment for the same list position. Tabs are
 * added in onActivityCreated, after the base class has run.
 */
package com.belnorix.smartappliances;

import android.os.Bundle;

import com.belnorix.common.layout.InnerHeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo2;
import com.belnorix.temp.ConfigData;

public class SmartApplianceWashingMainFragment extends InnerHeaderTabTabBaseFragment {

    public SmartApplianceWashingMainFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        for (int i = 0; i < ConfigData.instance().getSmartWashingList().size(); i++) {
            addTabInfo(new WashingDevice(ConfigData.instance().getSmartWashingList().get(i).desc, i));
        }
    }

    /**
     * Keeps the list position so that every fragment this tab creates (a new one on each call)
     * shows the same washer.
     */
    public class WashingDevice extends TabInfo2 {
        public int index;
        public WashingDevice(String title, int index) {
            super(title);
            this.index = index;
        }

        @Override
        public TabBaseFragment createFargment() {
            return new SmartApplianceWashingFragment(index);
        }
    };
}
