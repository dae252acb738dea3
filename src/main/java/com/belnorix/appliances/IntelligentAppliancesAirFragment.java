/*
 * Displays and controls one unit, chosen by dongleId, from the entry ConfigData.getAirMap returns
 * for that id. onActivityCreated binds the views, fills them from that entry and attaches
 * listeners. User changes to power, mode, speed and temperature go through
 * IntelligentAppliancesMainActivity.write with "01" and a second code that names the setting. A
 * RECEIVER_AIRDATA_REFRESH broadcast makes refreshAirData redraw from ConfigData, and while the
 * unit is off the temperature, mode and speed controls are disabled. dongleId survives recreation
 * through the saved-instance Bundle.
 */
package com.belnorix.appliances;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;
import com.triggertrap.seekarc.SeekArc;

public class IntelligentAppliancesAirFragment extends TabBaseFragment {
	private static final String TAG = "IntelligentAppliancesAirFragment";

	private Spinner mSpinnerMode;
	private ArrayAdapter<String> modeList;
	private String[] mAirMode = {"冷氣","除濕","送風","自動"};
	private RangeBar mSeekBar;
	private TextView mSpeedTitle;
	private TextView mSpeedValue;
	private TextView mSeekArcKey;
	private TextView mSeekArcValue;
	private TextView mSeekArcUnit;
	private TextView mModeTitle;
	private TextView mOnoffValue;
	private TextView mInsideTempValue;
	private Button mAirOn;
	private Button mAirOff;
	private Button speedAuto;
	private SeekArc mSeekArc;
	private String uuid = "98466744-A99A-42ED-AC95-18A49C4A34BE";
	/**
	 * Action that a sender broadcasts to make this fragment redraw; mReceiver answers it by
	 * calling refreshAirData.
	 */
	public static final String RECEIVER_AIRDATA_REFRESH = "IntelligentAppliancesAirFragment.RECEIVER_AIRDATA_REFRESH";
	
	/**
	 * Swallows the first onItemSelected call after the listener is attached, so that one initial
	 * callback does not send a write.
	 */
	private boolean isSpinnerInitial = true;
	/**
	 * Speed tick range: the bar has ticks 1 to 3, so pin index 0 stands for speed 1 and index 2
	 * for speed 3.
	 */
	private int AIR_SPEED_MIN=1;
	private int AIR_SPEED_MAX=3;
	private String dongleId;
	
	/**
	 * IntelligentAppliancesAirMainFragment uses this constructor. The no-argument one leaves
	 * dongleId null until onCreate restores it from a saved Bundle.
	 */
	public IntelligentAppliancesAirFragment(String dongleId) {
		this.dongleId = dongleId;
	}

	public IntelligentAppliancesAirFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the id comes back under the "dongleId" key written in onSaveInstanceState;
		// the current value is the fallback if the key is absent.
		if (savedInstanceState != null)
			dongleId = savedInstanceState.getString("dongleId", dongleId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("dongleId", dongleId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_8_1_appliances_air, container, false);		
		return ret;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "setup main");
		// When ConfigData has no instance yet, it is created from the activity, the thread waits
		// 1500 ms, and the activity is finished and MainActivity started in its place.
		if (ConfigData.instance() == null) {
			Log.d(TAG, "start ConfigData null 0");
			
			ConfigData.init(getActivity());
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
			requireActivity().finish();
			requireActivity().startActivity(new Intent(getActivity(), MainActivity.class));
		}
		
		// Registered here and unregistered in onDestroy; every matching broadcast calls
		// refreshAirData.
		Utils.registerIntentToReceiver(mReceiver, requireActivity(), new IntentFilter(RECEIVER_AIRDATA_REFRESH));
		
		mSeekBar = (RangeBar)getView().findViewById(R.id.seekbar_air);
		mSeekArc = (SeekArc)getView().findViewById(R.id.seekArc);
		mSeekArcValue = (TextView)getView().findViewById(R.id.textview_seek_value);
		mSeekArcKey = (TextView)getView().findViewById(R.id.textview_seek_key);
		mSeekArcUnit = (TextView)getView().findViewById(R.id.textview_seek_unit);
		mOnoffValue = (TextView)getView().findViewById(R.id.textview_value_onoff);
		mSpeedTitle = (TextView)getView().findViewById(R.id.textview_speed_title);
		mSpeedValue = (TextView)getView().findViewById(R.id.textview_air_speed);
		// onClick below handles the ids of the auto-speed, open and close buttons looked up here.
		speedAuto = (Button)setOnClickListener(R.id.button_speed_auto);
		mInsideTempValue = (TextView)getView().findViewById(R.id.textview_value_temperature);
		mAirOn = (Button)setOnClickListener(R.id.button_value_open);
		mAirOff = (Button)setOnClickListener(R.id.button_value_close);
		mModeTitle = (TextView)getView().findViewById(R.id.textview_mode_title);
		mSpinnerMode = (Spinner)getView().findViewById(R.id.spinner_air_mode);

		// display
		mOnoffValue.setText(ConfigData.instance().getAirMap(this.dongleId).onoff ? "開":"關");
		// The values, adapter and listeners are set up whatever the unit's state, so that the
		// controls write once a report turns it on; while it is off they are disabled and greyed.
		{
			enableSeekArc();
			enableSpinner();
			enableSeekBar();
			//pick changing of SeekArc
			mSeekArc.setProgress(ConfigData.instance().getAirMap(this.dongleId).airTemp-16);
	  		mSeekArcValue.setText(""+(int)ConfigData.instance().getAirMap(this.dongleId).airTemp);
			mSeekArc.setOnSeekArcChangeListener(new SendSeekArcDeviceValue());
			
			
			modeList = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item,mAirMode);
			mSpinnerMode.setAdapter(modeList);
			// Stored modes index mAirMode, so a mode of 4 or more selects index 0; mode 2 also
			// disables the temperature arc.
			if(ConfigData.instance().getAirMap(this.dongleId).mode < mAirMode.length)
			{
				mSpinnerMode.setSelection(ConfigData.instance().getAirMap(this.dongleId).mode);
				 
				if(ConfigData.instance().getAirMap(this.dongleId).mode ==2)
				{	
					disableSeekArc();
				}
					
			}
			else
			{
				mSpinnerMode.setSelection(0);
			}
			
			mSpinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				  public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
					// Every selection after the first writes the chosen index with second code
					// "01", e.g. picking the fourth label sends 3.
					if(!isSpinnerInitial)
					{
						IntelligentAppliancesMainActivity.write(dongleId, "01", "01", arg2);
						return;
					}
					isSpinnerInitial = false;
				}			
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}					
					
			});
			
			mSeekBar.setTickInterval(1);
			mSeekBar.setTickStart(AIR_SPEED_MIN);
			mSeekBar.setTickEnd(AIR_SPEED_MAX);
			// Speed 0 puts the right pin at index 0 and shows "自動"; a speed n above 0 puts it at
			// index n-1, so speed 2 gives index 1 and the label "2". A negative speed matches
			// neither branch and leaves the bar as it was.
			if(ConfigData.instance().getAirMap(this.dongleId).speed == 0){
				mSeekBar.setRangePinsByIndices(0, ConfigData.instance().getAirMap(this.dongleId).speed);
				mSpeedValue.setText("自動");
			}
			else if(ConfigData.instance().getAirMap(this.dongleId).speed > 0){
				mSeekBar.setRangePinsByIndices(0, ConfigData.instance().getAirMap(this.dongleId).speed-1);
				mSpeedValue.setText(""+ConfigData.instance().getAirMap(this.dongleId).speed);
			}
						
			mSeekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
				@Override
				public void onStopTrackingTouch(RangeBar rangeBar, int leftPinIndex,int rightPinIndex, String leftPinValue, String rightPinValue) {
					// Turns the pin index back into a speed: index 0 sends 1 and index 2 sends 3,
					// with second code "02".
					int intSpeedSeek = AIR_SPEED_MIN + rightPinIndex;
					IntelligentAppliancesMainActivity.write(dongleId, "01", "02", intSpeedSeek);
				}
				@Override
				public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {

				}
				@Override
				public void onStartTrackingTouch(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
				}
			});
			
			//temperature
			mInsideTempValue.setText(""+(int)ConfigData.instance().getAirMap(this.dongleId).indoorTemp);
			
		}
		// Runs last, so an off unit ends with all three control groups disabled even though the
		// setup above enabled them.
		if(!ConfigData.instance().getAirMap(this.dongleId).onoff)
		{
			disableSeekArc();
			disableSpinner();
			disableSeekBar();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A failure to unregister is logged under TAG, not thrown.
		try {
			if (mReceiver != null) {
				requireActivity().unregisterReceiver(mReceiver);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
	}
	
	@Override	
	public void onClick(View v)
	{
		 // The power buttons write 1 for open and 0 for close with second code "00". The auto
		 // button writes speed 0 with code "02", the value the speed display shows as "自動".
		 int id = v.getId();
		 if(id == R.id.button_value_open){
		    	IntelligentAppliancesMainActivity.write(dongleId, "01", "00", 1);
		    }
		    else if(id == R.id.button_value_close){
		    	IntelligentAppliancesMainActivity.write(dongleId, "01", "00", 0);
		    }
		    else if(id == R.id.button_speed_auto){
		    	IntelligentAppliancesMainActivity.write(dongleId, "01", "02", 0);
		    }
		
	}
	
	/**
	 * Created with the fragment, so it is never null; it ignores intents whose action is not
	 * RECEIVER_AIRDATA_REFRESH.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (RECEIVER_AIRDATA_REFRESH.equals(intent.getAction())) {
				refreshAirData();
			}
		}
	};
	
	/**
	 * Redraws from ConfigData using the same rules as the display block in onActivityCreated. The
	 * two must be kept in step. This method does not create the adapter or listeners: onActivityCreated
	 * does, for a unit that is on or off.
	 */
	public void refreshAirData() {
		// display
		mOnoffValue.setText(ConfigData.instance().getAirMap(this.dongleId).onoff ? "開":"關");
		// For an off unit only the enabled state changes; the temperature, mode, speed and indoor
		// values keep what was last drawn.
		if(ConfigData.instance().getAirMap(this.dongleId).onoff)
		{
			enableSeekArc();
			enableSpinner();
			enableSeekBar();
			//pick changing of SeekArc
			mSeekArc.setProgress(ConfigData.instance().getAirMap(this.dongleId).airTemp-16);
	  		mSeekArcValue.setText(""+(int)ConfigData.instance().getAirMap(this.dongleId).airTemp);
			
			// Same rule as setup: a mode of 4 or more selects index 0, and mode 2 turns the arc
			// off again right after it was enabled.
			if(ConfigData.instance().getAirMap(this.dongleId).mode < mAirMode.length)
			{
				mSpinnerMode.setSelection(ConfigData.instance().getAirMap(this.dongleId).mode);
				 
				if(ConfigData.instance().getAirMap(this.dongleId).mode ==2)
				{	
					disableSeekArc();
				}
					
			}
			else
			{
				mSpinnerMode.setSelection(0);
			}
			
			if(ConfigData.instance().getAirMap(this.dongleId).speed == 0){
				mSeekBar.setRangePinsByIndices(0, ConfigData.instance().getAirMap(this.dongleId).speed);
				mSpeedValue.setText("自動");
			}
			else if(ConfigData.instance().getAirMap(this.dongleId).speed > 0){
				mSeekBar.setRangePinsByIndices(0, ConfigData.instance().getAirMap(this.dongleId).speed-1);
				mSpeedValue.setText(""+ConfigData.instance().getAirMap(this.dongleId).speed);
			}

			//temperature
			mInsideTempValue.setText(""+(int)ConfigData.instance().getAirMap(this.dongleId).indoorTemp);
			
		}
		else
		{
			disableSeekArc();
			disableSpinner();
			disableSeekBar();
		}
	}
	
	/**
	 * Greys the arc and its three labels and stops input. enableSeekArc undoes this with full
	 * alpha and yellow text; the spinner and speed groups use white when enabled.
	 */
	public void disableSeekArc()
	{
		mSeekArc.setEnabled(false);
		mSeekArc.setAlpha(0.25f);
		mSeekArcKey.setTextColor(getResources().getColor(R.color.gray));
		mSeekArcValue.setTextColor(getResources().getColor(R.color.gray));
		mSeekArcUnit.setTextColor(getResources().getColor(R.color.gray));
	}
	public void enableSeekArc()
	{
		mSeekArc.setEnabled(true);
		mSeekArc.setAlpha(1f);
		mSeekArcKey.setTextColor(getResources().getColor(R.color.yellow));
		mSeekArcValue.setTextColor(getResources().getColor(R.color.yellow));
		mSeekArcUnit.setTextColor(getResources().getColor(R.color.yellow));
	}
	public void disableSpinner()
	{
		mModeTitle.setTextColor(getResources().getColor(R.color.gray));
		mSpinnerMode.setEnabled(false);
		mSpinnerMode.setAlpha(0.25f);
	}
	public void enableSpinner()
	{
		mModeTitle.setTextColor(getResources().getColor(R.color.white));
		mSpinnerMode.setEnabled(true);
		mSpinnerMode.setAlpha(1f);
	}
	/**
	 * Unlike the other two disable methods, this one leaves the bar's alpha unchanged and only
	 * greys the texts.
	 */
	public void disableSeekBar()
	{
		mSpeedTitle.setTextColor(getResources().getColor(R.color.gray));
		mSeekBar.setEnabled(false);
		mSpeedValue.setTextColor(getResources().getColor(R.color.gray));
	}
	public void enableSeekBar()
	{
		mSpeedTitle.setTextColor(getResources().getColor(R.color.white));
		mSeekBar.setEnabled(true);
		mSpeedValue.setTextColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * Listener for the temperature arc. It shows progress+16 while the arc is dragged and logs and
	 * writes the final value in hex when the touch ends, e.g. progress 10 gives 26, sent as "1a".
	 */
	protected class SendSeekArcDeviceValue implements SeekArc.OnSeekArcChangeListener
	{
		/**
		 * The last progress seen by onProgressChanged, read when the touch ends. If a touch ends
		 * before any change reaches it, 0 is used and 16 is written.
		 */
		private int mArcProgress;
		
		public SendSeekArcDeviceValue()
		{
			
		}

		@Override
		public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) 
		{
			mSeekArcValue.setText(""+(progress+16));
			mArcProgress = progress;
		}

		@Override
		public void onStartTrackingTouch(SeekArc seekArc) 
		{
					
		}

		@Override
		public void onStopTrackingTouch(SeekArc seekArc) 
		{
			Log.d(TAG, "byteArcb: "+Integer.toHexString(mArcProgress+16));
			// Sends the temperature as an int with second code "03"; the hex form appears only in
			// the log.
			IntelligentAppliancesMainActivity.write(dongleId, "01", "03", mArcProgress+16);
		}
		
	}

}
