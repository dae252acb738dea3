/*
 * Builds the video phone tabs once the activity is ready: the record tab always, the dial pad tab
 * only when ConfigData enables the intercom. Each TabInfo subclass creates its tab's fragment when
 * createFragment is called, and the phone book favourites are requested before any tab is added.
 */
package com.belnorix.access;

import android.os.Bundle;

import com.belnorix.R;
import com.belnorix.common.layout.HeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.common.util.FacePhoneBookMgr;
import com.belnorix.temp.ConfigData;
import com.ixdavo.v700.VideoTalkIxdavoFragment;

/**
 * The video phone tab: the call record, and with the intercom (useIxdavoTalk) its dial pad; it
 * fetches the phone book's favourites.
 */
public class VideoTalkMainFragment extends HeaderTabTabBaseFragment {

	/**
	 * An inner, non-static class, so each instance holds a reference to this fragment.
	 */
	public class TabInfoRecord extends TabInfo {

		public TabInfoRecord(int title) {
			super(title);
		}

		@Override
		public TabBaseFragment createFragment() {
			return new VideoTalkRecordFragment();
		}
	}

	/**
	 * Same pattern as TabInfoRecord, creating the dial pad fragment instead.
	 */
	public class TabInfoKeyboard extends TabInfo {

		public TabInfoKeyboard(int title) {
			super(title);
		}

		@Override
		public TabBaseFragment createFragment() {
			return new VideoTalkIxdavoFragment();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// the favourites that the record's detail page marks and changes
		FacePhoneBookMgr.instance(getActivity()).getPhonebookFavorite(null);
		addTabInfo(new TabInfoRecord(R.string.access_tab_video_talk_record));
		// The setting is read only here, so adding or dropping the dial pad tab after a change
		// needs this fragment to be created again.
		if (ConfigData.instance().useIxdavoTalk()) {
			addTabInfo(new TabInfoKeyboard(R.string.access_tab_video_talk_keyboard));
		}
	}
}
