/*
 * Hosts up to nine tab buttons above a child container, and swaps a child TabBaseFragment into
 * that container when a tab is chosen. Subclasses register TabInfo2 entries through addTabInfo.
 * selectPage builds the page fragment from the chosen entry, puts it in the container through
 * setCurrentPage, and then calls refreshTabs to redraw every button's text, background, icon,
 * selection and visibility. The selected index lives in mCurSelected and is stored per instance,
 * keyed by hashCode, through PerfSettingHelper. It is saved on pause, read back on start unless
 * the launching intent supplies an index, and removed on destroy.
 */
package com.belnorix.common.layout;

import android.graphics.drawable.Drawable;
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

public class InnerHeaderTabTabBaseFragment extends TabBaseFragment
        implements View.OnClickListener {
	/**
	 * Button ids, phone backgrounds and tablet backgrounds line up by position: entry i in each
	 * array belongs to tab i. refreshTabs reads the background arrays with the button index, so
	 * they must stay at least as long as this one.
	 */
	private int[] mTabButtonRIds = {R.id.button_tab_1, R.id.button_tab_2, R.id.button_tab_3, R.id.button_tab_4,
			R.id.button_tab_5, R.id.button_tab_6, R.id.button_tab_7, R.id.button_tab_8, R.id.button_tab_9};
	private int[] mTabBg = {R.drawable.drawable_btn_circuit0, R.drawable.drawable_btn_circuit1, R.drawable.drawable_btn_circuit2,
			R.drawable.drawable_btn_circuit3, R.drawable.drawable_btn_circuit4,
			R.drawable.drawable_btn_circuit5, R.drawable.drawable_btn_circuit6, R.drawable.drawable_btn_circuit7,
			R.drawable.drawable_btn_circuit8};
	private int[] mTabPanelBg = {R.drawable.drawable_btn_circuit0_panel, R.drawable.drawable_btn_circuit1_panel, R.drawable.drawable_btn_circuit2_panel,
			R.drawable.drawable_btn_circuit3_panel, R.drawable.drawable_btn_circuit4_panel,
			R.drawable.drawable_btn_circuit5_panel, R.drawable.drawable_btn_circuit6_panel, R.drawable.drawable_btn_circuit7_panel,
			R.drawable.drawable_btn_circuit8_panel};
	protected ArrayList<TabInfo2> mAllTabs = new ArrayList<>();
	private TabBaseFragment mTempInnerFragment;
	protected int mCurSelected = 0;
	/**
	 * Visibility given to buttons that have no registered tab. INVISIBLE keeps their space in the
	 * layout, while GONE passed through setVisibilityWhenTabHide would collapse it.
	 */
	protected int mVisibilityWhenHide = View.INVISIBLE;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;

		// The tablet flag chooses between the panel layout and the phone layout; both must contain
		// the nine button ids and container_tab_fragment.
		if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
			view = inflater.inflate(R.layout.fragment_inner_header_tab_panel, container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_inner_header_tab, container, false);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		int info_index = 0;
		// An index passed in the intent is applied once: the extra is removed and the stored index
		// is reset to 0. A later start without the extra then falls back to the value saved in
		// onPause. If extras exist but lack this key, index 0 is used.
		if (getActivity().getIntent()!=null && getActivity().getIntent().getExtras()!=null) {
			info_index = getActivity().getIntent().getIntExtra("TabBaseActivity.MSG_ENTER_INNER_HEADER_TAB_INDEX", 0);
			getActivity().getIntent().removeExtra("TabBaseActivity.MSG_ENTER_INNER_HEADER_TAB_INDEX");
			PerfSettingHelper.instance(getActivity()).saveEnterInnerHeaderTabIndex(hashCode(), 0);
		} else {
			info_index = PerfSettingHelper.instance(getActivity()).loadEnterInnerHeaderTabIndex(hashCode());
		}
		selectPage(info_index);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		PerfSettingHelper.instance(getActivity()).saveEnterInnerHeaderTabIndex(hashCode(), mCurSelected);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 删除缓存数据
		PerfSettingHelper.instance(getActivity()).removeEnterInnerHeaderTabIndex(hashCode());
	}

	public void refreshTabs() {
		for(int i=0; i<mTabButtonRIds.length; i++) {
			int r_id = mTabButtonRIds[i];
			int bg_r_id;
			if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
				bg_r_id = mTabPanelBg[i];
			} else {
				bg_r_id = mTabBg[i];
			}
			
			// All nine buttons are fetched and wired to onClick on every refresh, whether or not a
			// tab is registered for them.
			Button btn = (Button) setOnClickListener(r_id);
			btn.setSelected((i==mCurSelected));
			if (i < mAllTabs.size()) {
				TabInfo2 info = mAllTabs.get(i);
				// An lno other than -1 shows strtext, otherwise text2. This is the same lno test
				// selectPage uses to pick the createFargment overload.
				if (info.lno != -1) {
					btn.setText(info.strtext);
				}else {
					btn.setText(info.text2);
				}
				btn.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(bg_r_id);
				// An icon id of 0 means no icon; otherwise the icon is drawn left of the text and
				// 50px of horizontal padding is applied.
				if(info.icon != 0){
					Drawable icon = this.getResources().getDrawable(info.icon);
					btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
					btn.setPadding(50, 0, 50, 0);
				}
			}else {
				btn.setVisibility(mVisibilityWhenHide);
			}
		}
	}

	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_tab_1) {
			selectPage(0);
		} else if (id == R.id.button_tab_2) {
			selectPage(1);
		} else if (id == R.id.button_tab_3) {
			selectPage(2);
		} else if (id == R.id.button_tab_4) {
			selectPage(3);
		} else if (id == R.id.button_tab_5) {
			selectPage(4);
		} else if (id == R.id.button_tab_6) {
			selectPage(5);
		} else if (id == R.id.button_tab_7) {
			selectPage(6);
		} else if (id == R.id.button_tab_8) {
			selectPage(7);
		} else if (id == R.id.button_tab_9) {
			selectPage(8);
		}
	}
	
	 public void selectPage(int id) {
		 // mCurSelected is updated before the range check. An index without a registered tab still
		 // becomes the selection, but no page is shown and the buttons are not refreshed.
		 mCurSelected = id;
		 if (id < mAllTabs.size()) {
			TabInfo2 info = mAllTabs.get(id);
			if (info != null) {
				TabBaseFragment fragment;
				if(info.lno == -1){
					fragment = info.createFargment();
				}else{
					fragment = info.createFargment(info.lno);
				}
				if(fragment != null){
					// When this fragment has arguments, only its msgID string is passed on, as a
					// new argument bundle set on the page.
					if(this.getArguments() != null){
						String msgID = this.getArguments().getString("msgID");
						Bundle bundle = new Bundle();
						bundle.putString("msgID", msgID);
						fragment.setArguments(bundle);
						Log.d("xyz", "head send");
					}
				}
				if (fragment != null) {
					setCurrentPage(fragment);
					refreshTabs();
				}
			}
		 }
	 }
	 
	 protected void addTabInfo(TabInfo2 info) {
		 // Entries beyond the number of buttons (nine) are dropped without notice.
		 if (mAllTabs.size() < mTabButtonRIds.length) {
			 mAllTabs.add(info);
		 }
	 }
	 
	 protected void setVisibilityWhenTabHide(int visibility) {
		 mVisibilityWhenHide = visibility;
	 }

	@Override
	public void setCurrentPage(TabBaseFragment frag) {
		if(frag == null) return;
		getChildFragmentManager().beginTransaction().replace(R.id.container_tab_fragment, frag).commit();
    }

	@Override
	public boolean onBackPress() {
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if(fragments == null || fragments.isEmpty()) {
			return false;
		}
		// Only the first fragment in the child manager's list receives the back press; false means
		// this fragment did not consume it.
		Fragment curFragment = fragments.get(0);
		if(curFragment == null) {
			return false;
		}
		if(curFragment instanceof TabBaseFragment) {
			return ((TabBaseFragment)curFragment).onBackPress();
		} else {
			return false;
		}
	}

	/**
	 * Always uses the no-argument createFargment, even for entries whose lno is not -1, and throws
	 * IndexOutOfBoundsException for an index outside mAllTabs.
	 */
	public TabBaseFragment createPageFragment(int pageId) {
		return mAllTabs.get(pageId).createFargment();
	}
}
