/*
 * Shows electricity charts, one per circuit, for the meter chosen by ext. initTitles first packs
 * the present circuits' names and tag ids into parallel arrays and sets mcircuit.
 * initChartDataList then makes one chart per circuit. Each publish method reads the per-tag JSON
 * for its period from ConfigData, relabels the dates with parsedate, converts the text to chart
 * data and repaints. A broadcast receiver refreshes the current-usage view whenever an MQTTAlert
 * broadcast arrives while getCurshow() is 1.
 */
package com.belnorix.envsaving;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTAlert;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class EnvSavingElectricChartFragment extends EnvSavingChartBaseFragment {
	final private static String TAG = "EnvSavingElectricChartFragment"; 
	
	public static final int[] CHART_BTN_DRAWABLES = {
            R.drawable.drawable_btn_circuit0,
            R.drawable.drawable_btn_circuit1,
            R.drawable.drawable_btn_circuit2,
            R.drawable.drawable_btn_circuit3,
            R.drawable.drawable_btn_circuit4,
            R.drawable.drawable_btn_circuit5,
            R.drawable.drawable_btn_circuit6,
            R.drawable.drawable_btn_circuit7
    };
	
	public static final int[] CHART_BTN_DRAWABLES_PANEL = {
            R.drawable.drawable_btn_circuit0_panel,
            R.drawable.drawable_btn_circuit1_panel,
            R.drawable.drawable_btn_circuit2_panel,
            R.drawable.drawable_btn_circuit3_panel,
            R.drawable.drawable_btn_circuit4_panel,
            R.drawable.drawable_btn_circuit5_panel,
            R.drawable.drawable_btn_circuit6_panel,
            R.drawable.drawable_btn_circuit7_panel
    };
	/**
	 * Parallel to mTitles: slot i holds the tag id of the i-th present circuit.
	 */
	private String[] mTagid = new String[8];

	/**
	 * Circuit count set by initTitles; it bounds every loop over mTitles, mTagid and mChartInfos
	 * and is at most 8.
	 */
	int mcircuit=0;
	/**
	 * Passed to getElectricClocks to choose the circuit set; 0 with the no-argument constructor,
	 * and kept across recreation under the "ext" bundle key.
	 */
	int ext;
	String mType = "Elec";
	
	public EnvSavingElectricChartFragment()
	{
		
	}
	
	public EnvSavingElectricChartFragment(int isExt)
	{
		ext = isExt;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			ext = savedInstanceState.getInt("ext", ext);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ext", ext);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Any exception here is logged, and the remaining steps, including receiver registration,
		// are skipped.
		try{
			// Runs before the base onActivityCreated so mcircuit, mTitles and mTagid are already
			// filled when it runs.
			initTitles();
	        super.onActivityCreated(savedInstanceState);
	        
	        setOnClickListener(R.id.textview_today);
	        setOnClickListener(R.id.textview_week);
	        setOnClickListener(R.id.textview_month);
	        setOnClickListener(R.id.textview_year);
	        //展示当前用电
	        TextView tv = (TextView)setOnClickListener(R.id.textview_current);
	        tv.setText(R.string.envsaving_current_electric_using);
	        
	        //默认显示
	        defaultShow();
	        
	     	//注册广播
	    	Utils.registerIntentToReceiver(mReceiver, this.requireActivity(), new IntentFilter(MQTTAlert.class.toString()));			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// If registration was skipped, the unregister failure is caught and logged rather than
			// thrown.
			if(mReceiver != null)
				requireActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
	}
	
	@Override
	public void onClick(View v) {
		// Every branch, default included, forwards to the base handler; the switch adds no
		// per-button behaviour.
		switch (v.getId()) {
		case R.id.textview_today:
			super.onClick(v);
			break;
		case R.id.textview_week:
			super.onClick(v);
			break;
		case R.id.textview_month:
			super.onClick(v);
			break;
		case R.id.textview_year:
			super.onClick(v);
			break;
		case R.id.textview_current:
			//show current electric
			super.onClick(v);
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	@Override
	public List<ChartInfo> initChartDataList() {
		mChartInfos.clear();
		// The tablet setting picks the panel drawable set; chart i gets drawable i, in range
		// because mcircuit is at most 8.
		if(PerfSettingHelper.instance(getActivity()).loadTablet()){
			for (int i = 0; i < mcircuit; i++) {
				ChartInfo chartInfo = new ChartInfo(new ArrayList<ChartData>(), i, CHART_BTN_DRAWABLES_PANEL[i]);
				mChartInfos.add(chartInfo);
			}
		}
		else{
			for (int i = 0; i < mcircuit; i++) {
				ChartInfo chartInfo = new ChartInfo(new ArrayList<ChartData>(), i, CHART_BTN_DRAWABLES[i]);
				mChartInfos.add(chartInfo);
			}
		}
		return mChartInfos;
	}
	
	@Override
	public void publishToday() 
	{
		try {
			
			Map<String, JSONArray> map = ConfigData.instance().getElecDay();
			String data;
			Log.d(TAG, "today1:"+String.valueOf(map.size()));
	        // A circuit whose tag id has an entry is relabelled, converted and stored on chart i;
	        // circuits without one keep their earlier data. The chart repaints once after the
	        // loop.
	        for(int i=0; i < mcircuit; i++){
	            if(map.get(mTagid[i]) != null){
	            	data=parsedate("Day",map.get(mTagid[i]).toString());
 	               List<ChartData> charts = convertToAllChartData(data);
	                mChartInfos.get(i).data = charts;
	            }
	        }
			paintDataset();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }		

		
	}
	
	@Override
	public void publishWeek() 
	{

		try {	
				String data;
				Map<String, JSONArray> map = ConfigData.instance().getElecWeek();
				Log.d(TAG, "Week1:"+String.valueOf(map.size()));
		        // Same per-circuit flow as publishToday, using the week map and Week labels.
		        for(int i=0; i < mcircuit; i++){
		            if(map.get(mTagid[i]) != null){
		            	data=parsedate("Week",map.get(mTagid[i]).toString());
		            	List<ChartData> charts = convertToAllChartData(data);
		                mChartInfos.get(i).data = charts;
		            }
		        }

			   paintDataset();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

	}
	
	@Override
	public void publishMonth() {
		try 
		{

				String data;
				Map<String, JSONArray> map = ConfigData.instance().getElecMonth();
				Log.d(TAG, "getElecMonth: "+ConfigData.instance().getElecMonth().toString());
				Log.d(TAG, "Month1:"+String.valueOf(map.size()));
			
				// Same flow with the month map and Month labels.
				for(int i=0; i < mcircuit; i++){
		           if(map.get(mTagid[i]) != null){
		                Log.d(TAG, "monthChart: "+map.get(mTagid[i]).toString());
		        		data=parsedate("Month",map.get(mTagid[i]).toString());
			            List<ChartData> charts = convertToAllChartData(data);
			            mChartInfos.get(i).data = charts;
		            }
		        }

				paintDataset();
		} catch (Exception e) 
		{
			Log.e(TAG, e.getMessage());
		}
    }
	
	@Override
	public void publishYear()
	{
		try{
				Map<String, JSONArray> map = ConfigData.instance().getElecYear();
				Log.d(TAG, "getElecYear:"+ConfigData.instance().getElecYear().toString());
				Log.d(TAG, "Year1:"+String.valueOf(map.size()));
				String data;
				// Same flow with the year map and Year labels.
				for(int i=0; i < mcircuit; i++)
				{
		            if(map.get(mTagid[i]) != null){
		            	data=parsedate("Year",map.get(mTagid[i]).toString());
		            	List<ChartData> charts = convertToAllChartData(data);
		                mChartInfos.get(i).data = charts;
		            }
		        }
			   paintDataset();
		} catch (Exception e) 
		{
			Log.e(TAG, e.getMessage());
		}

	}

	public void initTitles()
	{
		mcircuit=0;

		// mc index 0 is never read and slots 1..8 feed the eight titles, so mc needs at least nine
		// entries. Example: with only mc[2] and mc[5] set, mcircuit is 2 and slots 0 and 1 hold
		// them.
		ConfigData.DeviceState[] mc = ConfigData.instance().getElectricClocks(ext);
		for(int i=0; i < mTitles.length; i++){
			// Present circuits are packed in order into the first mcircuit slots, so loops over
			// 0..mcircuit-1 see them with no gaps.
			if(mc[i+1] != null)
			{
				mTitles[mcircuit]=mc[i+1].desc;
				mTagid[mcircuit]=mc[i+1].tagId;
				mcircuit++;
			}
				
		}
	}
	
	@Override
	public String[] getTitleNames()
	{
		// Returns the field itself; only the first getCurcuitNum() slots belong to present
		// circuits.
		return mTitles;
	}
	@Override
	public int getCurcuitNum(){
		return mcircuit;
	}
	
	@Override
	public String[] getTagid()
	{
		return mTagid;
	}
	
	@Override
	public boolean[] getTagidSel()
	{
		return mTagidSel;
	}

	@Override
	public String getWhichMeter() {
		return mType;
	}

	private String[] mTitles = {	
			"迴路一",
			"迴路二",
			"迴路三",
			"迴路四",
			"迴路五",
			"迴路六",
			"迴路七",
			"迴路八"
	};
	/**
	 * All false, and nothing in this class changes it.
	 */
	private boolean[] mTagidSel = {false, false,false,false,false, false,false,false};

	
	/**
	 * Matches the action against MQTTAlert.class.toString(), the string used for the filter, and
	 * refreshes only while getCurshow() returns 1.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intentSource) {
			String strAction = intentSource.getAction();
			
			if(strAction.equals(MQTTAlert.class.toString())){
				Log.d(TAG,"Ecurshow:"+String.valueOf(curshow));
				if(getCurshow()==1){
					Log.d(TAG,"show");
					refreshCurrent();
				}
			}
		}
	};
	
	/**
	 * Rewrites dates in the JSON text into chart axis labels. Each 'x' found past index 0 marks a
	 * 14-character date starting four characters later: year at 0-3, month-day at 5-9, day at 8-9,
	 * month at 5-6, hour at 11-12. The 13 characters from i+4 are swapped for the label;
	 * String.replace rewrites every identical occurrence.
	 */
	public  String parsedate(String M ,String data1)
	{
		int i=0;
		String data=data1;
		if(M.equals("Day"))
		{
			int p;
			int count=0;
			// i moves to the match and then one past it, so the next search starts after this 'x'
			// even though the replacement changed the length.
			while(data.indexOf('x',i)>0)
			{
				p=data.indexOf('x',i);
				// The first match, found while i is still 0, always gets the full label.
				if(i==0)
				{
					i=p;
					String date=data.substring(i+4, i+18);
					//YYYY / MM-DD / HH
					String after=date.substring(0,4)+"\n"+date.substring(5,10)+"\n"+date.substring(11,13);
					data=data.replace(data.substring(i+4,i+17), after);
				}
				else{
					i=p;
					
					// count is the zero-based point number, so points 0, 6, 12 and so on get the
					// full label and the rest only the hour.
					String date=data.substring(i+4, i+18);
					String after;
					//full label on every sixth point
					if(count%6==0){
						//YYYY / MM-DD / HH
						after=date.substring(0,4)+"\n"+date.substring(5,10)+"\n"+date.substring(11,13);
					}
					else
					{
						//HH
						after=date.substring(11,13);
					}
					
					data=data.replace(data.substring(i+4,i+17), after);
				}
				
				i=i+1;
				count++;
			}
		}
		else if(M.equals("Week"))
		{
			int p;
			int count=0;

			while(data.indexOf('x',i)>0)
			{
				p=data.indexOf('x',i);
				if(i==0)
				{
					i=p;
					String date=data.substring(i+4, i+18);
					//YYYY / MM-DD
					String after=date.substring(0,4)+"\n"+date.substring(5,10);
					data=data.replace(data.substring(i+4,i+17), after);
				}
				else{
					i=p;
					
					// Odd-numbered points show only the day, so full labels fall on points 0, 2, 4
					// and so on.
					String date=data.substring(i+4, i+18);
					String after;
					//full label on every second point
					if(count%2==1){
						//DD
						after=date.substring(8,10);
					}
					else
					{
						//YYYY / MM-DD
						after=date.substring(0,4)+"\n"+date.substring(5,10);
					}

					data=data.replace(data.substring(i+4,i+17), after);
				}
				
				i=i+1;
				count++;
			}
		}
		else if(M.equals("Month"))
		{
			int p;
			int count=0;

			while(data.indexOf('x',i)>0)
			{
				p=data.indexOf('x',i);
				if(i==0)
				{
					i=p;
					String date=data.substring(i+4, i+18);
					//YYYY / MM-DD
					String after=date.substring(0,4)+"\n"+date.substring(5,10);
					data=data.replace(data.substring(i+4,i+17), after);
				}
				else{
					i=p;
					
					// Year and month-day every sixth point, the day alone otherwise.
					String date=data.substring(i+4, i+18);
					String after;
					//full label on every sixth point
					if(count%6==0){
						//YYYY / MM-DD
						after=date.substring(0,4)+"\n"+date.substring(5,10);
					}
					else
					{
						//DD
						after=date.substring(8,10);
					}

					data=data.replace(data.substring(i+4,i+17), after);

				}
				
				i=i+1;
				count++;
			}

		}
		else if(M.equals("Year"))
		{
			int p;
			int count=0;

			while(data.indexOf('x',i)>0)
			{
				p=data.indexOf('x',i);
				if(i==0)
				{
					i=p;
					String date=data.substring(i+4, i+18);
					//YYYY / MM
					String after=date.substring(0,4)+"\n"+date.substring(5,7);
					data=data.replace(data.substring(i+4,i+17), after);
				}
				else{
					i=p;
					
					// Odd points show only the month; even points show year and month.
					String date=data.substring(i+4, i+18);
					String after;
					//full label on every second point
					if(count%2==1){
						//MM
						after=date.substring(5,7);
					}
					else
					{
						//YYYY / MM
						after=date.substring(0,4)+"\n"+date.substring(5,7);
					}

					data=data.replace(data.substring(i+4,i+17), after);

				}
				
				i=i+1;
				count++;
			}

		}
		
		
		// data1 comes back unchanged for an unknown M or when no 'x' lies past index 0.
		return data;
		
	}
	
	
}
