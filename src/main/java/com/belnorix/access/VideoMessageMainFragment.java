/*
 * Sets up the video message header tabs; each TabInfo subclass makes its own fragment through
 * createFragment. When ConfigData.isOutSide is true, only the message log tab is added; otherwise
 * member management and record tabs follow it.
 */
package com.belnorix.access;

import android.os.Bundle;

import com.belnorix.R;
import com.belnorix.common.layout.HeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.temp.ConfigData;

public class VideoMessageMainFragment extends HeaderTabTabBaseFragment {

	public class TabInfoMsgLog extends TabInfo {

		public TabInfoMsgLog(int title) {
			super(title);
		}

		@Override
		public TabBaseFragment createFragment() {
			return new VideoMessageRecordListFragment();
		}
	}

	public class TabInfoMemberMgr extends TabInfo {

		public TabInfoMemberMgr(int title) {
			super(title);
		}

		@Override
		public TabBaseFragment createFragment() {
			return new VideoMessageMemberMgrFragment();
		}
	}

	public class TabInfoRecordLog extends TabInfo {

		public TabInfoRecordLog(int title) {
			super(title);
		}

		@Override
		public TabBaseFragment createFragment() {
			return new VideoMessageRecordMemberSelectorFragment();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both branches add the message log tab first.
		if (ConfigData.isOutSide()) {
			addTabInfo(new TabInfoMsgLog(R.string.access_tab_message_log));
		} else {
			addTabInfo(new TabInfoMsgLog(R.string.access_tab_message_log));
			addTabInfo(new TabInfoMemberMgr(R.string.access_tab_member_mgr));
			addTabInfo(new TabInfoRecordLog(R.string.access_tab_record_log));
		}
	}
}
