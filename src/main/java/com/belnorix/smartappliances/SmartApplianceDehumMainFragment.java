/*
 * Builds one inner tab per entry in ConfigData's smart dehumidifier list, titled by its desc, each
 * opening a SmartApplianceDehumFragment bound to that list position.
 */
package com.belnorix.smartappliances;

import android.os.Bundle;

import com.belnorix.common.layout.InnerHeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo2;
import com.belnorix.temp.ConfigData;

public class SmartApplianceDehumMainFragment extends InnerHeaderTabTabBaseFragment{



    /**
     * Carries the list position into the page fragment, so its publishes and refreshes target the
     * same device as the tab title.
     */
    public class DehumDevice extends TabInfo2
    {
        public int index;
        public DehumDevice(String title, int index)
        {
            super(title);
            this.index = index;
        }

        @Override
        public TabBaseFragment createFargment()
        {
            return new SmartApplianceDehumFragment(index);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Tabs are added in list order, so tab i shows device i; an empty list adds no tabs.
        for(int i = 0; i < ConfigData.instance().getSmartDehumList().size(); i++){
            addTabInfo(new DehumDevice(ConfigData.instance().getSmartDehumList().get(i).desc,i));
        }
    }
}
