/*
 * Adds one tab for each entry of ConfigData's intelligent fan list, in list order, and each tab
 * opens an IntelligentAppliancesFanFragment for that entry's dongle id.
 */
package com.belnorix.appliances;

import android.os.Bundle;

import com.belnorix.common.layout.InnerHeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo2;
import com.belnorix.temp.ConfigData;

public class IntelligentAppliancesFanMainFragment extends InnerHeaderTabTabBaseFragment {

	/**
	 * Tab labels are indexed by fan position. Fans past the end of this array are labelled with
	 * their number instead.
	 */
	public String[] stringArray = { "一", "二", "三" };

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With four fans, the tabs read 風扇一, 風扇二, 風扇三 and 風扇4.
		for (int i = 0; i < ConfigData.instance().getIntelligentFanList().size(); i++)
			addTabInfo(new IntelligentFan1("風扇" + (i < stringArray.length ? stringArray[i] : String.valueOf(i + 1)),
					((ConfigData.IntelligentListData) ConfigData.instance().getIntelligentFanList().get(i)).dongle_id));
	}

	public class IntelligentFan1 extends TabInfo2 {
		public String dongle_id;

		public IntelligentFan1(String str, String dongle_id) {
			super(str);

			this.dongle_id = dongle_id;
		}

		/**
		 * Each call builds a new fragment bound to the dongle id this tab holds.
		 */
		public TabBaseFragment createFargment() {
			return new IntelligentAppliancesFanFragment(dongle_id);
		}
	}

}
