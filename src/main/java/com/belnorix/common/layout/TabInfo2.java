/*
 * Lighter tab descriptor shaped like TabInfo but without type and textString, with a fixed
 * background drawable and createFargment hooks that return null unless a subclass overrides them.
 */
package com.belnorix.common.layout;

import com.belnorix.R;

public abstract class TabInfo2 {
	public String strtext;
	public int text;
	public String text2;
	public int icon;
	/**
	 * Stays -1 unless the label-and-number constructor sets it.
	 */
	public int lno = -1;
		
	public int bgRid = R.drawable.drawable_btn_circuit1;

	public TabInfo2(String strtext, int lno) {
		this.strtext = strtext;
		this.lno = lno;
	}

	public TabInfo2(int text) {
		this.text = text;
	}

	public TabInfo2(String text2) {
		this.text2 = text2;
	}

	public TabInfo2(int icon, int text) {
		this.icon = icon;
		this.text = text;	
	}

	public TabBaseFragment createFargment() {
		return null;
	}
	public TabBaseFragment createFargment(int  id) {
		return null;
	}

	public void onClickItem() {
	}


}
