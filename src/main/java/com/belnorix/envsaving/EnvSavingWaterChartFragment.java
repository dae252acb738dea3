/*
 * Shows one water meter's consumption as a single-series chart with today, week, month and year
 * views, built on EnvSavingChartBaseFragment. initTitle finds the device whose ext matches this
 * fragment's extension and stores its description and tag id in slot 0 of the title and tag
 * arrays. Each publish method reads that period's map from ConfigData and takes the JSON array
 * stored under the tag id. It then relabels the dates with parsedate, converts the result into the
 * first chart entry and repaints. initChartDataList must already have run so that mChartInfos
 * holds its single entry, which matches getCurcuitNum returning 1.
 */
package com.belnorix.envsaving;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class EnvSavingWaterChartFragment extends EnvSavingChartBaseFragment {
    TextView mYDesc;

    /**
     * Only index 0 is ever written in this class, by initTitle; the other slots keep their initial
     * values, and the selection flags stay false.
     */
    private String[] mTitles = new String[] {"水量", "水量", "水量", "水量","水量", "水量" ,"水量", "水量"};
    private String[] mTagid = new String[8];
    private boolean[] mTagidSel = new boolean[] { false, false, false, false,false, false, false, false };
 
    String mType;
    /**
     * Extension of the meter to chart; it stays 0 after the no-argument constructor unless a saved
     * state restores it.
     */
    int ext;

	@Override
	public int getCurcuitNum() {
		return 1;
	}     
    
    public EnvSavingWaterChartFragment() {
    	mType="Water";
    }

    /**
     * A fragment recreated by the system goes through the no-argument constructor instead, so ext
     * is also written to the instance state to survive recreation.
     */
    public EnvSavingWaterChartFragment(int extension) {
    	mType="Water";
    	ext = extension;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores ext, falling back to the current value if the key is missing.
        if (savedInstanceState != null)
            ext = savedInstanceState.getInt("ext", ext);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ext", ext);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	boolean isLoadTablet=PerfSettingHelper.instance(getActivity()).loadTablet();
    	if (isLoadTablet)
    		return inflater.inflate(R.layout.fragment_4_1_1_envsense_chart_panel, container,false);
    	else
    		return inflater.inflate(R.layout.fragment_4_1_1_envsense_chart, container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
 	    
    	// If the configuration singleton is gone, it is re-initialised, the thread waits one
    	// second and the app restarts at MainActivity. The method then returns before titles,
    	// listeners or data are set up.
    	if (ConfigData.instance()==null)
         {
         	Log.d("xyz","start ConfigData null");
         	ConfigData.init(getActivity());
         	 try {
                 Thread.sleep(1000);
               } catch (InterruptedException e) {
                 e.printStackTrace();
               } 
     		getActivity().finish();
     		getActivity().startActivity(new Intent(getActivity(),MainActivity.class));
         	super.onActivityCreated(savedInstanceState);
         	return;
         }

         // Runs ahead of the base setup, so mTitles and mTagid are already filled when that setup
         // executes.
         initTitle();

         super.onActivityCreated(savedInstanceState);
     
        setOnClickListener(R.id.textview_today);
        setOnClickListener(R.id.textview_week);
        setOnClickListener(R.id.textview_month);
        setOnClickListener(R.id.textview_year);
        
		// The current-value view is wired like the period buttons but then disabled and emptied.
		TextView textView = (TextView) setOnClickListener(R.id.textview_current);
		textView.setEnabled(false);
		textView.setText("");
        defaultShow();
    }


    @Override
    public void onStart() {
        super.onStart();
     
    }
    
    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
    
    @Override
    public List<ChartInfo> initChartDataList() {
    	// Clearing first means repeated calls leave exactly one entry, index 0, which every
    	// publish method writes into.
    	mChartInfos.clear();

        boolean isLoadTablet=PerfSettingHelper.instance(this.getActivity()).loadTablet();
        if (isLoadTablet)
        	mChartInfos.add(new ChartInfo(new ArrayList<>(), 0, R.drawable.drawable_btn_circuit0_panel));
        else
        	mChartInfos.add(new ChartInfo(new ArrayList<>(), 0, R.drawable.drawable_btn_circuit0));
  	  	
    	return mChartInfos;
    }        
    
    @Override
    public void publishToday() {
   	 
     try{	  	   
 		 
 		    Map map=ConfigData.instance().getWaterDay();
 		    Log.d("xyz","today1:" + String.valueOf(map.size()));
 		    String str=null;
 		    
 		    
 		    // If nothing is stored under the tag id, entry 0 keeps its previous data but
 		    // paintDataset still redraws. An exception, such as a value that is not a JSONArray,
 		    // is printed and skips the repaint.
 		    if (map.get(mTagid[0])!=null){
 		       str=parsedate("Day",((JSONArray) map.get(mTagid[0])).toString());            		
     		   mChartInfos.get(0).data=convertToAllChartData(str);
     		   Log.d("xyz",String.valueOf(0) + "--"+str);
 		    }
 		    
       	   paintDataset();
   	 
         	
        } catch (Exception e) {
      	  	e.printStackTrace();
        }
    }
    
    @Override
    public void publishWeek() {
    	try{
		 
		    // Same flow as publishToday, using the week map and Week labels.
		    Map map=ConfigData.instance().getWaterWeek();
		    Log.d("xyz","Week1:" + String.valueOf(map.size()));
		    String str=null;
		    
		    
		    if (map.get(mTagid[0])!=null){
		       str=parsedate("Week",((JSONArray) map.get(mTagid[0])).toString());            		
  		       mChartInfos.get(0).data=convertToAllChartData(str);
  		       Log.d("xyz",String.valueOf(0) + "--"+str);
		    }
		    
    	   paintDataset();
    	 
	        	
	   } catch (Exception e) {
	 	  	e.printStackTrace();
	   }
    }
    
    @Override
    public void publishMonth() {
    	try{
		 
		    // Same flow as publishToday, using the month map and Month labels.
		    Map map=ConfigData.instance().getWaterMonth();
		    Log.d("xyz","Month1:" + String.valueOf(map.size()));
		    String str=null;
		    
		    if (map.get(mTagid[0])!=null){
		       str=parsedate("Month",((JSONArray) map.get(mTagid[0])).toString());

		       mChartInfos.get(0).data=convertToAllChartData(str);
		       Log.d("xyz",String.valueOf(0) + "--"+str);
		    }
		    
    	   paintDataset();
    	 
	        	
	   } catch (Exception e) {
	 	  	e.printStackTrace();
	   }
    }
    
    @Override
    public void publishYear() {
    	try{

		 
		    // Same flow as publishToday, using the year map and Year labels.
		    Map map=ConfigData.instance().getWaterYear();
		    Log.d("xyz","Year1:" + String.valueOf(map.size()));
		    String str=null;
		    
		    if (map.get(mTagid[0])!=null){
		       str=parsedate("Year",((JSONArray) map.get(mTagid[0])).toString());            		
 		       mChartInfos.get(0).data=convertToAllChartData(str);
 		       Log.d("xyz",String.valueOf(0) + "--"+str);
		    }
		    
   	   paintDataset();
 	 
	        	
	   } catch (Exception e) {
	 	  	e.printStackTrace();
	   }
    }
    
    public void initTitle() {
 			    	
  		// Takes the first device from the 40401 list whose ext equals this fragment's ext. If none
  		// matches, slot 0 keeps its default title and no tag id.
  		List<ConfigData.DeviceState> water_detect=ConfigData.instance().getAllDeviceFromCID(40401);  
  		
  		for (int i=0;i<water_detect.size();i++){
  			
  			if (water_detect.get(i).ext==ext){
  				mTitles[0]=water_detect.get(i).desc;
  				mTagid[0]=water_detect.get(i).tagId;
  				break;
  			}
  		
  		}

    }
    

    @Override
    public String[] getTitleNames() {
  	  return mTitles;
    }

    @Override
    public String[] getTagid(){
  	  return mTagid;
    }   
    
    @Override
    public boolean[] getTagidSel() {
  	  return mTagidSel;
    }
    
    @Override
    public String getWhichMeter() {
  	  return mType;
    }
    
    // Shortens the date after each "x" key into chart axis labels, keeping the full date only on some points
	public String parsedate(String pType,String str){
		// Every branch reads the 14 characters that start four past each 'x' as a date laid out
		// yyyy-MM-dd HH and replaces their first 13 with a shorter label. String.replace swaps
		// every occurrence of that text, not only the one at this position.
		if (pType.equals("Day")){
			int cur;
			int pre=0;
			String date;
			String data1;
			
			for (int i=0;;i++){
				
				if (i==0){
					
					pre=str.indexOf('x',pre);
					// If there is no 'x', or the first one is at index 0, the string is returned
					// untouched.
					if (pre<=0) break;
					date=str.substring(pre+4,pre+18);
					// Day: the first point and every sixth one (i = 6, 12, ...) get year, MM-dd
					// and hour on three lines; the other points show only HH.
					data1=date.substring(0,4) + '\n' + date.substring(5,10)+ '\n' + date.substring(11,13);
					str=str.replace(str.substring(pre+4,pre+17), data1);

				}else{
					// Searching from pre+1 works because the label just written starts after pre
					// and is no longer than the text it replaced.
					cur=str.indexOf('x',pre+1);
					if (cur>0){
						pre=cur;
						date=str.substring(pre+4,pre+18);
						if (i%6==0){
							data1=date.substring(0,4) + '\n' + date.substring(5,10)+ '\n' + date.substring(11,13);
						}else{
							data1=date.substring(11,13);
						}
						str=str.replace(str.substring(pre+4,pre+17), data1);
					}else break;
					
				}		
				
			}
			
		}else if (pType.equals("Week")){
			int cur;
			int pre=0;
			String date;
			String data1;
			
			for (int i=0;;i++){
				
				if (i==0){
					
					pre=str.indexOf('x',pre);
					if (pre<=0) break;
					date=str.substring(pre+4,pre+18);
					// Week: the first point and even-numbered points show the year over MM-dd, and
					// odd-numbered points show only the day dd.
					data1=date.substring(0,4) + '\n' + date.substring(5,10);
					str=str.replace(str.substring(pre+4,pre+17), data1);

				}else{
					cur=str.indexOf('x',pre+1);
					if (cur>0){
						pre=cur;
						date=str.substring(pre+4,pre+18);
						if (i%2==0){
							data1=date.substring(0,4) + '\n' + date.substring(5,10);
						}else{
							data1=date.substring(8,10);
						}
						str=str.replace(str.substring(pre+4,pre+17), data1);
					}else break;
					
				}		
				
			}
		}else if (pType.equals("Month")){
			int cur;
			int pre=0;
			String date;
			String data1;
			
			for (int i=0;;i++){
				
				if (i==0){
					
					pre=str.indexOf('x',pre);
					if (pre<=0) break;
					date=str.substring(pre+4,pre+18);
					// Month: the first point and every sixth one show the year over MM-dd, and all
					// other points show only dd.
					data1=date.substring(0,4) + '\n' + date.substring(5,10);
					str=str.replace(str.substring(pre+4,pre+17), data1);

				}else{
					cur=str.indexOf('x',pre+1);
					if (cur>0){
						pre=cur;
						date=str.substring(pre+4,pre+18);
						if (i%6==0){
							data1=date.substring(0,4) + '\n' + date.substring(5,10);
						}else{
							data1=date.substring(8,10);
						}
						str=str.replace(str.substring(pre+4,pre+17), data1);
					}else break;
					
				}		
				
			}
			
		}else if (pType.equals("Year")){
			int cur;
			int pre=0;
			String date;
			String data1;
			
			for (int i=0;;i++){
				
				if (i==0){
					
					pre=str.indexOf('x',pre);
					if (pre<=0) break;
					date=str.substring(pre+4,pre+18);
					// Year labels drop the day: the first and even-numbered points show the year
					// over MM, and odd-numbered points show MM alone.
					data1=date.substring(0,4) + '\n' + date.substring(5,7);
					str=str.replace(str.substring(pre+4,pre+17), data1);
										

				}else{
					cur=str.indexOf('x',pre+1);
					if (cur>0){
						pre=cur;
						date=str.substring(pre+4,pre+18);
						if (i%2==0){
							data1=date.substring(0,4) + '\n' + date.substring(5,7);
						}else{
							data1=date.substring(5,7);
						}
						str=str.replace(str.substring(pre+4,pre+17), data1);
					}else break;
					
				}		
				
			}
		}else return str;
		// Unknown types return the string unchanged in the branch above; known types return the
		// relabelled string.
		return str;
	}



}
