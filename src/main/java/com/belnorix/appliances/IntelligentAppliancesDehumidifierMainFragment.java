/*
 * Gives each entry of ConfigData's dehumidifier list an inner tab whose fragment is built for that
 * entry's dongle_id.
 */
package com.belnorix.appliances;

import android.os.Bundle;

import com.belnorix.common.layout.InnerHeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo2;
import com.belnorix.temp.ConfigData;

public class IntelligentAppliancesDehumidifierMainFragment extends InnerHeaderTabTabBaseFragment {
    /**
     * Tab entry holding one dongle id; createFargment passes it to a new
     * IntelligentAppliancesDehumidifierFragment on each call.
     */
    public class IntelligentDehum1 extends TabInfo2 {
        public String dongle_id;

        public IntelligentDehum1(String name, String dongle_id) {
            super(name);
            this.dongle_id = dongle_id;
        }

        @Override
        public TabBaseFragment createFargment() {
            return new IntelligentAppliancesDehumidifierFragment(dongle_id);
        }
    }

    /**
     * There are only three labels, so entries past the third are labelled with a digit numeral
     * instead.
     */
    public String[] stringArray = new String[]{"一", "二", "三"};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Labels use "除濕機" plus the stringArray entry at that position, then the plain number:
        // entry 0 gives "除濕機一" and entry 4 gives "除濕機5".
        for (int loop = 0; loop < ConfigData.instance().getIntelligentDehumList().size(); loop++) {
            addTabInfo(new IntelligentDehum1("除濕機" + (loop < stringArray.length ? stringArray[loop] : String.valueOf(loop + 1)), ((ConfigData.IntelligentListData) ConfigData.instance().getIntelligentDehumList().get(loop)).dongle_id));
        }

    }
}
