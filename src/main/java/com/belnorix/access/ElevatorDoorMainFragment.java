/*
 * Builds the elevator and door panel. Tablets get a grid with two buttons per row, made from the
 * cids in several URL settings that match community devices. Phones get a ListView with one row
 * per matching device. A tap publishes a value over MQTT to a device tag; for entrance devices on
 * extension 11 or 12 it asks DP3000Helper instead, using that extension's ip:port. The tablet flag
 * from PerfSettingHelper picks both the layout and the init path, so the two must agree.
 */
package com.belnorix.access;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.ExceptionRestart;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.dp3000.DP3000Helper;
import com.belnorix.mqtt.MQTTDeviceWrite;
import com.belnorix.mqtt.MQTTSecurityDetectSet;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.util.Strings;

public class ElevatorDoorMainFragment extends TabBaseFragment {

	private ListView mListView;
	private ButtonAdapter mAdapter;

	private int elevatorNum=0;
	private Button mButtonDoor;
	private boolean mIsDoorOpen;

	private List<String> doorList= new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same flag is read again in onActivityCreated. initView and initPhoneView each look
		// up views that exist only in their own layout, so the two reads must give the same
		// answer.
		if (PerfSettingHelper.instance(getActivity()).loadTablet())
			return inflater.inflate(R.layout.fragment_1_3_elevator_door_panel, container, false);
		else 
			return inflater.inflate(R.layout.fragment_1_3_item_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (PerfSettingHelper.instance(getActivity()).loadTablet())
			initView();
		else  
			initPhoneView ();				
	}

	private void initPhoneView () {
		mAdapter = new ButtonAdapter(getActivity (), init_elevator_door());
		mListView = (ListView)getView().findViewById(R.id.listView_elevator_door);
		mListView.setAdapter(mAdapter);	
		// With no door the list shows the "no doors" text instead, as the tablet's page does.
		mListView.setEmptyView(getView().findViewById(R.id.nodoorlist));
	}

	/**
	 * Builds the phone rows from getCidUrlSettings. A value with commas gives one new UrlSetting
	 * per device of each cid, all with the same key. For example, value "5,7" with two devices
	 * under 5 and one under 7 gives rows 5, 5, 7. A single-cid value adds the setting itself once,
	 * if its cid has a first device.
	 */
	public List<ConfigData.UrlSetting> init_elevator_door() {
		List<ConfigData.UrlSetting> mList = new ArrayList<ConfigData.UrlSetting>();

		List<ConfigData.UrlSetting> urlSetList = ConfigData.instance().getCidUrlSettings();
		for (int i = 0 ; i < urlSetList.size() ; i++) { 
			Log.d("urlset.key", urlSetList.get(i).key);

			if (urlSetList.get(i).value.contains(",")) { 
				String[]  values  = urlSetList.get(i).value.split(",");
				// This try wraps the whole cid loop. A non-numeric entry ends the remaining cids
				// of this setting, but the rows already added stay.
				try {
					for (int j = 0 ; j < values.length ; j ++) { 
						List<ConfigData.DeviceState> devStList = ConfigData.instance().getAllDeviceFromCID(Integer.parseInt(values[j]));
						for (int x = 0; x < devStList.size(); x++) { 
							if (devStList.get(x) != null) { 
								// Each match gets a row setting of its own with this one cid.
								ConfigData.UrlSetting door = new ConfigData.UrlSetting();
								door.key = urlSetList.get(i).key;
								door.value = values[j];
								mList.add(door);
							}
						}
					}
				} catch (Exception e) {}
			} else {  
				// A parse failure here skips only this one setting.
				try {
					ConfigData.DeviceState mDeviceState = ConfigData.instance().getFirstDeviceFromCID(Integer.parseInt(urlSetList.get(i).value));
					if (mDeviceState != null)  mList.add(urlSetList.get(i));	
				} catch (Exception e) {}	
			}
		}
		Log.d("mList", ""+mList.size());
		return mList;
	}


	/**
	 * Inflates one row per setting and picks the row's label and icon from the setting's key.
	 */
	protected class ButtonAdapter extends ArrayAdapter<ConfigData.UrlSetting> {
		private LayoutInflater mInflater;
		public ButtonAdapter(Context context, List<ConfigData.UrlSetting> objects) {
			super(context, 0, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View contentView = convertView;

			ConfigData.UrlSetting mURLSet  = getItem(position);
			if (contentView == null) {
				contentView = mInflater.inflate(R.layout.fragment_1_3_elevator_door, null);
			}
			contentView.setSelected(true);

			TextView text = Utils.setText(contentView, R.id.button, "");
			Button button = (Button) contentView.findViewById(R.id.button);

			Log.d("key+value", ""+mURLSet.key+"/"+mURLSet.value);
			// A cid with several devices has one row per device, one after another: doorNum, the
			// rows of this cid before this one, picks this row's device.
			int doorNum = 0;
			// With rows 5, 5, 7, position 1 counts one earlier match, so doorNum is 1 and the row
			// shows the second device of cid 5. The cost grows with the position.
			for (int p = 0; p < position; p++)
				if (getItem(p).key.equals(mURLSet.key) && getItem(p).value.equals(mURLSet.value))
					doorNum++;

			// This relies on init_elevator_door adding the row only when the cid has a device.
			if (mURLSet.key.equals("cidElevator")) { 
				text.setText(ConfigData.instance().getFirstDeviceFromCID(Integer.parseInt(mURLSet.value)).desc);
				button.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_elevator),null, null, null);

			} else if (mURLSet.key.equals("CloseHomeDoor")) { 
				// Home door labels come from getHomeDoorMap, looked up by the setting key, not by
				// the cid.
				text.setText((CharSequence) ConfigData.instance().getHomeDoorMap().get(mURLSet.key));
				button.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_door_close),null, null, null);

			} else if (mURLSet.key.equals("OpenHomeDoor")) { 
				text.setText((CharSequence) ConfigData.instance().getHomeDoorMap().get(mURLSet.key));
				button.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_door_open),null, null, null);

			}else {
				// Other keys index the cid's device list by doorNum. The list must still hold at
				// least as many devices as when the rows were built.
				List<ConfigData.DeviceState> devStList = ConfigData.instance().getAllDeviceFromCID(Integer.parseInt(mURLSet.value));
				text.setText(devStList.get(doorNum).desc);
				button.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_door_open),null, null, null);
			}

			// A fresh listener is set on each call, because a reused convertView may now show a
			// different row.
			Utils.setOnClickListener(contentView, R.id.button, new ClickInfo(mURLSet, doorNum));
			return contentView;
		}
	}
	/**
	 * Holds the row's setting and device index, and dispatches the tap by key.
	 */
	public class ClickInfo implements View.OnClickListener {
		private ConfigData.UrlSetting btnData;
		private int btnDoorNum;


		public ClickInfo(ConfigData.UrlSetting data, int doorNum) {
			btnData = data;
			btnDoorNum = doorNum;
		}


		@Override
		public void onClick(View v) {

			if (btnData.key.equals("cidElevator")) {
				// The elevator row publishes 100 to the first device of its cid.
				openHomeDoor(Integer.parseInt(btnData.value), 100); 
			} else if (btnData.key.equals("CloseHomeDoor")) { 
				// Publishes 0 to the first device of each of these six cids. openHomeDoor skips
				// any cid that has no device.
				openHomeDoor(60104,0);
				openHomeDoor(60105,0);
				openHomeDoor(60106,0);
				openHomeDoor(60107,0);
				openHomeDoor(60109,0);
				openHomeDoor(60110,0);
			} else if (btnData.key.equals("OpenHomeDoor")) { 
				// OpenHomeDoor, and any key not matched below, both go to openEntrance.
				openEntrance();
			} else if (btnData.key.equals("cidDoor")) { 
				// Only cidDoor passes doorNum, so a cid with several devices acts on this row's
				// device.
				openDoor(btnData, btnDoorNum);

			} else  
				openEntrance();
		}

	}

	public void openDoor(ConfigData.UrlSetting door, int doorNum) {
		Utils.openDoor(getActivity(), door, doorNum);
	}
	/**
	 * Publishes 100 to the first device of cid 60102. If that cid has no device, nothing is sent.
	 */
	public void callElevator() { 
		ConfigData.DeviceState deviceState = ConfigData.instance().getFirstDeviceFromCID(60102);

		if (deviceState == null) {
			return;
		}
		int value;
		value = 100;		

		MQTTDeviceWrite.publish(deviceState.tagId, value);		
	}

	/**
	 * Publishes the given value to the tag of the cid's first device. No device means no publish.
	 */
	public void openHomeDoor(int cid,int value) {
		ConfigData.DeviceState deviceState = ConfigData.instance().getFirstDeviceFromCID(cid);

		if (deviceState == null)
			return;

		MQTTDeviceWrite.publish(deviceState.tagId, value);	        
	}

	/**
	 * Tries six cids in this fixed order. Each call catches its own failure, so one failing cid
	 * does not stop the rest.
	 */
	public void openEntrance() { 
		openEntranceFromExt(60106);
		openEntranceFromExt(60104);
		openEntranceFromExt(60105);
		openEntranceFromExt(60110);
		openEntranceFromExt(60107);
		openEntranceFromExt(60109);	
	}

	/**
	 * A device on extension 11 or 12 is opened through DP3000Helper at that extension's address.
	 * Any other device gets 100 over MQTT. Every exception, such as a missing extension, is
	 * swallowed.
	 */
	public void openEntranceFromExt(int cid) { 
		try { 
			Log.d ("xyz", "cid:"+String.valueOf (cid));
			ConfigData.DeviceState deviceState = ConfigData.instance().getFirstDeviceFromCID(cid);
			if (deviceState != null) { 
				Log.d ("xyz", "in state");

				if ((deviceState.ext == 11) || 
						(deviceState.ext == 12)) {
					ConfigData.Extenstion ext = null;

					if (deviceState.ext == 11) { 
						ext = ConfigData.instance().getExtenstion(11);
					} else { 
						ext = ConfigData.instance().getExtenstion(12);
					}
					// For example, ip "h" and port 80 give "h:80".
					String ip = ext.ip+":"+ext.port;
					Log.d ("xyz", "ip: "+ip);
					DP3000Helper.instance(getActivity ()).openEntranceDoor(ip);
					Log.d ("xyz", "DP3000: ok");

				} else {
					MQTTDeviceWrite.publish(deviceState.tagId, 100);
					Log.d ("xyz", "MQ write: ok");

				}

			}
			Log.d ("xyz", "out state");
		} catch (Exception e) {
		}
	}




























	/*********************************平板********************************************************/        



	private void refreshDoorState() {
	}

	/**
	 * Tablet path. btnNum rounds half the list up, so 5 cids give 3 rows and the last row fills
	 * only its left button. An empty list shows nodoorlist and adds no rows. Any exception
	 * restarts through ExceptionRestart.
	 */
	private void initView() {		
		//Add Btn to list
		try {
			initDoorList();
			int btnNum = (doorList.size() + 1) / 2; 
			if (btnNum == 0) {
				TextView mTextView = (TextView) getActivity().findViewById(R.id.nodoorlist);
				mTextView.setVisibility(View.VISIBLE);
				return;
			}
			for (int i = 0 ; i < btnNum ; i++) {
				View  layout = getActivity().getLayoutInflater().inflate(R.layout.button_door_panel, null);
				// In the last row, a right button with no cid is left as the layout inflated it.
				if (i*2 < doorList.size()) {
					Button btnLeft  = (Button) layout.findViewById(R.id.button_left);
					initButton (i*2, btnLeft);		
				} 
				if (i*2+1 < doorList.size()) {
					Button btnRight = (Button) layout.findViewById(R.id.button_right);
					initButton (i*2+1, btnRight);
				}
				LinearLayout  lnrLayout = (LinearLayout) getActivity().findViewById(R.id.linear);
				lnrLayout.addView(layout);
			}
		} catch (Exception e) {
			ExceptionRestart.restart(getActivity());
		}
	}

	/**
	 * Takes the first community device whose cid equals doorList[index] and labels the button with
	 * its desc. A desc containing the checked text gets the elevator panel icon on the left.
	 * setCompoundDrawables needs explicit bounds, so the icon's minimum size is set first. The
	 * button is made visible only when a device matched.
	 */
	private void initButton(int index, Button btn) {
		try {
			List<ConfigData.DeviceState> mDevList =  ConfigData.instance().getMDeviceCommunityList();
			ConfigData.DeviceState targetDeviceState = null;
			for (ConfigData.DeviceState mCustomDevSt : mDevList) {
				if (String.valueOf(mCustomDevSt.cid).equals(doorList.get(index))) { // doorlist has same item
					targetDeviceState = mCustomDevSt;
					btn.setText(targetDeviceState.desc);
					if (targetDeviceState.desc.contains("電梯")) {
						btn.setText(targetDeviceState.desc);
						Drawable drawableTop = getResources().getDrawable(R.drawable.ic_elevator_panel);
						drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
						btn.setCompoundDrawables(drawableTop,null,null,null);
					}
					break;
				}
			}
			if (targetDeviceState != null) { 
				btn.setVisibility(View.VISIBLE);
			}
			final ConfigData.DeviceState finalTargetDeviceState = targetDeviceState;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					// It publishes only while MQTTSecurityDetectSet.isConnect is true; otherwise
					// it shows a short toast.
					if (MQTTSecurityDetectSet.isConnect)                
						MQTTDeviceWrite.publish(finalTargetDeviceState.tagId, 100);
					else { 
						Toast.makeText(getActivity(), "服務控制器有問題，請稍後再試", Toast.LENGTH_SHORT).show();
					}
				}
			});

		} catch (Exception e) {
			ExceptionRestart.restart(getActivity());
		}
	}

	/**
	 * Walks the candidate keys in a fixed order, so door cids come first, then elevator, then the
	 * two home door keys. A cid is kept only if some community device has it and it is not already
	 * listed. A cid that appears under two keys therefore stays at its first place.
	 */
	private void initDoorList() {
		try {
			List<ConfigData.DeviceState> mDevList =  ConfigData.instance().getMDeviceCommunityList(); 
			String[]	candicate = new String[] {"cidDoor", "cidElevator", "cidHomeDoor", "cidHomeDoorBySC"}; //sort cid 
			for (int i = 0 ; i < candicate.length ; i++ ) { 
				try {
					// A missing setting or a bad value throws inside this per-key try, which skips
					// only that key.
					String cidsStr = ConfigData.instance().getUrlSetting(candicate[i]).value;
					if (!Strings.isEmpty(cidsStr)) {
						String[] cids = cidsStr.split(",");						
						for (int j = 0 ; j < cids.length ; j++) { //each url setting cid list														
							boolean has = false;
							for (ConfigData.DeviceState dev : mDevList) { //has this cids deivise? (scan qr code sc)
								if (String.valueOf(dev.cid).equals(cids[j])) {
									has = true;
								}
							}
							if (has) {
								boolean already = false;
								for (int x = 0 ; x < doorList.size() ; x++) { // has an exist cid? (skip)
									if (cids[j].equals(doorList.get(x))) {
										already = true;
									}
								}
								if (!already)  
									doorList.add(cids[j]);
							}
						}									
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {
			ExceptionRestart.restart(getActivity());
		}
	}
}
