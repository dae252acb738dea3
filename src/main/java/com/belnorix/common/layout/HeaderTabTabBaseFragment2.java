/*
 * A six-tab variant of the header tab host, with a single layout and TabInfo2 entries registered
 * through addTabInfo2. onStart selects the tab given by an intent extra or the one saved under
 * this fragment's hash code. selectPage swaps that tab's fragment into the child container and
 * redraws the buttons, and onPause and onDestroy save and delete the saved index. Unlike the
 * four-tab host, it keeps no page value, has no tablet layout and forwards no message arguments.
 */
package com.belnorix.common.layout;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;

import java.util.ArrayList;
import java.util.List;

public class HeaderTabTabBaseFragment2 extends TabBaseFragment implements View.OnClickListener
{
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_tab_1) {
			selectPage(0);	
		}
		else if (id == R.id.button_tab_2) {
			selectPage(1);	
		}
		else if (id == R.id.button_tab_3) {
			selectPage(2);
		}
		else if (id == R.id.button_tab_4) {
			selectPage(3);	
		}
		else if (id == R.id.button_tab_5) {
			selectPage(4);
		}
		else if (id == R.id.button_tab_6) {
			selectPage(5);	
		}
	}
	
	/**
	 * A position in this array is the tab index; its length of six caps mAllTabs.
	 */
	private int [] mTabButtonRIds = {R.id.button_tab_1, R.id.button_tab_2, R.id.button_tab_3, 
		R.id.button_tab_4, R.id.button_tab_5, R.id.button_tab_6};
	
	protected ArrayList<TabInfo2> mAllTabs = new ArrayList<TabInfo2>();
	protected int mCurSelected = 0;
	protected int mVisibilityWhenHide = View.INVISIBLE;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_header_tab2, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		Log.d("xyz","head 2");
		super.onStart();
		
		// Any exception while choosing the first tab is swallowed, so the screen can open with no
		// page shown.
		try {
			int idx = 0;
	
			if (getActivity().getIntent() == null || !getActivity().getIntent().hasExtra("TabBaseActivity.MSG_ENTER_HEADER_TAB_INDEX")) {
				idx = PerfSettingHelper.instance(getActivity()).loadEnterHeaderTabIndex(this.hashCode());
			} else {
				idx = getActivity().getIntent().getIntExtra("TabBaseActivity.MSG_ENTER_HEADER_TAB_INDEX", 0);
				// Consuming the extra makes a later onStart use the index saved in onPause rather
				// than the launch request.
				getActivity().getIntent().removeExtra("TabBaseActivity.MSG_ENTER_HEADER_TAB_INDEX");
				// the extra is consumed, so the stored value is reset to 0
				PerfSettingHelper.instance(getActivity()).saveEnterHeaderTabIndex(this.hashCode(), 0);
			}
				
			selectPage(idx);
		} catch(Exception e) {
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		PerfSettingHelper.instance(getActivity()).saveEnterHeaderTabIndex(this.hashCode(), mCurSelected);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		PerfSettingHelper.instance(getActivity()).removeEnterHeaderTabIndex(this.hashCode());
	}
	
	public void refreshTabs() {

		for (int i = 0; i < mTabButtonRIds.length; ++i) {
			Button button = (Button)setOnClickListener(mTabButtonRIds[i]);
			if (mCurSelected == i) {
				button.setSelected(true);
			} else {
				button.setSelected(false);
			}
			if (i < mAllTabs.size()) {
				TabInfo2 tabInfo = mAllTabs.get(i);
				
				// An lno of -1 labels the button with the text resource id; otherwise strtext is
				// used.
				if(tabInfo.lno == -1) {
					button.setText(tabInfo.text);
				} else {
					button.setText(tabInfo.strtext);
				}
				button.setVisibility(View.VISIBLE);

				button.setBackgroundResource(tabInfo.bgRid);
				if(tabInfo.icon!=0){
					button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(tabInfo.icon), null, null, null);
					button.setPadding(30,0,30,0);
				}
			} else {
				// Slots past the last registered tab take mVisibilityWhenHide, which is INVISIBLE
				// unless setVisibilityWhenTabHide changes it.
				button.setVisibility(mVisibilityWhenHide);
			}
		}
	}
	
	public void selectPage(int index) {
		// Recorded even when the index is out of range, in which case the displayed page does not
		// change.
		mCurSelected = index;
		
		if (index < mAllTabs.size()) {
			
			TabInfo2 tabInfo = mAllTabs.get(index);
			if (tabInfo != null) {
				
				TabBaseFragment f = null;
				if(tabInfo.lno == -1) {
					f = tabInfo.createFargment();
				} else {
					f = tabInfo.createFargment(tabInfo.lno);
				}
				
				if (f != null) {
					setCurrentPage(f);
					refreshTabs();
				}
			}
		}
	}
	
	protected void addTabInfo2(TabInfo2 ti) {
		// Registrations beyond the sixth are ignored.
		if (mAllTabs.size() < mTabButtonRIds.length) {
			mAllTabs.add(ti);
		}
	}
	protected void setVisibilityWhenTabHide(int visibility) {
		mVisibilityWhenHide = visibility;
	}
	@Override
	public void setCurrentPage(TabBaseFragment fragment) {
		if (fragment == null) {
			return;
		}
		getChildFragmentManager().beginTransaction().replace(R.id.container_tab_fragment, fragment).commit();
	}
	
	@Override
	public boolean onBackPress() {
		List<Fragment> fs = getChildFragmentManager().getFragments();
		
		if (fs == null || fs.isEmpty()) {
			return false;
		}
		
		// Back is passed only to the first child fragment, and only when it is a TabBaseFragment;
		// otherwise false is returned.
		Fragment f = fs.get(0);
		if (f == null) {
			return false;
		}
		if (f instanceof TabBaseFragment) {
			return ((TabBaseFragment)f).onBackPress();
		}
		return false;
	}
	public TabBaseFragment createPageFragment(int page) {
		
		TabInfo2 tabInfo = mAllTabs.get(page);
		// Uses the no-argument factory regardless of lno, and throws for a page outside mAllTabs.
		return tabInfo.createFargment();
	}

}
