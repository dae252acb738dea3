/*
 * Base fragment for tab content that sends page changes back to its host: inside a
 * HeaderTabTabBaseFragment the parent switches pages, otherwise the hosting TabBaseActivity
 * replaces its content fragment. After onActivityCreated it holds an AQuery and the screen
 * metrics, and its view helpers delegate to Utils on the fragment's root view. Static helpers map
 * a scenario number to its odd/even pair.
 */
package com.belnorix.common.layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;

public class TabBaseFragment extends Fragment implements View.OnClickListener {
	protected AQuery mAQuery;
	
	protected ViewGroup mGroupRoot;
	/**
	 * Static, so one back target is shared by every fragment of this class until overwritten; it
	 * is set by the two-argument setCurrentPage and used by setCurrentPageToBackFragment.
	 */
	protected static TabBaseFragment backFragment;
	protected DisplayMetrics dm;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Both fields stay null until this callback runs.
		mAQuery = new AQuery(getActivity());
		super.onActivityCreated(savedInstanceState);
		//获得屏幕宽度
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	}
	
	public TabBaseActivity getTabBaseActivity() {
		return (TabBaseActivity) getActivity();
	}

	public void setCurrentPage(TabBaseFragment fragment) {
		if (getParentFragment() instanceof HeaderTabTabBaseFragment) {
			((HeaderTabTabBaseFragment) getParentFragment()).setCurrentPage(fragment);
		} else
			setCurrentRootPage(fragment);
	}
	
	/**
	 * Remembers backfragment and then goes straight to the activity's root page, bypassing any
	 * header-tab parent.
	 */
	public void setCurrentPage(TabBaseFragment fragment,TabBaseFragment backfragment) {
		backFragment=backfragment;
		setCurrentRootPage(fragment);		
	}

	public void setCurrentPageToBackFragment() {
		if(backFragment==null)
			return;
		setCurrentRootPage(backFragment);		
	}
	

	/**
	 * Switching by index only acts inside a HeaderTabTabBaseFragment; elsewhere the call does
	 * nothing.
	 */
	public void setCurrentPage(int index) {
		if (getParentFragment() instanceof HeaderTabTabBaseFragment) {
			((HeaderTabTabBaseFragment) getParentFragment()).selectPage(index);
		}
	}

	/**
	 * Does nothing when the fragment is detached, since getActivity then returns null.
	 */
	public void setCurrentRootPage(TabBaseFragment fragment) {
		TabBaseActivity act = getTabBaseActivity();
		if (act != null)
			TabBaseActivity.setCurPage(act, fragment);
	}

	/**
	 * These helpers act on getView(), so they belong after the fragment's view exists.
	 */
	protected ImageView setImage(int id, String text) {
		 	return Utils.setImage(requireActivity(), getView(), id, text);
	}
	protected ImageView setImage(int id, int rid) {
		return Utils.setImage(getView(), id, rid);
	}

	protected TextView setText(int id, String text) {
		return Utils.setText(getView(), id, text);
	}

	protected View setOnClickListener(int id) {
		return Utils.setOnClickListener(getView(), id, this);
	}

	/**
	 * Does nothing by default; setOnClickListener registers this fragment, so subclasses override
	 * this to react.
	 */
	@Override
	public void onClick(View v) {
	}

	public void startActivity(Class<?> cls) {
		Intent intent = new Intent(getActivity(), cls);
		startActivity(intent);
	}
	
	/*
	 * 根据指定的定时任务情景模式来获取指定类型的情景模式
	 */
	public static List<String> getScnoKeyListBySchedule(ConfigData.ScenarioSchedule schedule) {
		// Returns the odd/even pair containing the number, odd first: scno "4" gives ["3","4"] and
		// "7" gives ["7","8"]. The original string is kept as is, so "04" gives ["3","04"]; a
		// non-numeric scno throws NumberFormatException.
		List<String> scnoKeyList = new ArrayList<>();
		int number = Integer.valueOf(schedule.scno);
		if (number % 2 == 0) {
			number--;
			scnoKeyList.add(String.valueOf(number));
			scnoKeyList.add(schedule.scno);
		} else {
			scnoKeyList.add(schedule.scno);
			number++;
			scnoKeyList.add(String.valueOf(number));
		}
		return scnoKeyList;
	}
	
	/*
	 * 根据指定的情景模式号码来获取指定类型的情景模式
	 */
	public static List<String> getScnoKeyListByNumber(String scno) {
		// Same pairing as getScnoKeyListBySchedule, starting from a bare number string.
		List<String> scnoKeyList = new ArrayList<>();
		int number = Integer.valueOf(scno);
		if (number % 2 == 0) {
			number--;
			scnoKeyList.add(String.valueOf(number));
			scnoKeyList.add(scno);
		} else {
			scnoKeyList.add(scno);
			number++;
			scnoKeyList.add(String.valueOf(number));
		}
		return scnoKeyList;
	}
	
	/*
	 * 根据指定的情景模式key来获取指定类型的情景模式
	 */
	public static List<String> getScnoKeyListByKey(String key) {
		List<String> scnoKeyList = new ArrayList<>();
		// Only the text before the first ':' is used as the number; e.g. "5:x" gives ["5","6"].
		String parts[] = key.split(":");
		String scno = parts[0];
		int number = Integer.valueOf(scno);
		if (number % 2 == 0) {
			number--;
			scnoKeyList.add(String.valueOf(number));
			scnoKeyList.add(scno);
		} else {
			scnoKeyList.add(scno);
			number++;
			scnoKeyList.add(String.valueOf(number));
		}
		return scnoKeyList;
	}

	/**
	 * 后退键事件由onBackPress处理，如果返回true则表示已处理，Activity不再处理后退键
	 * 
	 * @return
	 */
	public boolean onBackPress() {
		// The default false lets the activity run its normal back handling.
		return false;
	}

}
