/*
 * Hosts up to four header tabs, each described by a TabInfo, and shows the selected tab's fragment
 * in a child container. Subclasses register tabs with addTabInfo. onStart then picks the first tab
 * from intent extras or from a value saved under this fragment's hash code, and selectPage builds
 * that tab's fragment, swaps it in and redraws the tab row. The saved tablet setting chooses both
 * the layout in onCreateView and whether refreshTabletTabs or refreshPhoneTabs draws the row.
 * onPause saves the current tab and onDestroy deletes the saved values.
 */
package com.belnorix.common.layout;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belnorix.R;
import com.belnorix.common.util.ExceptionRestart;
import com.belnorix.common.util.PerfSettingHelper;

import java.util.ArrayList;
import java.util.List;

public class HeaderTabTabBaseFragment extends TabBaseFragment implements View.OnClickListener
{
	private final String TAG = "HeaderTabTabBaseFragment";
	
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
	}
	
	/**
	 * A position in this array is the tab index used by selectPage and mCurSelected; the array's
	 * length caps mAllTabs.
	 */
	private final int[] mTabButtonRIds = {R.id.button_tab_1, R.id.button_tab_2, R.id.button_tab_3, R.id.button_tab_4};
	private final int[] mTabTextViewRIds = {R.id.textView_tab_1, R.id.textView_tab_2, R.id.textView_tab_3, R.id.textView_tab_4};

	protected ArrayList<TabInfo> mAllTabs = new ArrayList<TabInfo>();
	protected int mCurSelected = 0;
	/**
	 * Visibility for tab slots without a TabInfo; INVISIBLE keeps their space, while GONE set
	 * through setVisibilityWhenTabHide collapses them.
	 */
	protected int mVisibilityWhenHide = View.INVISIBLE;
	protected String title = "";
	protected boolean isNeedBackground = true;
	protected boolean isOrangeColor = false;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	

	public boolean isNeedBackground() {
		return isNeedBackground;
	}

	public void setNeedBackground(boolean isNeedBackground) {
		this.isNeedBackground = isNeedBackground;
	}

	public boolean isOrangeColor() {
		return isOrangeColor;
	}

	public void setOrangeColor(boolean isOrangeColor) {
		this.isOrangeColor = isOrangeColor;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The tablet layout must contain the tab text views and the star image that
		// refreshTabletTabs looks up; the phone layout needs only the buttons.
		if(PerfSettingHelper.instance(getActivity()).loadTablet()) {
			return inflater.inflate(R.layout.fragment_header_tab_panel, container, false);
		}else{
			return inflater.inflate(R.layout.fragment_header_tab, container, false);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		int idx = 0;
		int page = 0;
		// Without either extra, the tab comes from storage keyed by this instance's hash code, so
		// the same fragment object returning after onPause gets back its last tab.
		if (getActivity().getIntent() == null
				|| (!getActivity().getIntent().hasExtra("TabBaseActivity.MSG_ENTER_HEADER_TAB_INDEX")
				&& !getActivity().getIntent().hasExtra("TabBaseActivity.MSG_ENTER_HEADER_TAB_PAGE"))) {
			idx = PerfSettingHelper.instance(getActivity()).loadEnterHeaderTabIndex(this.hashCode());
			page = PerfSettingHelper.instance(getActivity()).loadEnterHeaderTabPage(this.hashCode());
		} else {
			idx = getActivity().getIntent().getIntExtra("TabBaseActivity.MSG_ENTER_HEADER_TAB_INDEX", 0);
			page = getActivity().getIntent().getExtras().getInt("TabBaseActivity.MSG_ENTER_HEADER_TAB_PAGE", 0);
			// Removing the extras makes a later onStart, such as after a return from the
			// background, use the saved tab instead of the launch request.
			getActivity().getIntent().removeExtra("TabBaseActivity.MSG_ENTER_HEADER_TAB_INDEX");
			getActivity().getIntent().removeExtra("TabBaseActivity.MSG_ENTER_HEADER_TAB_PAGE");
			// the extras are consumed, so the stored values are reset to 0
			PerfSettingHelper.instance(getActivity()).saveEnterHeaderTabIndex(this.hashCode(), 0);
			PerfSettingHelper.instance(getActivity()).saveEnterHeaderTabPage(this.hashCode(), 0);
		}
				
		selectPage(idx);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		PerfSettingHelper.instance(getActivity()).saveEnterHeaderTabIndex(this.hashCode(), mCurSelected);
		PerfSettingHelper.instance(getActivity()).saveEnterHeaderTabPage(this.hashCode(), mCurSelected);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		PerfSettingHelper.instance(getActivity()).removeEnterHeaderTabIndex(this.hashCode());
		PerfSettingHelper.instance(getActivity()).removeEnterHeaderTabPage(this.hashCode());
	}
	
	public void refreshPhoneTabs() {

		for (int i = 0; i < mTabButtonRIds.length; ++i) {
			Button button = (Button)setOnClickListener(mTabButtonRIds[i]);
			if (mCurSelected == i) {
				button.setSelected(true);
			} else {
				button.setSelected(false);
			}
			if (i < mAllTabs.size()) {
				TabInfo tabInfo = mAllTabs.get(i);
				
				// An lno of -1 labels the tab with the resource id in text; any other lno uses the
				// string strtext.
				if(tabInfo.lno == -1) {
					button.setText(tabInfo.text);
				} else {
					button.setText(tabInfo.strtext);
				}
				button.setVisibility(View.VISIBLE);

				button.setBackgroundResource(tabInfo.bgRid);
				// When an icon is set, it is drawn to the left of the label, with 30 px padding on
				// each side.
				if(tabInfo.icon!=0){
					button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(tabInfo.icon), null, null, null);
					button.setPadding(30,0,30,0);
				}
			} else {
				// For example, with two tabs added, the third and fourth buttons get
				// mVisibilityWhenHide.
				button.setVisibility(mVisibilityWhenHide);
			}
		}
	}
	public void refreshTabletTabs() {
		try {
			for (int i = 0; i < mTabButtonRIds.length; ++i) {
				TextView textView_tab = (TextView) getView().findViewById(mTabTextViewRIds[i]);
				LinearLayout linearLayout = (LinearLayout) setOnClickListener(mTabButtonRIds[i]);

				if (mCurSelected == i) {
					linearLayout.setSelected(true);
				} else {
					linearLayout.setSelected(false);
				}

				if (isOrangeColor) {
					if (mCurSelected == i) {
						textView_tab.setTextColor(getResources().getColor(R.color.orange));
					} else {
						textView_tab.setTextColor(getResources().getColor(R.color.gray));
					}
				}


				if (i < mAllTabs.size()) {
					TabInfo tabInfo = mAllTabs.get(i);

					// A non-zero text resource takes precedence over strtext; if both are unset,
					// the label keeps its previous text.
					if (tabInfo.text != 0) {
						textView_tab.setText(tabInfo.text);
					} else if (tabInfo.strtext != null) {
						textView_tab.setText(tabInfo.strtext);
					}

					if (i == 0) {// only the first tab carries the star tag
						ImageView imageView_tag = (ImageView) getView().findViewById(R.id.imageview_tag);
						imageView_tag.setVisibility(tabInfo.isNeedShowStar ? View.VISIBLE : View.INVISIBLE);
					}
					linearLayout.setVisibility(View.VISIBLE);
					linearLayout.setBackgroundResource(tabInfo.bgRid);


					if (tabInfo.icon != 0) {
						// An icon replaces the background set just above rather than sitting
						// beside the label.
						linearLayout.setBackground(getResources().getDrawable(tabInfo.icon));
						linearLayout.setPadding(30, 0, 30, 0);
					}
				} else {
					linearLayout.setVisibility(mVisibilityWhenHide);
				}
			}
		}catch (Exception e){
			// Any failure while drawing the tablet row, such as getView() being null before the
			// view exists, is passed to ExceptionRestart.restart.
			ExceptionRestart.restart(getActivity());
		}
	}
	public void selectPage(int index) {
		// Set before the bounds check, so an index past the last tab still becomes the value
		// onPause saves, while the page stays as it was; a negative index throws from get.
		mCurSelected = index;
		
		if (index < mAllTabs.size()) {
			
			TabInfo tabInfo = mAllTabs.get(index);
			if (tabInfo != null) {
				
				TabBaseFragment f = null;
				if(tabInfo.lno == -1) {
					f = tabInfo.createFragment();
				} else {
					f = tabInfo.createFragment(tabInfo.lno);
				}
				
				if(f != null) {
					
					// Forwards msgID from this fragment's arguments to the new page; after it is
					// removed, later selections still pass a bundle, but its msgID is null.
					if(this.getArguments() != null) {
						String msgId = this.getArguments().getString("msgID");
						Bundle bundle = new Bundle();
						bundle.putString("msgID", msgId);
						f.setArguments(bundle);
						this.getArguments().remove("msgID");
						Log.d(TAG,"head send");
					}
				}
				
				if (f != null) {
					// The page and the tab highlight change only when the factory returned a
					// fragment.
					setCurrentPage(f);
					if(PerfSettingHelper.instance(getActivity()).loadTablet()){
						refreshTabletTabs();
					}else {
						refreshPhoneTabs();
					}
				}
			}
		}
	}
	protected void addTabInfo(TabInfo ti) {
		// Tabs beyond the fourth are dropped silently.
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
		// commit schedules the replacement, so the new page is not yet attached when this method
		// returns.
		getChildFragmentManager().beginTransaction().replace(R.id.container_tab_fragment, fragment).commit();
	}
	@Override
	public boolean onBackPress() {
		// Back handling goes to the first child fragment; false is returned when there is none or
		// it is not a TabBaseFragment.
		List<Fragment> fs = getChildFragmentManager().getFragments();
		
		if (fs == null) {
			return false;
		}
		if (fs.size() > 0) {
			Fragment f = fs.get(0);
			if (f == null) {
				return false;
			}
			if (f instanceof TabBaseFragment) {
				return ((TabBaseFragment)f).onBackPress();
			}
		}
		return false;
	}
	public TabBaseFragment createPageFragment(int page) {
		
		// Always uses the no-argument factory, even for tabs with an lno, and throws for an index
		// outside mAllTabs.
		TabInfo tabInfo = mAllTabs.get(page);
		return tabInfo.createFragment();
	}

}
