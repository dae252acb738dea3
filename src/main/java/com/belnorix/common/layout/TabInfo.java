/*
 * Describes one tab for TabBaseActivity: display data set through whichever constructor a subclass
 * uses, plus hooks that build the tab's fragment and react to its selection. TabBaseActivity reads
 * icon and textString and calls onClickItem and createFragment() when the tab is selected.
 */
package com.belnorix.common.layout;

import com.belnorix.R;
import com.belnorix.temp.ConfigData;

public abstract class TabInfo {

	public String type;

	public String strtext;

	public int text;

	public String text2;

	public int icon;

	public String textString;

	public boolean isNeedShowStar = false; // 是否需要显示星星

	public int lno = -1;

	public int bgRid;

	{
		if (ConfigData.instance().getTablet()) {
			bgRid = R.drawable.drawable_control_btn_selorange_panel;
		} else {
			bgRid = R.drawable.drawable_control_btn_selorange;
		}
	}

	/**
	 * Each constructor fills a different subset of fields and leaves the rest at their defaults
	 * (null, 0, lno -1), so which fields carry data depends on the one used.
	 */
	public TabInfo(String strtext, int lno) {
		this.strtext = strtext;
		this.lno = lno;
	}

	public TabInfo(String strtext, int lno, String type) {
		this.strtext = strtext;
		this.lno = lno;
		this.type = type;
	}

	public TabInfo(int text) {
		this.text = text;
	}

	public TabInfo(String text2) {
		this.text2 = text2;
	}

	public TabInfo(int icon, int text) {
		this.icon = icon;
		this.text = text;
	}

	public TabInfo(int icon, String textString) {
		this.icon = icon;
		this.textString = textString;
	}

	/**
	 * Returning null means selecting the tab updates title and highlight but keeps the current
	 * content fragment.
	 */
	public TabBaseFragment createFragment() {
		return null;
	}

	public TabBaseFragment createFragment(int id) {
		return null;
	}

	public TabBaseFragment createFragment(int id, String num) {
		return null;
	}

	public void onClickItem() {
	}

}
