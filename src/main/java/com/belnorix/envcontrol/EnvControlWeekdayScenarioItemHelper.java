/*
 * Builds the row views of a weekly scenario timeline for one weekday. Each schedule of the day is
 * widened to the odd/even pair of stored schedules it belongs to. Every stored schedule whose
 * smtwtfs flag is set for that day becomes a scenario icon, placed left to right by its begin time
 * as a fraction of 24 hours. List rows alternate icons between an upper and a lower line and scale
 * by a caller-given ratio. Panel rows size their widgets and icons from DisplayMetrics and use one
 * line.
 */
package com.belnorix.envcontrol;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belnorix.R;
import com.belnorix.common.util.TimeFormateHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;
import com.belnorix.temp.ConfigData.ScenarioInfo;
import com.belnorix.temp.ConfigData.ScenarioSchedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EnvControlWeekdayScenarioItemHelper {
	
	//get item view
	public static View getView(WeekdayScenario weekdayScenario, Context context,float ratio){
		return getView(weekdayScenario, context, ratio, R.layout.item_list_3_3_1_item_env);
	}

	/**
	 * Same row as the three-argument getView, but inflated from the back layout resource.
	 */
	public static View getViewBack(WeekdayScenario weekdayScenario, Context context,float ratio){
		return getView(weekdayScenario, context, ratio, R.layout.item_list_3_3_1_item_env_back);
	}
	
	/**
	 * res must contain textView_weekday, layout_upline and layout_downline. ratio turns the day
	 * fraction into pixels, less an 18 px shift: a begin time of 43200 s gives 0.5, and with ratio
	 * 600 the left margin is 300 - 18 = 282.
	 */
	public static View getView(WeekdayScenario weekdayScenario, Context context,float ratio,int res){
		double MARGIN_COMPENSATION = 18;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(res, null);

		Utils.setText(view, R.id.textView_weekday, TimeFormateHelper.instance().getWeekdayTextRid(weekdayScenario.dayType));

		RelativeLayout up_ll = (RelativeLayout)view.findViewById(R.id.layout_upline);
		RelativeLayout down_ll = (RelativeLayout)view.findViewById(R.id.layout_downline);

		Map<String, ScenarioSchedule> pkSchedules =  ConfigData.instance().getmScenarioSchedules();

		int index = 0;
		for (ScenarioSchedule scenarioSchedule : weekdayScenario.schedules) {
			List<String> scnoList = getScnoKeyListBySchedule(scenarioSchedule);
			List<ScenarioSchedule> scnoScheduleList = new ArrayList<ConfigData.ScenarioSchedule>();
			for (String string : scnoList) {
				// Stored keys read scno:begtime:enable, with enable 1 for an odd scno and 0 for an
				// even one; a pair member with no stored entry is skipped.
				String enable = "1";
				if(Integer.valueOf(string)%2 == 1){ 
					enable = "1";
				} else {
					enable = "0";
				}
				if(pkSchedules.get(string+":"+scenarioSchedule.begtime+":"+enable)!=null)
					scnoScheduleList.add(pkSchedules.get(string+":"+scenarioSchedule.begtime+":"+enable));
			}

			float px = TimeFormateHelper.instance().timeTextToSec(scenarioSchedule.begtime)/(24 * 60 * 60.0f);
			// index flips before use, so the first schedule lands on the lower line, the second on
			// the upper, and so on alternately.
			index = (index+1)%2;
			RelativeLayout line_ll = null;
			switch(index){
			case 0:
				line_ll = up_ll;
				break;
			case 1:
				line_ll = down_ll;
				break;
			}

			if(line_ll != null){
				for (ScenarioSchedule scenarioSchedule2 : scnoScheduleList) {
					// The weekday's character in the matched schedule's smtwtfs decides whether it
					// runs on the day shown; only '1' adds an icon.
					int typeIndex = getDayType(weekdayScenario.dayType);
					String sFlag = scenarioSchedule2.smtwtfs.substring(typeIndex, typeIndex+1);
					if(sFlag.equals("1")){
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins((int)(px*ratio-MARGIN_COMPENSATION), 0, 0, 0);

						// The image comes from the outer schedule's cno, so both members of a pair
						// show the same scenario image; the selected state follows the matched
						// schedule's enable.
						ScenarioInfo scenarioInfo = ConfigData.instance().getScenarioInfo(scenarioSchedule.cno);
						ImageView imageView = new ImageView(context);
						imageView.setImageResource(scenarioInfo.rid);
						imageView.setSelected((scenarioSchedule2.enable == 1)&&(sFlag.equals("1")));
						imageView.setLayoutParams(lp);
						line_ll.addView(imageView);
					}
				}

			}

		}

		return view;
	}

	//get item panel view
	public static View getView(WeekdayScenario weekdayScenario, Context context,DisplayMetrics dm){
		return getView(weekdayScenario, context,R.layout.item_list_3_3_1_item_env_panel,dm);
	}

	//get item panel view
	public static View getViewBack(WeekdayScenario weekdayScenario, Context context,DisplayMetrics dm){
		return getView(weekdayScenario, context,R.layout.item_list_3_3_1_item_env_back_panel,dm);
	}

	/**
	 * Remove and detail images take 11% and 12.5% of screen width, the timeline block 50%, all at
	 * 20% of screen height. Icons are 36 px square up to 1280 px wide, else 36*density; the track
	 * is 10/12 of the block minus one icon. Example: 1920 px at density 2 gives size 72 and track
	 * 960*10/12 - 72 = 728, so fraction 0.5 sits at margin 364.
	 */
	public static View getView(WeekdayScenario weekdayScenario, Context context,int res,DisplayMetrics dm){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(res,null);

		Utils.setText(view, R.id.textView_weekday, TimeFormateHelper.instance().getWeekdayTextRid(weekdayScenario.dayType));

		RelativeLayout up_ll = (RelativeLayout)view.findViewById(R.id.layout_line);

		int height = (int)(dm.heightPixels*0.2);
		int width = (int)(dm.widthPixels*0.11);
		LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(
				width, height);

		((ImageView) view.findViewById(R.id.imageview_remove)).setLayoutParams(lp);

		
		
		width = (int)(dm.widthPixels*0.5);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.layout_3_3_1_item);
		lp  = new LinearLayout.LayoutParams(
				width, height);
		ll.setLayoutParams(lp);
		
		ImageView iv1 = (ImageView) view.findViewById(R.id.image_view_time_line);
		iv1.setPadding(18, 0, 18, 0);

		width = (int)(dm.widthPixels*0.125);
		lp  = new LinearLayout.LayoutParams(
				width, height);
		((ImageView) view.findViewById(R.id.imageview_detail)).setLayoutParams(lp);

		float density = dm.density;
		
		float v = dm.widthPixels<=1280?1:density;
		
		int size = (int)(36 * v);
		
		double width2 = dm.widthPixels*0.5;
		double rate = 10.0 / 12 ;
		float px = (float)(width2*rate - size);
		Map<String, ScenarioSchedule> pkSchedules =  ConfigData.instance().getmScenarioSchedules();

		// Same pairing and day filtering as the list row, but every icon goes on the single
		// layout_line.
		for (ScenarioSchedule scenarioSchedule : weekdayScenario.schedules) {
			List<String> scnoList = getScnoKeyListBySchedule(scenarioSchedule);
			List<ScenarioSchedule> scnoScheduleList = new ArrayList<ConfigData.ScenarioSchedule>();
			for (String string : scnoList) {
				String enable = "1";
				if(Integer.valueOf(string)%2 == 1){ 
					enable = "1";
				} else {
					enable = "0";
				}
				if(pkSchedules.get(string+":"+scenarioSchedule.begtime+":"+enable)!=null)
					scnoScheduleList.add(pkSchedules.get(string+":"+scenarioSchedule.begtime+":"+enable));
			}

			int typeIndex = getDayType(weekdayScenario.dayType);
			for(ScenarioSchedule schedule:scnoScheduleList){
				String sFlag = schedule.smtwtfs.substring(typeIndex, typeIndex+1);
				if(sFlag.equals("1")){
					float timePxScale = TimeFormateHelper.instance().timeTextToSec(scenarioSchedule.begtime)/(24 * 60 * 60.0f);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
							size, size);
					lp1.setMargins((int)(timePxScale*px), 0, 0, 0);

					ScenarioInfo scenarioInfo = ConfigData.instance().getScenarioInfo(scenarioSchedule.cno);

					ImageView imageView = new ImageView(context);
					imageView.setImageResource(scenarioInfo.rid);
					imageView.setSelected(schedule.enable == 1);
					imageView.setLayoutParams(lp1);

					up_ll.addView(imageView);
				}
			}

		}

		return view;
	}
	
	/**
	 * Returns the odd/even pair holding scno, odd first: 4 gives [3, 4], 5 gives [5, 6]. scno must
	 * parse as an integer; the input string is kept as given and its partner comes from
	 * String.valueOf.
	 */
	public static List<String> getScnoKeyListBySchedule(ScenarioSchedule scenarioSchedule){
		List<String> scnoList = new ArrayList<String>();
		String scnoK = scenarioSchedule.scno;
		int scno = Integer.valueOf(scnoK);
		if(scno%2 == 0){ 
			scno--;
			scnoList.add(String.valueOf(scno));
			scnoList.add(scnoK);
		} else {
			scnoList.add(scnoK);
			scno++;
			scnoList.add(String.valueOf(scno));
		}
		return scnoList;
	}
	
	/**
	 * Maps a one-bit weekday mask to an index in smtwtfs: bit 6 is index 0 and bit 0 is index 6,
	 * so the string is read most significant bit first. Any other value, including multi-bit
	 * masks, gives -1.
	 */
	public static int getDayType(int dayType){
		int type = -1;
		switch(dayType){
		case 1<<6:
			type = 0;
			break;
		case 1<<0:
			type = 6;
			break;
		case 1<<1:
			type = 5;
			break;
		case 1<<2:
			type = 4;
			break;
		case 1<<3:
			type = 3;
			break;
		case 1<<4:
			type = 2;
			break;
		case 1<<5:
			type = 1;
			break;
		}
		return type;
	}

	public static class DelSchedule implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}


}
