/*
 * Lets the user pick a schedule's start time with hour and minute step buttons and stores it as a
 * zero-padded "HH:mm" begtime. onActivityCreated reads the amend flag, entry and original values
 * from the arguments, parses the current begtime into mHour and mMinute, and shows them. Each step
 * click changes one field and redraws the labels through refreshTimeText. Confirm writes the time
 * before going back, while back leaves it unchanged; both paths rebuild the setup main fragment
 * with the same arguments, so the amend context survives the round trip.
 */
package com.belnorix.envcontrol;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.TimeFormateHelper;
import com.belnorix.temp.ConfigData;
import com.belnorix.temp.ConfigData.ScenarioSchedule;

public class EnvControlSchduleSetTimeFragment extends EnvControlSchduleSetBaseFragment {

	private TextView mTextviewHour, mTextviewMin, mTextviewAmpm;
	/**
	 * Values being edited; they stay 0 when begtime does not split into exactly two parts.
	 */
	private int mHour = 0, mMinute = 0;
	private boolean amPm = true;
	
	private boolean isAmend = false;
	private String entry = "";
	
	/**
	 * Set only when isAmend is true; never edited here, only forwarded unchanged by onBackPress.
	 */
	private String originalBegtime,originalCno,originalSmtwtfs;
	
	
	public static EnvControlSchduleSetTimeFragment create(ScenarioSchedule scenarioSchedule) {
		EnvControlSchduleSetTimeFragment envControlSchduleSetTimeFragment = new EnvControlSchduleSetTimeFragment();
		envControlSchduleSetTimeFragment.setScenarioSchedule(scenarioSchedule);
		return envControlSchduleSetTimeFragment;		
	}
	
	public static EnvControlSchduleSetTimeFragment create(ScenarioSchedule scenarioSchedule, WeekdayScenario weekdayScenario) {
		EnvControlSchduleSetTimeFragment envControlSchduleSetTimeFragment = new EnvControlSchduleSetTimeFragment();
		envControlSchduleSetTimeFragment.setScenarioSchedule(scenarioSchedule);
		envControlSchduleSetTimeFragment.setWeekdayScenario(weekdayScenario);
		return envControlSchduleSetTimeFragment;		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
			return inflater.inflate(R.layout.fragment_3_3_4_schedule_selector_time_panel, container, false);
		}
		return inflater.inflate(R.layout.fragment_3_3_4_schedule_selector_time, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// With no ConfigData singleton, it is initialised, the thread waits one second and the
		// activity is replaced by a new MainActivity; execution still continues into the setup
		// below.
		if(ConfigData.instance() == null) {
			Log.d("xyz", "start ConfigData null");
			ConfigData.init(getActivity());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			getActivity().finish();
			Intent i = new Intent(getActivity(), MainActivity.class);
			getActivity().startActivity(i);
		}
		
		try {
			if (getArguments() != null) {
				
				Bundle args = getArguments();
	            isAmend = args.getBoolean("isAmend", false);
	            entry = args.getString("entry");

	            if (isAmend) {//传过来的修改的时间数据
	            	originalBegtime = args.getString("begtime");
	            	originalCno = args.getString("cno");
	            	originalSmtwtfs = args.getString("smtwtfs");
	            }
			}	
		
		setOnClickListener(R.id.button_back);
		setOnClickListener(R.id.imageview_add_hour);
		setOnClickListener(R.id.imageview_dec_hour);
		setOnClickListener(R.id.imageview_add_min);
		setOnClickListener(R.id.imageview_dec_min);
		setOnClickListener(R.id.button_confrim);
		
		mTextviewAmpm = setText(R.id.textview_ampm, "");
		mTextviewHour = setText(R.id.textview_hour, "");
		mTextviewMin = setText(R.id.textview_min, "");
		
		// For "07:30" the split gives two parts, so the fields become 7 and 30. A null begtime or
		// a non-numeric part throws, the empty catch absorbs it, and refreshTimeText is skipped,
		// so the labels stay empty.
		String[] times = getScenarioSchedule().begtime.split(":");
		if (times.length == 2) {
			mHour = Integer.valueOf(times[0]);
			mMinute = Integer.valueOf(times[1]);
		}
		
		refreshTimeText();
		} catch (Exception e) {}
		
	
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onClick(View view) {
		
		int id = view.getId();
		
		if (id == R.id.button_back) {
			onBackPress();
		}		
		else if (id == R.id.imageview_add_hour) {
			// Hours step by one and minutes by five; the raw sum or difference goes through
			// TimeFormateHelper, whose result is what the field keeps.
			mHour = TimeFormateHelper.instance().getHour(mHour + 1);
			refreshTimeText();
		}
		else if (id == R.id.imageview_dec_hour) {
			mHour = TimeFormateHelper.instance().getHour(mHour - 1);
			refreshTimeText();
		}		
		else if (id == R.id.imageview_add_min) {
			mMinute = TimeFormateHelper.instance().getMin(mMinute + 5);
			refreshTimeText();
		}
		else if (id == R.id.imageview_dec_min) {
			mMinute = TimeFormateHelper.instance().getMin(mMinute - 5);
			refreshTimeText();
		}
		else if (id == R.id.button_confrim) {
			// The time is written first so the setup fragment built in onBackPress receives the
			// schedule with the new begtime.
			setupTime();
			onBackPress();
		}
	}
	
	@Override
	public boolean onBackPress() {
		TabBaseFragment envControlSchduleSetupFragment = EnvControlSchduleSetupMainFragment.create(getScenarioSchedule(), getWeekdayScenario());
		Bundle args = new Bundle();
		args.putBoolean("isAmend", isAmend);
		args.putString("entry", entry);
		
        if (isAmend) {//传过来的修改的时间数据
        	args.putString("begtime", originalBegtime);
        	args.putString("cno", originalCno);
        	args.putString("smtwtfs", originalSmtwtfs);
        }

		envControlSchduleSetupFragment.setArguments(args);
    	setCurrentPage(envControlSchduleSetupFragment);		
		return true;
	}
	
	private void setupTime() {
		// Zero padding keeps the format that onActivityCreated parses back; hour 7 and minute 5
		// give "07:05".
		getScenarioSchedule().begtime = String.format("%02d:%02d", mHour, mMinute);
	}
		
	private void refreshTimeText() {
		// Both the AM/PM label and the hour label come from the single mHour value.
		mTextviewAmpm.setText(TimeFormateHelper.instance().getAmPmText(mHour));
		mTextviewHour.setText(TimeFormateHelper.instance().getHourText(mHour));
		mTextviewMin.setText(TimeFormateHelper.instance().getMinText(mMinute));
	}	
}
