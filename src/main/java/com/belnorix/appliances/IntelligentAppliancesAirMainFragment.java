package com.belnorix.appliances;

import android.os.Bundle;
import android.util.Log;

import com.belnorix.common.layout.InnerHeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo2;
import com.belnorix.temp.ConfigData;

/**
 * Holds one inner tab per entry in ConfigData's air list. Each tab is labelled "冷氣" plus a numeral
 * from stringArray, or a plain number once the list runs past its end.
 */
public class IntelligentAppliancesAirMainFragment extends InnerHeaderTabTabBaseFragment {
	public class IntelligentAir1 extends TabInfo2 {
		public String dongle_id;
		public IntelligentAir1(String name, String dongle_id) {
			super(name);
			this.dongle_id = dongle_id;
		}
		@Override
		public TabBaseFragment createFargment() {
			// Each tab gets its own fragment, bound to that entry's dongle id.
			return new IntelligentAppliancesAirFragment(dongle_id);
		}
	}

	/**
	 * There are only three labels, so a fourth or later list entry is labelled with its plain
	 * number instead.
	 */
	public String[] stringArray = new String[]{"一","二","三"};

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		for (int loop = 0; loop < ConfigData.instance().getIntelligentAirList().size(); loop++) {
			addTabInfo(new IntelligentAir1("冷氣"+(loop < stringArray.length ? stringArray[loop] : String.valueOf(loop + 1)), ((ConfigData.IntelligentListData) ConfigData.instance().getIntelligentAirList().get(loop)).dongle_id));
			Log.d("dongleid", ((ConfigData.IntelligentListData) ConfigData.instance().getIntelligentAirList().get(loop)).dongle_id);
		}

	}
}
