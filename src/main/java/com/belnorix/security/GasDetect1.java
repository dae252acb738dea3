/*
 * Shows and controls one gas flow detector, chosen by gasNum as an index into ConfigData's gas
 * detect list. onActivityCreated registers mReceiver for four MQTT class-name actions and wires
 * the radios and the recount button. Each broadcast calls the matching refresh method, which
 * rereads that detector's data from ConfigData and redraws. User taps only publish over MQTT:
 * detection on or off, or a recount with the alert time. The refresh methods share
 * gasDetectIsOpen, gasFireIsOpen and the second and minute fields, so detection state must be read
 * before fire state, and alert time before countdown.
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

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTGasAlertTime;
import com.belnorix.mqtt.MQTTGasCountdownSet;
import com.belnorix.mqtt.MQTTGasDetectOnOff;
import com.belnorix.mqtt.MQTTGasFireOnOff;
import com.belnorix.temp.ConfigData;

public class GasDetect1 extends TabBaseFragment {
	private static final String TAG = "GasDetect1";
	/**
	 * Alert time from ConfigData in seconds, and the same time in whole minutes; as int fields
	 * both start at 0.
	 */
	private int alertTime_S, alertTime_M = 0;
	/**
	 * countDown_M is not the raw countdown but the minutes already elapsed, derived in
	 * refreshGasCountdown.
	 */
	private int countDown_S, countDown_M = 0;
	/**
	 * Index into ConfigData's gas detect list; every read and publish in this class uses it, and
	 * onSaveInstanceState keeps it across recreation.
	 */
	public int gasNum;
	/**
	 * Mirrors the detector's detectOnOff flag as last read by refreshGasDetectOnOff;
	 * refreshGasOnOff shows the fire state only while it is true.
	 */
	private boolean gasDetectIsOpen;
	/**
	 * Set only when refreshGasOnOff sees gasOnOff 0 or 100; it decides whether the alert and
	 * countdown refreshes print the minutes text.
	 */
	private boolean gasFireIsOpen;
	/**
	 * Actions are compared with Class.toString(), which is "class " followed by the fully
	 * qualified name, so senders must use the same form; the four checks are independent ifs, and
	 * each one only rereads ConfigData and redraws.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (MQTTGasDetectOnOff.class.toString().equals(intent.getAction())) {
				refreshGasDetectOnOff();
				Log.d(TAG, "gasdetect OK");
			}
			if (MQTTGasFireOnOff.class.toString().equals(intent.getAction())) {
				refreshGasOnOff();
				Log.d(TAG, "gasfire OK");
			}
			if (MQTTGasCountdownSet.class.toString().equals(intent.getAction())) {
				refreshGasCountdown();
				Log.d(TAG, "gascountdown OK");
			}
			if (MQTTGasAlertTime.class.toString().equals(intent.getAction())) {
				refreshGasAlertTime();
				Log.d(TAG, "RecountGasAlertTime OK");
			}
		}
	};
	/**
	 * Two radio images addressed by INDEX_OPEN and INDEX_CLOSE; they are created in
	 * onActivityCreated and every refresh method dereferences them.
	 */
	private ImageView[] mImageRadios;
	static final int INDEX_OPEN = 0;
	static final int INDEX_CLOSE = 1;
	private Button reCountButton;

	/**
	 * GasDetectSetFragment uses this constructor to bind the tab to a detector index.
	 */
	public GasDetect1(int gasNum) {
		this.gasNum = gasNum;
	}

	/**
	 * The no-arg form leaves gasNum at 0; when the system recreates the fragment this way,
	 * onCreate restores the real index from the saved Bundle.
	 */
	public GasDetect1() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getInt falls back to the current gasNum when the key is absent.
		if (savedInstanceState != null)
			gasNum = savedInstanceState.getInt("gasNum", gasNum);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("gasNum", gasNum);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The tablet setting picks the panel layout; both layouts must contain the view ids used
		// in onActivityCreated and the refresh methods.
		if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
			return inflater.inflate(
					R.layout.gasflow_detect_setting_content_panel, container,
					false);
		} else {
			return inflater.inflate(R.layout.fragment_2_1_4_detect_setting,
					container, false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "setup main");
		// When ConfigData was never initialised, it is initialised, the thread waits 1.5 s, and
		// the host is finished and MainActivity started again; the method then carries on with the
		// setup below.
		if (ConfigData.instance() == null) {
			Log.d(TAG, "start ConfigData null 0");

			ConfigData.init(getActivity());
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}
			requireActivity().finish();
			requireActivity().startActivity(
					new Intent(getActivity(), MainActivity.class));
		}
		// Registers for exactly the four actions the receiver tests; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();

		filter.addAction(MQTTGasDetectOnOff.class.toString());
		filter.addAction(MQTTGasFireOnOff.class.toString());
		filter.addAction(MQTTGasCountdownSet.class.toString());
		filter.addAction(MQTTGasAlertTime.class.toString());

		Utils.registerIntentToReceiver(mReceiver, requireActivity(), filter);
		mImageRadios = new ImageView[2];
		// setOnClickListener returns the view it wired, so the radios and the button are stored
		// and routed to onClick; layout_open and layout_close also go to onClick, which treats
		// them like the matching radio.
		mImageRadios[INDEX_OPEN] = (ImageView) setOnClickListener(R.id.imageview_open);
		mImageRadios[INDEX_CLOSE] = (ImageView) setOnClickListener(R.id.imageview_close);
		reCountButton 	= (Button) setOnClickListener(R.id.buttonCount);
		setOnClickListener(R.id.layout_open);
		setOnClickListener(R.id.layout_close);
		
		// Captions come from the saved language code; any other code keeps the layout's own texts,
		// and the fire-state strings in the refresh methods are the same for every language.
		if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhTW")) {
			setText(R.id.txtState,	"爐火狀態：");
			reCountButton.setText(
							(CharSequence) "重新\n" + "計數");
			setText(R.id.txtDetect,	"爐火偵測設定：");
			setText(R.id.textview_open,	"『開啟』爐火偵測");
			setText(R.id.textview_close,	"『關閉』爐火偵測");
		} else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhCN")) {
			setText(R.id.txtState,	"爐火狀態：");
			reCountButton.setText((CharSequence) "重新\n" +"計數");
			setText(R.id.txtDetect,	"爐火偵測設定：");
			setText(R.id.textview_open,	"『開啟』爐火偵測");
			setText(R.id.textview_close,	"『關閉』爐火偵測");
		} else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("enUS")) {
			setText(R.id.txtState,	"Stove flame state:");
			reCountButton.setText((CharSequence) "Count\n" + "again");
			setText(R.id.txtDetect,	"Stove flame detection:");
			setText(R.id.textview_open,	"Turn detection on");
			setText(R.id.textview_close,	"Turn detection off");
		}

		
		// refreshGasDetectOnOff already draws the radios and calls refreshGasOnOff; the block
		// below draws the same state again.
		refreshGasDetectOnOff();
		Log.d(TAG, "gasDetectIsOpen: " + String.valueOf(gasDetectIsOpen));
		if (gasDetectIsOpen) {
			if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
				
				mImageRadios[INDEX_OPEN]
						.setBackgroundResource(R.drawable.std_radio_on_panel);
				mImageRadios[INDEX_CLOSE]
						.setBackgroundResource(R.drawable.std_radio_off_panel);
			} else {
				
				mImageRadios[INDEX_OPEN].setBackgroundResource(R.drawable.ic_radio_on);
				mImageRadios[INDEX_CLOSE].setBackgroundResource(R.drawable.ic_radio_off);
			}
			refreshGasOnOff();
		} else {
			if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
				
				mImageRadios[INDEX_OPEN]
						.setBackgroundResource(R.drawable.std_radio_off_panel);
				mImageRadios[INDEX_CLOSE]
						.setBackgroundResource(R.drawable.std_radio_on_panel);
			} else {
				
				mImageRadios[INDEX_OPEN].setBackgroundResource(R.drawable.ic_radio_off);
				mImageRadios[INDEX_CLOSE].setBackgroundResource(R.drawable.ic_radio_on);
			}
			setImage(R.id.gas_state_img,R.drawable.ic_gas_no);
			setText(R.id.gas_state_txt,"");
			reCountButton.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered; the exception is only
		// logged.
		try {
			if (mReceiver != null)
				requireActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Open and close only publish the new setting; the radios change when
		// refreshGasDetectOnOff runs, for example on an MQTTGasDetectOnOff broadcast.
		if (id == R.id.imageview_open || id == R.id.layout_open) {
			setGasDetectOnOff(true);
		} else if (id == R.id.imageview_close || id == R.id.layout_close) {
			setGasDetectOnOff(false);
		} else if (id == R.id.buttonCount) {
			// Publishes the current alertTime_S for this detector's tagId; the pressed background
			// is swapped back within the same call.
			reCountButton.setBackgroundResource(R.drawable.recount_click);
			MQTTGasAlertTime.publish(
					ConfigData.instance().getGasDetectData(gasNum).tagId,
					alertTime_S);
			reCountButton.setBackgroundResource(R.drawable.recount);
		}
	}

	public void setGasDetectOnOff(boolean b) {
		MQTTGasDetectOnOff.publish(ConfigData.instance().getGasDetectData(
				gasNum).tagId, b);
	}

	/**
	 * Reads detectOnOff into gasDetectIsOpen and draws the radios; when detection is on it chains
	 * to refreshGasOnOff, and when it is off it clears the fire icon and text and hides the
	 * recount button.
	 */
	public void refreshGasDetectOnOff() {
		boolean gasOnOff = ConfigData.instance()
				.getGasDetectData(gasNum).detectOnOff;
		Log.d(TAG, "gasetectonoff: " + String.valueOf(gasOnOff));
		gasDetectIsOpen = gasOnOff;
		if (gasDetectIsOpen) {
			if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
				
				mImageRadios[INDEX_OPEN]
						.setBackgroundResource(R.drawable.std_radio_on_panel);
				mImageRadios[INDEX_CLOSE]
						.setBackgroundResource(R.drawable.std_radio_off_panel);
			} else {
				
				mImageRadios[INDEX_OPEN].setBackgroundResource(R.drawable.ic_radio_on);
				mImageRadios[INDEX_CLOSE].setBackgroundResource(R.drawable.ic_radio_off);
			}
			refreshGasOnOff();
			// Forced visible after refreshGasOnOff, because for gasOnOff values other than 0 and
			// 100 that method leaves the button's visibility as it was.
			reCountButton.setVisibility(View.VISIBLE);

		} else {
			if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
				
				mImageRadios[INDEX_OPEN]
						.setBackgroundResource(R.drawable.std_radio_off_panel);
				mImageRadios[INDEX_CLOSE]
						.setBackgroundResource(R.drawable.std_radio_on_panel);
			} else {
				
				mImageRadios[INDEX_OPEN].setBackgroundResource(R.drawable.ic_radio_off);
				mImageRadios[INDEX_CLOSE].setBackgroundResource(R.drawable.ic_radio_on);
			}
			setImage(R.id.gas_state_img, R.drawable.ic_gas_no);
			setText(R.id.gas_state_txt, "");
			reCountButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * gasOnOff 0 means no fire and 100 means fire on; any other value leaves gasFireIsOpen and the
	 * display unchanged.
	 */
	public void refreshGasOnOff() {
		int gasOnOff = ConfigData.instance()
				.getGasDetectData(gasNum).gasOnOff;
		Log.d(TAG, "GasOnOff: " + String.valueOf(gasOnOff));
		if (gasDetectIsOpen) {
			if (gasOnOff == 0) {
				gasFireIsOpen = false;
				if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
					setImage(R.id.gas_state_img, R.drawable.std_gas_off_panel);
				} else {
					setImage(R.id.gas_state_img, R.drawable.std_gas_off);
				}
				setText(R.id.gas_state_txt, "未開火");
				reCountButton.setVisibility(View.VISIBLE);
				// The button stays shown but is not clickable while there is no fire, so a recount
				// can only be published while the fire is on.
				reCountButton.setClickable(false);
			} else if (gasOnOff == 100) {
				gasFireIsOpen = true;
				if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
					setImage(R.id.gas_state_img, R.drawable.std_gas_on_panel);
				} else {
					setImage(R.id.gas_state_img, R.drawable.std_gas_on);
				}
				// The text is first built from the cached minute fields, then refreshGasAlertTime
				// and refreshGasCountdown reload them and rewrite it; alert time goes first
				// because the countdown math uses alertTime_S.
				setText(R.id.gas_state_txt, "開火中" + "\n(" + countDown_M + "/"
						+ alertTime_M + "分鐘)");
				refreshGasAlertTime();
				refreshGasCountdown();
				reCountButton.setVisibility(View.VISIBLE);
				reCountButton.setClickable(true);
			}
		} else {
			setImage(R.id.gas_state_img, R.drawable.ic_gas_no);
			setText(R.id.gas_state_txt, "");
			reCountButton.setVisibility(View.INVISIBLE);
		}
	}

	public void refreshGasAlertTime() {
		alertTime_S = ConfigData.instance().getGasDetectData(gasNum).alertTime;
		Log.d(TAG, "alertTime: " + String.valueOf(alertTime_S));
		// Integer division truncates: 1800 s gives 30 and 1799 s gives 29.
		alertTime_M = (int) (alertTime_S / 60);
		if (gasFireIsOpen) {
			setText(R.id.gas_state_txt, "開火中" + "\n(" + countDown_M + "/"
					+ alertTime_M + "分鐘)");
		} else {
			setText(R.id.gas_state_txt, "未開火");
		}
	}

	public void refreshGasCountdown() {
		countDown_S = ConfigData.instance().getGasDetectData(gasNum).countDown;
		Log.d(TAG, "countDown: " + String.valueOf(countDown_S));
		// Minutes elapsed, not remaining: an alert time of 1800 s and a countdown of 600 s give
		// (1800-600)/60 = 20, shown as 20/30; the value uses whatever alertTime_S currently holds,
		// so it relies on refreshGasAlertTime having run first.
		countDown_M = (int) ((alertTime_S - countDown_S) / 60);
		if (gasFireIsOpen) {
			setText(R.id.gas_state_txt, "開火中" + "\n(" + countDown_M + "/"
					+ alertTime_M + "分鐘)");
		} else {
			setText(R.id.gas_state_txt, "未開火");
		}
	}
}
