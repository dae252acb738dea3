/*
 * Builds one inner tab for each entry in ConfigData's smart air list. Each tab is labelled from
 * the air device map when its tagid has an entry there, and otherwise from the entry's own desc.
 * Each AirDevice tab keeps the list position and creates a SmartApplianceAirFragment for that
 * position.
 */
package com.belnorix.smartappliances;

import android.os.Bundle;
import android.util.Log;

import com.belnorix.common.layout.InnerHeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo2;
import com.belnorix.temp.ConfigData;

/**
 * @brief A fragment (smart appliance) to provide dynamic behavior for air
 */
public class SmartApplianceAirMainFragment extends InnerHeaderTabTabBaseFragment
{
    public SmartApplianceAirMainFragment()
    {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Tab order follows list order, so tab i controls the device at position i.
        for(int i = 0; i<ConfigData.instance().getSmartAirList().size(); i++)
        {
            String tagid = ConfigData.instance().getSmartAirList().get(i).tagid;
            try
            {
                Log.d("AirDesc", ConfigData.instance().getAirAllDeviceMap().get(tagid));
            }
            catch (Exception e)
            {
                Log.d("AirDescException", ConfigData.instance().getAirAllDeviceMap().get(tagid) + "null");
            }

            // A non-null map label wins over desc. The log calls above only print the lookup
            // result.
            if(ConfigData.instance().getAirAllDeviceMap().get(tagid) != null)
            {
                addTabInfo(new AirDevice(ConfigData.instance().getAirAllDeviceMap().get(tagid),i));
            }
            else
            {
                addTabInfo(new AirDevice(ConfigData.instance().getSmartAirList().get(i).desc, i));
            }
        }
    }

    /**
     * Keeps the list position so the fragment created for the tab reads the same device.
     */
    public class AirDevice extends TabInfo2
    {
        public int index;
        public AirDevice(String name, int index){
            super(name);
            this.index = index;
        }
        @Override
        public TabBaseFragment createFargment()
        {
            return new SmartApplianceAirFragment(index);
        }
    }
}
