/*
 * Shows a checklist of an every-day row plus the seven weekdays and turns the ticked days into a
 * schedule's seven-character smtwtfs string. On start it preselects rows either from the
 * schedule's own smtwtfs or, when amending, from the day-by-day union of two schedules found in
 * ConfigData by their scno keys. Each row's WeekdDay object is both its data and its click
 * listener: a click flips it, keeps the every-day row in step with the weekdays, and redraws the
 * list. Confirm writes getDayValue into smtwtfs and then, like back, rebuilds the setup main
 * fragment with the amend arguments and an isConfrim flag.
 */
package com.belnorix.envcontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;
import com.belnorix.temp.ConfigData.ScenarioSchedule;

import java.util.List;
import java.util.Map;

public class EnvControlSchduleSetWeekDaysFragment extends EnvControlSchduleSetBaseFragment {

	/**
	 * Model for one row that is also that row's click listener, so a tap changes isSelected
	 * directly on the matching mDfAllDayData entry.
	 */
	private class WeekdDay implements View.OnClickListener {
		public int dayType;
		public String text;
		public boolean isSelected = false;
		
		public WeekdDay(int dayType, String text) {
			this.dayType = dayType;
			this.text = text;
		}
		
		@Override
		public void onClick(View v) {
			// Flips the flag. The every-day row pushes its new state to all rows; any other row
			// instead recomputes the every-day row, so ticking the last unticked weekday turns
			// every day on.
			isSelected = isSelected ^ true;
			
			if (dayType == EVE_DAY_TYPE) {
				selectEveryDay(isSelected);
			}
			else {
				checkEveryDayAllSelect();
			}
			
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	protected class ListAdapter extends ArrayAdapter<WeekdDay> {
	    private LayoutInflater mInflater;

	    public ListAdapter(Context context, WeekdDay[] objects) {
	        super(context, 0, objects);
	        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Views are inflated only when there is none to recycle; text, check state and
	    	// listener are rebound on every call, so a reused view shows and toggles the current
	    	// row.
	    	if (convertView == null) {
		    	if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
		            convertView = mInflater.inflate(R.layout.item_list_3_3_3_item_weekday_selector_panel, null);
		            
		            // Tablet rows get 10.35% of dm.heightPixels, truncated; a height of 1920
		            // pixels gives 198.
		            int height = (int)(0.1035 * dm.heightPixels);
		            AbsListView.LayoutParams param = new AbsListView.LayoutParams(
		            		AbsListView.LayoutParams.MATCH_PARENT,	// width
		            		height);											    // height
		            
		            convertView.setLayoutParams(param);
		    	}
		    	else {
		            convertView = mInflater.inflate(R.layout.item_list_3_3_3_item_weekday_selector, null);	    		
		    	}
	    	}
	    	
	    	WeekdDay weekdDay = getItem(position);
	    	Utils.setText(convertView, R.id.textview_weekday, weekdDay.text);
            CheckBox cbWeekday = ((CheckBox)convertView.findViewById(R.id.checkbox_weekday));
            cbWeekday.setChecked(weekdDay.isSelected);
            convertView.setOnClickListener(weekdDay);
            
	        return convertView;
	    }
	}	
	
	/**
	 * Each weekday has its own bit, Sunday highest and Saturday lowest, and the every-day value
	 * 0x7F is all seven bits together (64+32+16+8+4+2+1 = 127). In this class only the comparison
	 * with EVE_DAY_TYPE reads these values.
	 */
	private static final int EVE_DAY_TYPE = 0x7F;
	private static final int MONDAY_TYPE = 0x01 << 5;
	private static final int TUESDAY_TYPE = 0x01 << 4;
	private static final int WEDNESDAY_TYPE = 0x01 << 3;	
	private static final int THURSDAY_TYPE = 0x01 << 2;
	private static final int FRIDAY_TYPE = 0x01 << 1;	
	private static final int SATURDAY_TYPE = 0x01;
	private static final int SUNDAY_TYPE = 0x01 << 6;
		
	WeekdDay mEverday;
	/**
	 * Row order matters: index 0 is every day, 1 to 6 are Monday to Saturday, and 7 is Sunday.
	 * mEverday is assigned inside the initializer, so it is the same object as index 0.
	 */
	private final WeekdDay[] mDfAllDayData = {
		mEverday = new WeekdDay(EVE_DAY_TYPE, "每天"),		

		new WeekdDay(MONDAY_TYPE, "星期一"),
		new WeekdDay(TUESDAY_TYPE, "星期二"),
		new WeekdDay(WEDNESDAY_TYPE, "星期三"),	
		new WeekdDay(THURSDAY_TYPE, "星期四"),
		new WeekdDay(FRIDAY_TYPE, "星期五"),
		new WeekdDay(SATURDAY_TYPE, "星期六"),
		new WeekdDay(SUNDAY_TYPE, "星期日"),
		};
	
	private ListView mListviewWeekdays;
	private ListAdapter mAdapter;
	
	private boolean isAmend = false;
	private boolean isTimeScenario = false;
	private String entry = "";
	
	private String originalBegtime,originalCno,originalSmtwtfs;
	
	public static EnvControlSchduleSetWeekDaysFragment create(ScenarioSchedule scenarioSchedule) {
		EnvControlSchduleSetWeekDaysFragment envControlSchduleSetWeekDaysFragment = new EnvControlSchduleSetWeekDaysFragment();
		envControlSchduleSetWeekDaysFragment.setScenarioSchedule(scenarioSchedule);
		return envControlSchduleSetWeekDaysFragment;		
	}
	
	public static EnvControlSchduleSetWeekDaysFragment create(ScenarioSchedule scenarioSchedule, WeekdayScenario weekdayScenario) {
		EnvControlSchduleSetWeekDaysFragment envControlSchduleSetWeekDaysFragment = new EnvControlSchduleSetWeekDaysFragment();
		envControlSchduleSetWeekDaysFragment.setScenarioSchedule(scenarioSchedule);
		envControlSchduleSetWeekDaysFragment.setWeekdayScenario(weekdayScenario);
		return envControlSchduleSetWeekDaysFragment;		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
			return inflater.inflate(R.layout.fragment_3_3_3_schedule_selector_weekday_panel, container, false);
		}
		return inflater.inflate(R.layout.fragment_3_3_3_schedule_selector_weekday, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		
		// Missing ConfigData is initialised, followed by a one-second wait and a restart into
		// MainActivity, after which the code below still runs.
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
			setOnClickListener(R.id.button_confrim);
			
			// The adapter wraps the same array that the selection code below changes, so rows
			// drawn afterwards show those flags.
			mListviewWeekdays = (ListView)getView().findViewById(R.id.listview_weekdays);
			mAdapter = new ListAdapter(getActivity(), mDfAllDayData);
			mListviewWeekdays.setAdapter(mAdapter);
			
			ScenarioSchedule sc = getScenarioSchedule();
			String wakeup;
			if(isAmend){
				Log.d("xyz", "222");
				ScenarioSchedule schedule = getScenarioSchedule();
				
				Map<String, ScenarioSchedule> scheduleAll = ConfigData.instance().getmScenarioSchedules();
				
				// At least two scno keys are needed; with fewer, get throws, the outer empty catch
				// takes it, and no row is preselected.
				List<String> scnoKeys = getScnoKeyListBySchedule(schedule);
				
				String keyWeek = "";
				
				// the schedule key of the first scno
				for (Object key : scheduleAll.keySet().toArray()) {
					// Map keys are compared by their text before the first colon, and the first
					// match in the map's iteration order is used.
					if (key.toString().split(":")[0].equals(scnoKeys.get(0))) {
						keyWeek =  key.toString();
						break;
					}
				}
				
				ScenarioSchedule weekSchedule1 = null;
				if (!TextUtils.isEmpty(keyWeek)) {
					weekSchedule1 = scheduleAll.get(keyWeek);
				}
				
				String keyWeek2 = "";
				// the schedule key of the second scno
				for (Object key : scheduleAll.keySet().toArray()) {
					if (key.toString().split(":")[0].equals(scnoKeys.get(1))) {
						keyWeek2 =  key.toString();
						break;
					}
				}
				
				ScenarioSchedule weekSchedule2 = null;
				if (!TextUtils.isEmpty(keyWeek2)) {
					weekSchedule2 = scheduleAll.get(keyWeek2);
				}			
				
				String weeksm = "";
				try {
					if (weekSchedule1 != null) {
						if (weekSchedule1.smtwtfs != null) {
							weeksm = weekSchedule1.smtwtfs;
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				String weeksm2 = "";
				try {
					if (weekSchedule2 != null) {
						if (weekSchedule2.smtwtfs != null) {
							weeksm2 = weekSchedule2.smtwtfs;
							Log.d("xyz", "weeksm2:"+weekSchedule2.smtwtfs);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				// merge both schedules' days: a day is set if either has it
				StringBuffer buffer = new StringBuffer();
				// A schedule that is not found leaves "", and a missing character counts as an
				// unset day, so the other schedule's days are still preselected.
				for(int i = 0;i < 7;i++) {
					if((i < weeksm.length() && weeksm.charAt(i) == '1') || (i < weeksm2.length() && weeksm2.charAt(i) == '1')) {
						buffer.append("1");
					}
					else {
						buffer.append("0");
					}
				}
				// For "1000001" and "0111110" the merge gives "1111111", which then ticks every
				// row through selectEveryDay.
				wakeup = buffer.toString();
			}
			else {
				wakeup = sc.smtwtfs;
			}
			
			// A null or empty wakeup leaves every row unselected.
			if (wakeup == null || wakeup.isEmpty()) {
				Log.d("", "smtwtfs is empty");
			}
			else {
	
				// Only exactly "1111111" ticks the every-day row. Other strings set single days:
				// any character other than '0' counts as selected, and a missing character counts
				// as unselected.
				if ( wakeup.equals("1111111") )  {
					selectEveryDay(true);
				}
				else {
					Log.d("xyz", "3333");
					// String index 0 is Sunday and goes to row 7, while indexes 1 to 6 map
					// straight onto Monday to Saturday; "0100010" selects Monday and Friday only.
					// On this path the every-day row is left as it is.
					mDfAllDayData[1].isSelected = isDayOn(wakeup, 1);
					mDfAllDayData[2].isSelected = isDayOn(wakeup, 2);
					mDfAllDayData[3].isSelected = isDayOn(wakeup, 3);
					mDfAllDayData[4].isSelected = isDayOn(wakeup, 4);
					mDfAllDayData[5].isSelected = isDayOn(wakeup, 5);
					mDfAllDayData[6].isSelected = isDayOn(wakeup, 6);
					mDfAllDayData[7].isSelected = isDayOn(wakeup, 0);				
				}
			}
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
			onBackPress(false);
		}			
		else if (id == R.id.button_confrim) {
			setupDay();			
			onBackPress(true);
		}
	}
	
	/**
	 * Back without confirming leaves smtwtfs untouched; isConfrim tells the setup fragment which
	 * button was used. The original amend values are forwarded exactly as received.
	 */
	public boolean onBackPress(boolean isConfrim) {
		TabBaseFragment envControlSchduleSetupMainFragment = EnvControlSchduleSetupMainFragment.create(getScenarioSchedule(), getWeekdayScenario());
		Bundle args = new Bundle();
		args.putBoolean("isAmend", isAmend);
		args.putString("entry", entry);
		args.putBoolean("isConfrim", isConfrim);
		
        if (isAmend) {//传过来的修改的时间数据
        	args.putString("begtime", originalBegtime);
        	args.putString("cno", originalCno);
        	args.putString("smtwtfs", originalSmtwtfs);
        }
        
        envControlSchduleSetupMainFragment.setArguments(args);
        setCurrentPage(envControlSchduleSetupMainFragment);		
		return true;
	}
	
	public void selectEveryDay(boolean isSelect) {
		// Covers all eight rows, the every-day row included, so unticking every day clears the
		// whole list.
		int count = mDfAllDayData.length;
		for (int i = 0; i < count; i++) {
			mDfAllDayData[i].isSelected = isSelect;
		}
	}
	
	public void checkEveryDayAllSelect() {
		
		// The every-day row is skipped and the loop stops at the first unticked weekday, so every
		// day becomes true only when all seven weekdays are ticked.
		boolean isEveryAllSelect = true;
		int count = mDfAllDayData.length;
		for (int i = 0; i < count; i++) {
			WeekdDay day = mDfAllDayData[i];
			if (day.dayType == EVE_DAY_TYPE) {
				continue;
			}
			
			if (!day.isSelected) {
				isEveryAllSelect = false;
				break;
			}
		}
		
		mEverday.isSelected = isEveryAllSelect; 
	}	
	
	public String getDayValue() {
		// Builds the string Sunday first, the same order onActivityCreated reads; Monday and
		// Friday ticked give "0100010". Row 0 is ignored, so only the seven weekday rows decide
		// the result.
		String resultData="";
		resultData += (mDfAllDayData[7].isSelected?"1":"0");
		resultData += (mDfAllDayData[1].isSelected?"1":"0");
		resultData += (mDfAllDayData[2].isSelected?"1":"0");
		resultData += (mDfAllDayData[3].isSelected?"1":"0");
		resultData += (mDfAllDayData[4].isSelected?"1":"0");
		resultData += (mDfAllDayData[5].isSelected?"1":"0");
		resultData += (mDfAllDayData[6].isSelected?"1":"0");
	
		return resultData;
	}	
	
	private void setupDay() {
		getScenarioSchedule().smtwtfs = getDayValue();
	}
	
	private static boolean isDayOn(String days, int index) {
		// An index past the end counts as off, and any character except '0' counts as on.
		return index < days.length() && days.charAt(index) != '0';
	}
}
