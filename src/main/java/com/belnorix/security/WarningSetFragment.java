/*
 * Builds one tab per entry in ConfigData's gas detector list, titled with that detector's desc.
 * Each tab creates a WarningSet1 for the same list index.
 */
package com.belnorix.security;

import android.os.Bundle;

import com.belnorix.common.layout.InnerHeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo2;
import com.belnorix.temp.ConfigData;

public class WarningSetFragment extends InnerHeaderTabTabBaseFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// ConfigData.instance() is read without a null check, so it must already be initialised
		// when this runs.
		for (int i = 0;i<ConfigData.instance().getGasDetectList().size();i++){			
			addTabInfo(new WarningGasSet1(ConfigData.instance().getGasDetectData(i).desc,i));
		}
	}

	// one tab per gas detector, showing its alert time settings
	public class WarningGasSet1 extends TabInfo2 {
		 /**
		  * Index passed on to WarningSet1 so that its tab edits this detector.
		  */
		 public int gasNum;
		public WarningGasSet1(String title, int i){
			 super(title);
			 gasNum =i;
		}
		@Override
		public TabBaseFragment createFargment() {
			return new WarningSet1(gasNum);
		}
	}
}
