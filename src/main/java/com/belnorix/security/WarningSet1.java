/*
 * Shows the alert-duration choices for one gas detector, picked by its index gasNum in
 * ConfigData's gas detector list. A click on one of the three buttons publishes that duration over
 * MQTT, along with the detector's tagId. The buttons' selected state comes only from ConfigData:
 * refreshAlertTime runs once on creation and again whenever the MQTTGasAlertTime broadcast
 * arrives. onClick also swaps the button backgrounds right away, using drawables that match the
 * tablet or phone layout chosen in onCreateView.
 */
package com.belnorix.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTGasAlertTime;
import com.belnorix.temp.ConfigData;

public class WarningSet1 extends TabBaseFragment {
	private final static String TAG = "WarningSet1";
	/**
	 * Index into ConfigData's gas detector list. It is saved in onSaveInstanceState and restored
	 * in onActivityCreated because the framework recreates fragments through the no-arg
	 * constructor, which leaves it 0.
	 */
	public int gasNum;
	private final static String KEY_GAS_NUM = "gasNum";
	public WarningSet1(){
	}
	public WarningSet1(int num){
		gasNum = num;
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_GAS_NUM, gasNum);
	}
	/**
	 * Pairs a preset duration with its button id; btn stays null until onActivityCreated binds it.
	 */
	class TimeBtnInfo {
		public TimeBtnInfo(int t, int id) {
			time = t;
			rid = id;
		}

		int time;
		int rid;
		Button btn;
	}

	/**
	 * Durations are built as hours*60*60 + minutes*60, giving 3600, 5400 and 7200. The array order
	 * matches buttons 1–3 and the indices onClick passes to setAlertTime.
	 */
	private TimeBtnInfo mAlertTimes[] = {
			new TimeBtnInfo(1 * 60 * 60, R.id.button_continue_time1),
			new TimeBtnInfo(1 * 60 * 60 + 30 * 60,
					R.id.button_continue_time2),
			new TimeBtnInfo(2 * 60 * 60, R.id.button_continue_time3), };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onClick reads the same tablet preference to choose background drawables that fit
		// whichever layout is inflated here.
		if(PerfSettingHelper.instance(getActivity()).loadTablet())
			return inflater.inflate(R.layout.gasflow_alert_setting_content_panel, container, false);		
		else
			return inflater.inflate(R.layout.fragment_2_1_4_warning_set, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAS_NUM)) {
			gasNum = savedInstanceState.getInt(KEY_GAS_NUM);
		}
		// If ConfigData is not ready, it is initialised, the thread waits one second, and
		// MainActivity is restarted; the rest of this method still runs in the same call.
		if (ConfigData.instance() == null) {

			Log.d(TAG, "start ConfigData null w");
			ConfigData.init(getActivity());
			
			//sleep 1 second, ConfigData will be initialized, finish current activity
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
			requireActivity().finish();
			requireActivity().startActivity(new Intent(requireActivity(),MainActivity.class));
			
		}
		// The buttons must be bound before refreshAlertTime, which dereferences info.btn.
		mAlertTimes[0].btn = (Button) setOnClickListener(R.id.button_continue_time1);
		mAlertTimes[1].btn = (Button) setOnClickListener(R.id.button_continue_time2);
		mAlertTimes[2].btn = (Button) setOnClickListener(R.id.button_continue_time3);
		refreshAlertTime();
		// The action is Class.toString(), which is "class " followed by the fully qualified name,
		// so a broadcast must use that exact string to reach mReceiver.
		Utils.registerIntentToReceiver(mReceiver, requireActivity(), new IntentFilter(MQTTGasAlertTime.class.toString()));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Exceptions from requireActivity on a detached fragment, or from unregistering, are
			// logged and not rethrown.
			if (mReceiver != null) {
				requireActivity().unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return;
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MQTTGasAlertTime.class.toString().equals(intent.getAction())) {
				refreshAlertTime();
			}
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The backgrounds change even when setAlertTime skips publishing. The selected flag itself
		// changes only through refreshAlertTime.
		if (id == R.id.button_continue_time1) {
			setAlertTime(0);			
			if(PerfSettingHelper.instance(getActivity()).loadTablet()){

				mAlertTimes[0].btn.setBackgroundResource(R.drawable.std_controlbtn05_click_panel);
				mAlertTimes[1].btn.setBackgroundResource(R.drawable.std_controlbtn05_panel);
				mAlertTimes[2].btn.setBackgroundResource(R.drawable.std_controlbtn05_panel);
			}
			else{	
				mAlertTimes[0].btn.setBackgroundResource(R.drawable.bg_control_btn_select);
				mAlertTimes[1].btn.setBackgroundResource(R.drawable.bg_control_btn_disable);
				mAlertTimes[2].btn.setBackgroundResource(R.drawable.bg_control_btn_disable);
			}	
		} else if (id == R.id.button_continue_time2) {
			setAlertTime(1);
			if(PerfSettingHelper.instance(getActivity()).loadTablet()){	
				mAlertTimes[1].btn.setBackgroundResource(R.drawable.std_controlbtn05_click_panel);
				mAlertTimes[0].btn.setBackgroundResource(R.drawable.std_controlbtn05_panel);			
				mAlertTimes[2].btn.setBackgroundResource(R.drawable.std_controlbtn05_panel);
			}
			else{	
				mAlertTimes[1].btn.setBackgroundResource(R.drawable.bg_control_btn_select);			
				mAlertTimes[0].btn.setBackgroundResource(R.drawable.bg_control_btn_disable);			
				mAlertTimes[2].btn.setBackgroundResource(R.drawable.bg_control_btn_disable);
			}	
		} else if (id == R.id.button_continue_time3) {
			setAlertTime(2);
			if(PerfSettingHelper.instance(getActivity()).loadTablet()){	
				mAlertTimes[2].btn.setBackgroundResource(R.drawable.std_controlbtn05_click_panel);
				mAlertTimes[0].btn.setBackgroundResource(R.drawable.std_controlbtn05_panel);
				mAlertTimes[1].btn.setBackgroundResource(R.drawable.std_controlbtn05_panel);
			}
			else{	
				mAlertTimes[2].btn.setBackgroundResource(R.drawable.bg_control_btn_select);
				mAlertTimes[0].btn.setBackgroundResource(R.drawable.bg_control_btn_disable);
				mAlertTimes[1].btn.setBackgroundResource(R.drawable.bg_control_btn_disable);
			}	
		}
	}
	/**
	 * Button 2 (index 1) publishes 5400 together with this detector's tagId. If the button is
	 * already selected, its duration is already the stored value, so nothing is sent.
	 */
	public void setAlertTime(int index) {
		TimeBtnInfo info = mAlertTimes[index];
		String mactag = ConfigData.instance().getGasDetectData(gasNum).tagId;
		if (info.btn.isSelected())
			return;
		MQTTGasAlertTime.publish(mactag,info.time);
	}


	public void refreshAlertTime() {
		// Selects the button whose preset equals the stored alertTime. Any other value, such as
		// 1800, leaves all three unselected.
		int time = ConfigData.instance().getGasDetectData(gasNum).alertTime;
		Log.d(TAG, "alertString: " + time );
		for (TimeBtnInfo info : mAlertTimes) {
			boolean show = (info.time == time);
			info.btn.setSelected(show);
		}
	}

}
