/*
 * Lets the user pick the security exit-delay countdown (1, 3 or 5 minutes) and the alarm sound
 * duration (5 or 10 minutes, or unlimited), three buttons each. A click publishes the value over
 * MQTT. The highlighted buttons change only when a MQTTSecurityCountdownSet or
 * MQTTSecurityAlerttimeSet broadcast triggers a refresh from ConfigData's security data. Labels
 * are set in code for zhTW, zhCN and enUS; on tablets the buttons are also resized from the screen
 * width.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTSecurityAlerttimeSet;
import com.belnorix.mqtt.MQTTSecurityCountdownSet;
import com.belnorix.temp.ConfigData;

public class WarningTimeFragment extends TabBaseFragment {
	private final static String TAG = "WarningTimeFragment";
	/**
	 * Looked up in onActivityCreated only so their text can be localized.
	 */
	private TextView mdealytime,mwarningtime;
	private Button mdelaytime1,mdelaytime2,mdelaytime3,mwarningtime1,mwarningtime2,mwarningtime3;
	/**
	 * Pairs a preset value with its button id; btn stays null until onActivityCreated binds it.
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
	 * Countdown presets built as minutes*60: 60, 180 and 300.
	 */
	private TimeBtnInfo mCountDowns[] = { new TimeBtnInfo(1 * 60,
			R.id.button_delay_time1), new TimeBtnInfo(3 * 60,
			R.id.button_delay_time2), new TimeBtnInfo(5 * 60,
			R.id.button_delay_time3), };

	/**
	 * Alert presets: 300, 600 and -1.
	 */
	private TimeBtnInfo mAlertTimes[] = {
			new TimeBtnInfo(5 * 60, R.id.button_warning_time1),
			new TimeBtnInfo(10 * 60, R.id.button_warning_time2),
			// -1 means no time limit
			new TimeBtnInfo(-1, R.id.button_warning_time3), };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(PerfSettingHelper.instance(getActivity()).loadTablet())
			return inflater.inflate(R.layout.fragment_2_1_3_warning_time_panel, container, false);		
		else
			return inflater.inflate(R.layout.fragment_2_1_3_warning_time, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Same recovery as the other settings screens: ConfigData is initialised, the thread waits
		// a second and MainActivity restarts, while this method carries on below.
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
			requireActivity().startActivity(new Intent(getActivity(),MainActivity.class));
		}
		
		// getView() is non-null here because onCreateView returned the inflated layout.
		mdealytime = (TextView) getView().findViewById(R.id.textview_delay_time);
        mwarningtime = (TextView) getView().findViewById(R.id.textview_warning_time);
		mdelaytime1 = (Button) getView().findViewById(R.id.button_delay_time1);
		mdelaytime2 = (Button) getView().findViewById(R.id.button_delay_time2);
		mdelaytime3 = (Button) getView().findViewById(R.id.button_delay_time3);
		mwarningtime1 = (Button) getView().findViewById(R.id.button_warning_time1);
		mwarningtime2 = (Button) getView().findViewById(R.id.button_warning_time2);
		mwarningtime3 = (Button) getView().findViewById(R.id.button_warning_time3);
		// The saved language code chooses hard-coded text; any code other than these three keeps
		// the layout's own strings.
		if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhTW")) {
			mdealytime.setText("請設定外出時延遲開啟保全的時間:");
			mwarningtime.setText("請設定您警報聲響時間:");
			mdelaytime1.setText("1分鐘");
			mdelaytime2.setText("3分鐘");
			mdelaytime3.setText("5分鐘");
			mwarningtime1.setText("5分鐘");
			mwarningtime2.setText("10分鐘");
			mwarningtime3.setText("不限時");
		} else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhCN")) {
			mdealytime.setText("请设定外出时延迟开启保全的时间:");
			mwarningtime.setText("请设定您警报声响时间:");
			mdelaytime1.setText("1分钟");
			mdelaytime2.setText("3分钟");
			mdelaytime3.setText("5分钟");
			mwarningtime1.setText("5分钟");
			mwarningtime2.setText("10分钟");
			mwarningtime3.setText("不限时");
		} else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("enUS")) {
			mdealytime.setText("Set to open security when exit delay time:");
			mwarningtime.setText("Set to alert time:");
			mdelaytime1.setText("1min.");
			mdelaytime2.setText("3min.");
			mdelaytime3.setText("5min.");
			mwarningtime1.setText("5min.");
			mwarningtime2.setText("10min.");
			mwarningtime3.setText("Any time");
			
		}


		// The buttons must be bound before the tablet resizing and the refresh calls below, which
		// all use info.btn.
		mCountDowns[0].btn = (Button) setOnClickListener(R.id.button_delay_time1);
		mCountDowns[1].btn = (Button) setOnClickListener(R.id.button_delay_time2);
		mCountDowns[2].btn = (Button) setOnClickListener(R.id.button_delay_time3);
		mAlertTimes[0].btn = (Button) setOnClickListener(R.id.button_warning_time1);
		mAlertTimes[1].btn = (Button) setOnClickListener(R.id.button_warning_time2);
		mAlertTimes[2].btn = (Button) setOnClickListener(R.id.button_warning_time3);
		
		if(PerfSettingHelper.instance(getActivity()).loadTablet())
        {
        	// Width is 14.5% of the screen width, and height keeps a 189:134 ratio. With
        	// widthPixels 1280: w = (int)185.6 = 185 and h = (int)(185/189.0*134.0) = 131.
        	int w = (int)(0.145*dm.widthPixels);
        	int h = (int)(w/189.0 * 134.0);
        	LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w,h);
        	// One LayoutParams object is shared by all six buttons, so they all get the same size.
        	for(TimeBtnInfo i : mCountDowns) i.btn.setLayoutParams(p);
        	for(TimeBtnInfo i : mAlertTimes) i.btn.setLayoutParams(p);

        }
		
		// Sets the initial highlight from ConfigData; mReceiver keeps it current afterwards.
		refreshCountDown();
		refreshAlertTime();
		// One filter covers both actions. Each action is a Class.toString() value, so a broadcast
		// must carry that exact string.
		IntentFilter filter = new IntentFilter();
		filter.addAction(MQTTSecurityAlerttimeSet.class.toString());
		filter.addAction(MQTTSecurityCountdownSet.class.toString());
		Utils.registerIntentToReceiver(mReceiver, requireActivity(), filter);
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
			String action = intent.getAction();
			// Each action refreshes only its own group of buttons.
			if (action.equals(MQTTSecurityAlerttimeSet.class.toString())) {
				refreshAlertTime();
			} else if (action.equals(MQTTSecurityCountdownSet.class.toString())) {
				refreshCountDown();
			}
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicks only publish the value; the highlight moves later, when the matching broadcast
		// triggers a refresh.
		if (id == R.id.button_delay_time1) {
			setCountDown(0);
		} else if (id == R.id.button_delay_time2) {
			setCountDown(1);
		} else if (id == R.id.button_delay_time3) {
			setCountDown(2);
		} else if (id == R.id.button_warning_time1) {
			setAlertTime(0);
		} else if (id == R.id.button_warning_time2) {
			setAlertTime(1);
		} else if (id == R.id.button_warning_time3) {
			setAlertTime(2);
		}
	}

	/**
	 * Publishes only the seconds value, with no tag. A click on the button that is already
	 * selected sends nothing because that value is current.
	 */
	public void setCountDown(int index) {
		TimeBtnInfo info = mCountDowns[index];
		if (info.btn.isSelected())
			return;
		MQTTSecurityCountdownSet.publish(info.time);
	}

	/**
	 * Index 2 publishes -1. Like setCountDown, it skips the button that is already selected.
	 */
	public void setAlertTime(int index) {
		TimeBtnInfo info = mAlertTimes[index];
		if (info.btn.isSelected())
			return;
		MQTTSecurityAlerttimeSet.publish(info.time);
	}

	public void refreshCountDown() {
		// Selects the button whose preset equals the stored countDown; a value outside 60, 180 and
		// 300 leaves all three unselected.
		int time = ConfigData.instance().getSecurityData().countDown;
		for (TimeBtnInfo info : mCountDowns) {
			boolean show = (info.time == time);
			info.btn.setSelected(show);
		}
	}

	public void refreshAlertTime() {
		// A stored -1 matches the third alert button, so the unlimited choice is highlighted like
		// the others.
		int time = ConfigData.instance().getSecurityData().alertTime;
		for (TimeBtnInfo info : mAlertTimes) {
			boolean show = (info.time == time);
			info.btn.setSelected(show);
		}
	}
}
