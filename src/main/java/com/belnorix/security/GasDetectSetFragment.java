/*
 * Builds one inner tab per entry in ConfigData's gas detect list, captioned with that detector's
 * desc. Each DetectSet1 keeps its list index and hands it to a new GasDetect1, which reads and
 * publishes only that detector's data. An empty list gives no tabs.
 */
package com.belnorix.security;

import android.os.Bundle;

import com.belnorix.common.layout.InnerHeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo2;
import com.belnorix.temp.ConfigData;

public class GasDetectSetFragment extends InnerHeaderTabTabBaseFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		for (int i=0;i<ConfigData.instance().getGasDetectList().size();i++){
			addTabInfo(new DetectSet1(ConfigData.instance().getGasDetectData(i).desc,i));
		}
	}
	
	public class DetectSet1 extends TabInfo2 {
		public int gasNum;
		public DetectSet1(String id,int gasNum) {
			super(id);
			this.gasNum=gasNum;
		}

		@Override
		public TabBaseFragment createFargment() {
			return new GasDetect1 (gasNum);
		}
	}
}
