/*
 * Shows one row per security detector from the shared ConfigData security data and lets the user
 * arm or disarm each detector over MQTT. Rows are rebuilt on start and whenever a broadcast for
 * the MQTT list, detect-set or alert actions arrives, and row views are cached in mAllEquipInfos
 * and reused by position. Arming publishes at once. Disarming first opens PasswordInputActivity
 * with MSG_CLOSE_SECURITY; the waiting row is held in mTempCloseEquipInfo, and mCloseSecurity
 * publishes the disarm when a broadcast with that action arrives. Both receivers are registered in
 * onActivityCreated and unregistered in onDestroy.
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
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.PasswordInputActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTAlert;
import com.belnorix.mqtt.MQTTSecurityDetectSet;
import com.belnorix.mqtt.MQTTSecurityList;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;

public class SecuritySetupSecurityEquipFragment extends TabBaseFragment {
	private static final String TAG = "SecuritySetupSecurityEquipFragment";
	/**
	 * Passed to the password screen as its check parameter and listened for by mCloseSecurity; a
	 * broadcast with this action releases the pending disarm.
	 */
	public static final String MSG_CLOSE_SECURITY = "SecuritySetupSecurityEquipFragment.MSG_CLOSE_SECURITY";
	private ViewGroup mLayoutRoot;
	private LayoutInflater mInflater;
	/**
	 * Row holders in screen order, where index i serves the i-th detector; the list only grows, so
	 * rows past the current detector count stay cached but detached.
	 */
	private List<EquipInfo> mAllEquipInfos;
	/**
	 * Row whose Close button was pressed and which waits on the MSG_CLOSE_SECURITY broadcast;
	 * cleared after publishing and on every onStart.
	 */
	private EquipInfo mTempCloseEquipInfo;
	private MQTTSecurityList mMQTTGetSecurityList;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    public void onReceive(android.content.Context context, Intent intent) {
	    		// Any listed MQTT action triggers a full rebuild from ConfigData; other actions
	    		// are ignored.
	    		boolean refresh = false;
	    		if (MQTTSecurityList.class.toString().equals(intent.getAction())) {
	    			refresh = true;
	    		}
	    		
	    		if (MQTTSecurityDetectSet.class.toString().equals(intent.getAction())) {
	    			refresh = true;
	    		}

	    		if (MQTTAlert.class.toString().equals(intent.getAction())) {
	    			refresh = true;
	    		}
	    		if (MQTTSecurityList.class.toString().equals(intent.getAction())) {
	    			refresh = true;
	    		}
	    		
	    		if (refresh) {
	    			refreshAllEquipInfos();
	    		}
	    }
	};	    
	private BroadcastReceiver mCloseSecurity = new BroadcastReceiver() {
	    public void onReceive(android.content.Context context, Intent intent) {
    			if (!MSG_CLOSE_SECURITY.equals(intent.getAction())) return;
    			// With no pending row, for example after onStart cleared it, the broadcast does
    			// nothing.
    			if (mTempCloseEquipInfo == null) return;

            // Publishes detect=false for the pending detector's tag, then drops the reference so a
            // repeated broadcast publishes nothing more.
            MQTTSecurityDetectSet.publish(mTempCloseEquipInfo.detectData.tagId, false);
    			mTempCloseEquipInfo = null;
	    }
	};	    
	
	
    public SecuritySetupSecurityEquipFragment() {
    		// Starts empty; holders are created lazily by refreshAllEquipInfos.
    		mAllEquipInfos = new ArrayList<EquipInfo>();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		
		// The tablet flag picks the panel layout, and refreshAllEquipInfos picks row layouts by
		// the same flag.
		if (PerfSettingHelper.instance(getActivity()).loadTablet()){
			rootView = inflater.inflate(R.layout.fragment_2_1_1_security_equip_panel, container, false);
		}
		else {
			rootView = inflater.inflate(R.layout.fragment_2_1_1_security_equip, container, false);
		}
		return rootView;

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "s e");

		// ConfigData was null and move to mainactivity
		if(ConfigData.instance() == null){
			Log.d(TAG, "start ConfigData null3");
			ConfigData.init(getActivity());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
			
        	// Finishes the current activity and starts MainActivity again; the setup below still
        	// runs in this call.
        	requireActivity().finish();
        	Intent intent = new Intent(getActivity(), MainActivity.class);
        	requireActivity().startActivity(intent);
		}
		
		// mLayoutRoot must be set before any refresh, since refreshAllEquipInfos clears it;
		// onStart comes after onActivityCreated, so it is set by then.
		mInflater = (LayoutInflater)requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutRoot = (ViewGroup)getView().findViewById(R.id.layout_root);
		setOnClickListener(R.id.button_back);
		
		// Registered once per creation and undone in onDestroy, so broadcasts also refresh rows
		// while the fragment is stopped.
		registerReceiver();
	}	
	
	private void registerReceiver() {
    		IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction(MQTTSecurityList.class.toString());
    		intentFilter.addAction(MQTTSecurityDetectSet.class.toString());	    			
    		intentFilter.addAction(MQTTAlert.class.toString());
		intentFilter.addAction(MQTTSecurityList.class.toString());
		Utils.registerIntentToReceiver(mReceiver, requireActivity(), intentFilter);
		
		Utils.registerIntentToReceiver(mCloseSecurity,
				requireActivity(), 
				new IntentFilter(MSG_CLOSE_SECURITY));		
	}
	
	@Override
	public void onStart() {
		super.onStart();   	  
		refreshAllEquipInfos();
		mTempCloseEquipInfo = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from unregistering or from requireActivity is logged and ignored so
			// destruction completes.
			if (mReceiver != null) requireActivity().unregisterReceiver(mReceiver);
			if (mCloseSecurity != null) requireActivity().unregisterReceiver(mCloseSecurity);
		}
		catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	public void onClick(View view) {
		 switch ( view.getId() ) {
		 case R.id.button_back:
			setCurrentRootPage(new SecuritySetupMainFragment());
			break;
		}
	}		
	
	/**
	 * Views of one detector row plus the detector it currently shows; detectData is replaced when
	 * the row is reused.
	 */
	public class EquipInfo {
		View view;
		TextView textviewName;
		ImageView imageviewState;
		TextView textviewDiscount;
		ImageView imageviewType;
		Button buttonOpen;
		Button buttonClose;
		
		ImageView imageviewWarning;
		
		ConfigData.SecurityDetectData detectData;
	}

	
	/**
	 * Clears the container and re-adds one row per detectList entry, reusing cached holders by
	 * index and inflating new ones when the list has grown. Example: with 3 cached rows and 5
	 * detectors, rows 0 to 2 are re-attached with new data and rows 3 and 4 are inflated and
	 * cached; with 2 detectors, row 2 stays cached but off screen. With null security data the
	 * container stays empty.
	 */
	public void refreshAllEquipInfos() {
		ConfigData configData = ConfigData.instance();
		ConfigData.SecurityData securityData = configData.getSecurityData();
		mLayoutRoot.removeAllViews();
		
		
		if (securityData != null) {
			for (int i = 0; i < securityData.detectList.size(); i++)	{
				ConfigData.SecurityDetectData detectData = (ConfigData.SecurityDetectData)securityData.detectList.get(i);
				EquipInfo equipInfo = null;
				if (i < mAllEquipInfos.size()) {
					equipInfo = (EquipInfo)mAllEquipInfos.get(i);
					// rows were detached above; attach the reused row again
					mLayoutRoot.addView(equipInfo.view);
					equipInfo.detectData = detectData;
				}				
				else {
					equipInfo = null;
				}
				
				if (equipInfo == null) {
					View view = null;
					if (PerfSettingHelper.instance(getActivity()).loadTablet()){
						// Inflated without a parent, so layout params come from the container when
						// the view is added.
						view = mInflater.inflate(R.layout.item_list_2_1_1_equip_panel, null);
					}
					else {
						view = mInflater.inflate(R.layout.item_list_2_1_1_equip, null);
					}
					
					equipInfo = new EquipInfo();
					equipInfo.view = view;
					equipInfo.imageviewState = (ImageView)view.findViewById(R.id.imageview_state);
					equipInfo.textviewName = (TextView)view.findViewById(R.id.textview_name);
					equipInfo.textviewDiscount = (TextView)view.findViewById(R.id.textview_discount);
					equipInfo.imageviewType = (ImageView)view.findViewById(R.id.imageview_type);
					equipInfo.buttonOpen = (Button)view.findViewById(R.id.button_open);
					equipInfo.buttonClose = (Button)view.findViewById(R.id.button_close);
					equipInfo.imageviewWarning = (ImageView)view.findViewById(R.id.imageview_warning);
					equipInfo.detectData = detectData;
					mAllEquipInfos.add(equipInfo);
					mLayoutRoot.addView(view);
				}
				
				// The discount text is always hidden and reset to "0".
				equipInfo.textviewDiscount.setVisibility(View.GONE);
				equipInfo.textviewName.setText(detectData.desc);
				equipInfo.textviewDiscount.setText("0");
				// Fresh listeners are bound to this holder on every refresh, so both buttons act
				// on the detector now at this position.
				equipInfo.buttonOpen.setOnClickListener(new OnBtnClickOpen(equipInfo));
				equipInfo.buttonClose.setOnClickListener(new OnBtnClickClose(equipInfo));
				
				// With security on, both buttons show and the selection follows the detect flag,
				// e.g. detect=true selects Open and the state icon; with it off, the buttons hide
				// and the icon is deselected since onOff is false.
				if (securityData.onOff) {
					equipInfo.buttonOpen.setVisibility(View.VISIBLE);
					equipInfo.buttonClose.setVisibility(View.VISIBLE);
					equipInfo.buttonOpen.setSelected(detectData.detect);
					equipInfo.buttonClose.setSelected(!detectData.detect);
					
					equipInfo.imageviewState.setSelected(detectData.detect);
				}
				else {
					equipInfo.buttonOpen.setVisibility(View.GONE);
					equipInfo.buttonClose.setVisibility(View.GONE);
					
					equipInfo.imageviewState.setSelected(securityData.onOff);
				}		
				
				ConfigData.DeviceState deviceState = configData.getDevice(detectData.tagId);
				// Without a device state the warning icon keeps the visibility it had from the
				// row's earlier use.
				if (deviceState == null) continue;
				equipInfo.imageviewWarning.setVisibility(deviceState.isOpen() ? View.VISIBLE : View.GONE);
			}		
		}	
	}
	
	/**
	 * Only opens the password screen and remembers the row; mCloseSecurity does the actual
	 * publishing.
	 */
	private void openPasswordInputActivity(EquipInfo equipInfo){
		Intent intent = new Intent(getActivity(), PasswordInputActivity.class);

		intent.putExtra("PasswordInputActivity.PASSWORD_CHECK_PARAM", 
				MSG_CLOSE_SECURITY);
		startActivity(intent);
		
		// Only one pending row is kept, so pressing Close on another row before confirming
		// replaces it.
		mTempCloseEquipInfo = equipInfo;
	}
	

	class OnBtnClickOpen implements View.OnClickListener {
		private EquipInfo mEquipInfo;
		
		public OnBtnClickOpen(EquipInfo equipInfo) {
			mEquipInfo = equipInfo;
		}

		@Override
		public void onClick(View v) {
            // Arming needs no password; the row's look changes only on the next refresh.
            MQTTSecurityDetectSet.publish(mEquipInfo.detectData.tagId, true);
		}
	}	
		
	class OnBtnClickClose implements View.OnClickListener {
		private EquipInfo mEquipInfo;
		
		public OnBtnClickClose(EquipInfo equipInfo) {
			mEquipInfo = equipInfo;
		}

		@Override
		public void onClick(View v) {
			// Disarming goes through the password screen instead of publishing here.
			openPasswordInputActivity(mEquipInfo);
		}
	}	
}
