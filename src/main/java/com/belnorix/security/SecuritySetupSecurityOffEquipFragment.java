/*
 * Lists each detector from ConfigData's detect list by the description of the theft device with
 * the same tagId, with no buttons or state icons. It overrides refreshAllEquipInfos of
 * SecuritySetupSecurityEquipBaseFragment, inflating every row anew on each call instead of reusing
 * holders. On tablets each row's height is set to 13.3% of dm.heightPixels.
 */
package com.belnorix.security;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;

import java.util.Map;

public class SecuritySetupSecurityOffEquipFragment extends SecuritySetupSecurityEquipBaseFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 
		// ConfigData was null and move to mainactivity
		if(ConfigData.instance() == null){
			Log.d("xyz", "start ConfigData null 2-1");
			// Same recovery as the other equipment screen: init ConfigData, wait one second, then
			// finish and relaunch MainActivity.
			ConfigData.init(getActivity());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	getActivity().finish();
        	Intent intent = new Intent(getActivity(), MainActivity.class);
        	getActivity().startActivity(intent);
		}
        	
	}		
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	@Override
	public void refreshAllEquipInfos() {
		ConfigData configData = ConfigData.instance();
		ConfigData.SecurityData securityData = configData.getSecurityData();
		// Every call discards all rows and inflates new ones, so each EquipInfo lives only for one
		// loop pass.
		mLayoutRoot.removeAllViews();
		
		if (securityData != null) {
			if (PerfSettingHelper.instance(getActivity()).loadTablet()){
				for (int i = 0; i < securityData.detectList.size(); i++)	{
					ConfigData.SecurityDetectData detectData = (ConfigData.SecurityDetectData)securityData.detectList.get(i);
					
					View view = null;
					view = mInflater.inflate(R.layout.item_list_2_1_1_equip_off_panel, null);
					LinearLayout layout2_1 = (LinearLayout) view.findViewById(R.id.layout_2_1_1);
					// Example: with heightPixels 1200, h is (int)159.6, that is 159 pixels.
					int h = (int)(dm.heightPixels*0.133);
					layout2_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));

					EquipInfo equipInfo = new EquipInfo();
					equipInfo.textviewName = (TextView)view.findViewById(R.id.textview_name);
					mLayoutRoot.addView(view);

					// When no theft device matches the tagId, the row keeps the layout's default
					// text.
					Map<String, ConfigData.DeviceState> theftDevices = configData.getDeviceTheft();
					if(theftDevices.get(detectData.tagId) != null)
						equipInfo.textviewName.setText(theftDevices.get(detectData.tagId).desc);				
				}
			}
			else{
				for (int i = 0; i < securityData.detectList.size(); i++)	{
					ConfigData.SecurityDetectData detectData = (ConfigData.SecurityDetectData)securityData.detectList.get(i);
					
					View view = null;
					view = mInflater.inflate(R.layout.item_list_2_1_1_equip_off, null);

					EquipInfo equipInfo = new EquipInfo();
					equipInfo.textviewName = (TextView)view.findViewById(R.id.textview_name);
					mLayoutRoot.addView(view);

					Map<String, ConfigData.DeviceState> theftDevices = configData.getDeviceTheft();
					// The phone branch differs from the tablet branch only in its layout and in
					// keeping that layout's own row height.
					if(theftDevices.get(detectData.tagId) != null)
						equipInfo.textviewName.setText(theftDevices.get(detectData.tagId).desc);
				}
			}
		}	
	}
	
}
