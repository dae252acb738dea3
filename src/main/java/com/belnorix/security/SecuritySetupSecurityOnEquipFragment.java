/*
 * Shows one row per detector in the stored security data, with its name, a type icon, "detect" and
 * "not detect" buttons, and either a countdown or an alarm warning. refreshAllEquipInfos rebuilds
 * every row from ConfigData. It runs on start, on the two registered broadcasts, and once a second
 * through mTick while any armed detector has a nonzero countdown. The detect button publishes an
 * MQTT detect-on request, and first opens the device error page if that detector was not detecting
 * and its device is in alarm. The not-detect button asks for a password when the system is on and
 * otherwise publishes detect-off. The receiver is registered in onActivityCreated and unregistered
 * in onDestroy, and onStop cancels the pending tick.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.DeviceErrActivity;
import com.belnorix.common.layout.PasswordInputActivity;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTDeviceList;
import com.belnorix.mqtt.MQTTSecurityCountdownSet;
import com.belnorix.mqtt.MQTTSecurityDetectSet;
import com.belnorix.temp.ConfigData;

public class SecuritySetupSecurityOnEquipFragment extends SecuritySetupSecurityEquipBaseFragment {
	private static final String TAG = "SecuritySetupSecurityOnEquipFragment";

	/**
	 * Action string for device report broadcasts; it is matched in the receiver and added to the
	 * filter in onActivityCreated, so both must use this same constant.
	 */
	public static final String RECEIVE_DEVICE_REPORT = "SecuritySetupSecurityOnEquipFragment.RECEIVE_DEVICE_REPORT";
	// Redraws the rows each second while a detector's countdown runs.
	private final Runnable mTick = this::refreshAllEquipInfos;
	
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Class.toString() yields "class " followed by the full class name; this works only
        	// because the filter below adds the same string as its action.
        	if(MQTTSecurityCountdownSet.class.toString().equals(intent.getAction())){
        		refreshAllEquipInfos();
        		Log.d(TAG, "MQTTSecurityCountdownSet OK");
        	}
        	if(RECEIVE_DEVICE_REPORT.equals(intent.getAction())){
        		refreshAllEquipInfos();
        		Log.d(TAG, "RECEIVE_DEVICE_REPORT OK");
        	}      	
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if(PerfSettingHelper.instance(getActivity()).loadTablet()){
	        return inflater.inflate(R.layout.fragment_2_1_1_security_equip_panel,
	        		container, false);		
		}else{
			return inflater.inflate(R.layout.fragment_2_1_1_security_equip,
		        		container, false);		
		}

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    Log.d(TAG, "s on e");
	    // With no ConfigData yet, it is initialised, the main thread sleeps for one second, and
	    // MainActivity is restarted. The code after this block still runs on this instance.
	    if(ConfigData.instance() == null){
	    	Log.d(TAG, "start ConfigData null2");
	    	ConfigData.init(getActivity());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
			
			requireActivity().finish();
			requireActivity().startActivity(
					new Intent(getActivity(), MainActivity.class));	    	
	    }
		
		// Asks for the device list over MQTT. A failure is only logged, so the receiver below is
		// still registered.
		try {
			MQTTDeviceList.publish();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
        IntentFilter filter = new IntentFilter();
        filter.addAction(MQTTSecurityCountdownSet.class.toString());
        filter.addAction(RECEIVE_DEVICE_REPORT);
        // Registers for the countdown and device report actions; onDestroy undoes this.
        Utils.registerIntentToReceiver(mReceiver, requireActivity(), filter);
	}

	
	@Override
	public void onStart(){
		super.onStart();
        refreshAllEquipInfos();
        
        // Any row held from an earlier not-detect click is dropped whenever the fragment starts,
        // after the rows are rebuilt.
        mTempCloseEquipInfo = null;
	}

	@Override
	public void onStop(){
		super.onStop();
		// Cancels a pending tick so no redraw runs while stopped. The refresh in onStart posts it
		// again if a countdown is still running.
		mLayoutRoot.removeCallbacks(mTick);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		try{
			if(mReceiver != null){
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; that case, and any other error, is only logged.
				requireActivity().unregisterReceiver(mReceiver);
			} 
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_back){
			setCurrentRootPage(new SecuritySetupMainFragment());
		}
	}
	
	//更新所有的Equip信息
	@Override
	public void refreshAllEquipInfos(){  
		// All rows are removed and rebuilt on each call. If getSecurityData returns null, the list
		// is left empty.
		ConfigData.SecurityData mySecurityData = ConfigData.instance().getSecurityData();

		mLayoutRoot.removeAllViews();
		if(mySecurityData != null){
			for(int i=0; i<mySecurityData.detectList.size(); i++){
				ConfigData.SecurityDetectData detectData = mySecurityData.detectList.get(i);

				View item_list = null;
				if(PerfSettingHelper.instance(getActivity()).loadTablet()){
					item_list = mInflater.inflate(R.layout.item_list_2_1_1_equip_on_panel, null);
					LinearLayout m_layout_2_1_1 = (LinearLayout) item_list.findViewById(R.id.layout_2_1_1);
					// On tablets each row is 13.3% of the screen height in pixels. For example,
					// 1200 px gives 159.6, which is truncated to 159.
					int count = (int) (dm.heightPixels * 0.133);
					m_layout_2_1_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, count));				
				}else{
					item_list = mInflater.inflate(R.layout.item_list_2_1_1_equip_on, null);
				}
				EquipInfo equipInfo = new EquipInfo();
	
				equipInfo.imageviewState = (ImageView) item_list.findViewById(R.id.imageview_state);
				equipInfo.textviewName = (TextView) item_list.findViewById(R.id.textview_name);
				equipInfo.textviewDiscount = (TextView) item_list.findViewById(R.id.textview_discount);
				equipInfo.imageviewType = (ImageView) item_list.findViewById(R.id.imageview_type);
				equipInfo.buttonOpen = (Button) item_list.findViewById(R.id.button_open);
				equipInfo.buttonClose = (Button) item_list.findViewById(R.id.button_close);
				// The button text is set by language code. Any other code keeps the layout's own
				// text.
				if(PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhTW")){
					equipInfo.buttonOpen.setText("偵測");
					equipInfo.buttonClose.setText("不偵測");
				}else if(PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhCN")){
					equipInfo.buttonOpen.setText("侦测");
					equipInfo.buttonClose.setText("不侦测");
				}else if(PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("enUS")){
					equipInfo.buttonOpen.setText("Detect");
					equipInfo.buttonClose.setText("Not detected");					
				}
				
				equipInfo.imageviewWarning = (ImageView) item_list.findViewById(R.id.imageview_warning);
	
				equipInfo.detectData = detectData;
				equipInfo.textviewName.setText(detectData.desc);
				equipInfo.buttonOpen.setOnClickListener(new OnBtnClickOpen(equipInfo));
				equipInfo.buttonClose.setOnClickListener(new OnBtnClickClose(equipInfo));
				equipInfo.buttonOpen.setSelected(detectData.detect);
				equipInfo.buttonClose.setSelected(!detectData.detect);
				
				try{
					// The icon is picked by substring of pic_url, tested in the order Door,
					// Window, Ir. Value 0 picks the open or "on" icon. A URL that matches none
					// keeps the layout default, and an exception here, such as a null pic_url, is
					// only logged.
					if(detectData.pic_url.contains("Door")){
						if(detectData.value == 0)
							equipInfo.imageviewType.setBackgroundResource(
									PerfSettingHelper.instance(getActivity()).loadTablet()?R.drawable.ic_door_open_s_panel:R.drawable.ic_door_open_s);
						else
							equipInfo.imageviewType.setBackgroundResource(
									PerfSettingHelper.instance(getActivity()).loadTablet()?R.drawable.ic_door_close_s_panel:R.drawable.ic_door_close_s);
					}else if(detectData.pic_url.contains("Window")){
						if(detectData.value == 0)
							equipInfo.imageviewType.setBackgroundResource(
									PerfSettingHelper.instance(getActivity()).loadTablet()?R.drawable.window_open_panel:R.drawable.window_open);
						else
							equipInfo.imageviewType.setBackgroundResource(
									PerfSettingHelper.instance(getActivity()).loadTablet()?R.drawable.window_close_panel:R.drawable.window_close);
					}else if(detectData.pic_url.contains("Ir")){
						if(detectData.value == 0)
							equipInfo.imageviewType.setBackgroundResource(
									PerfSettingHelper.instance(getActivity()).loadTablet()?R.drawable.ic_alter_on_panel:R.drawable.ic_alter_on);
						else
							equipInfo.imageviewType.setBackgroundResource(
									PerfSettingHelper.instance(getActivity()).loadTablet()?R.drawable.ic_alter_off_panel:R.drawable.ic_alter_off);
					}				
				}catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
	
				// Without a device state for this tag, only the warning is hidden; the countdown
				// text and state icon keep their layout defaults.
				ConfigData.DeviceState dDevice = ConfigData.instance().getDevice(detectData.tagId);
				if(dDevice != null){
					ConfigData.DeviceState stateData = ConfigData.instance().getDevice(detectData.tagId);
					// Alarm rule: with value 0, the detector is in alarm when NSTATUS is anything
					// but "0"; otherwise it is in alarm exactly when NSTATUS is "0". For example,
					// value 1 with NSTATUS "0" is an alarm.
					boolean isAlarm = true;
					// Countdown and warning apply only while the whole system is on and this
					// detector is set to detect.
					if(mySecurityData.onOff && detectData.detect){
						if(detectData.value == 0)
							isAlarm = !"0".equals(stateData.NSTATUS);
						else
							isAlarm = "0".equals(stateData.NSTATUS);
						
						try {
							// A countdown of 0 shows the armed state and, if in alarm, the
							// warning. If getCountdown throws, the catch below gives the same
							// display as 0.
							int countdown = ConfigData.instance().getCountdown(detectData.tagId);
							
							if(countdown == 0){
								equipInfo.textviewDiscount.setVisibility(View.GONE);
								equipInfo.imageviewState.setSelected(true);
								equipInfo.imageviewWarning.setVisibility(isAlarm&&detectData.detect ? View.VISIBLE : View.GONE);
							}else{
								equipInfo.textviewDiscount.setText(String.valueOf(countdown));
								// Removing before posting keeps exactly one pending tick however
								// many rows are counting. Each tick rebuilds all rows and posts
								// again while any countdown is still nonzero.
								mLayoutRoot.removeCallbacks(mTick);
								mLayoutRoot.postDelayed(mTick, 1000);
								equipInfo.imageviewState.setSelected(false);
								equipInfo.imageviewWarning.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							equipInfo.textviewDiscount.setVisibility(View.GONE);
							equipInfo.imageviewState.setSelected(true);
							equipInfo.imageviewWarning.setVisibility(isAlarm&&detectData.detect ? View.VISIBLE : View.GONE);
						}
						
						
					}else{
						// System off or detector not detecting: no warning, no countdown, state
						// icon not selected.
						equipInfo.imageviewWarning.setVisibility(View.GONE);
						equipInfo.textviewDiscount.setVisibility(View.GONE);
						equipInfo.imageviewState.setSelected(false);
					}
				}else{
					equipInfo.imageviewWarning.setVisibility(View.GONE);
				}
				mLayoutRoot.addView(item_list);
			}
		}
	}
	
	//偵測器處於警報狀態時開啟故障頁面
	private void openDeviceErr(String tagid){
		ConfigData.SecurityData mySecurityData = ConfigData.instance().getSecurityData();		
		ConfigData.DeviceState stateData = null;
		
		for(int i=0; i<mySecurityData.detectList.size(); i++){
			ConfigData.SecurityDetectData detectData = mySecurityData.detectList.get(i);
			if(mySecurityData.onOff && detectData.tagId.equals(tagid)){
				ConfigData.DeviceState dDevice = ConfigData.instance().getDevice(detectData.tagId);
				if(dDevice != null){
					boolean isAlarm = true;
					stateData = ConfigData.instance().getDevice(detectData.tagId);
					if(detectData.value == 0)
						isAlarm = !"0".equals(stateData.NSTATUS);
					else
						isAlarm = "0".equals(stateData.NSTATUS);
					if(isAlarm){
						Intent intent = new Intent(getActivity(), DeviceErrActivity.class);					
						intent.putExtra("DeviceErrActivity.device_Err_tagid", tagid);
						startActivity(intent);		
					}
					break;
				}
			}
		}
	}

	/**
	 * Click handler bound to one row's EquipInfo, so the tag comes from the detector data captured
	 * when the row was built.
	 */
	class OnBtnClickOpen implements View.OnClickListener{    
        private EquipInfo mEquipInfo = null;

        public OnBtnClickOpen(EquipInfo equipInfo) {
        	mEquipInfo = equipInfo;
        }

		@Override
		public void onClick(View v) {
			String tagid = mEquipInfo.detectData.tagId;
			// The alarm check runs only when switching a non-detecting detector on; the detect-on
			// request is published in either case.
			if(!mEquipInfo.detectData.detect){
				openDeviceErr(tagid);
			}
			MQTTSecurityDetectSet.publish(tagid, true);
		}
    }

	/**
	 * Click handler for not-detect. While the system is on, it defers to password entry instead of
	 * publishing detect-off directly.
	 */
	class OnBtnClickClose implements View.OnClickListener{    
        private EquipInfo mEquipInfo = null;
        public OnBtnClickClose(EquipInfo equipInfo) {
        	mEquipInfo = equipInfo;
        }

		@Override
		public void onClick(View v) {
			String tagid = mEquipInfo.detectData.tagId;

			ConfigData.SecurityData data = ConfigData.instance().getSecurityData();
			if(data.onOff)
				openPasswordInputActivity(mEquipInfo);
			else
				MQTTSecurityDetectSet.publish(tagid, false);
		}
    }
	
	private void openPasswordInputActivity(EquipInfo equipInfo) {
		Intent intent = new Intent(getActivity(), PasswordInputActivity.class);		
		// The check parameter names the close-security message. The row is kept in
		// mTempCloseEquipInfo after the password screen is launched.
		intent.putExtra("PasswordInputActivity.PASSWORD_CHECK_PARAM", "SecuritySetupSecurityEquipFragment.MSG_CLOSE_SECURITY");
		startActivity(intent);
		
		mTempCloseEquipInfo = equipInfo;
	}
}
