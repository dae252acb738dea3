/*
 * Shows one fan, chosen by dongle id, and sends the user's changes to it. Power, mode and speed
 * are read from ConfigData's fan record for that id. Button clicks, a spinner pick and a released
 * range-bar pin each go out through IntelligentAppliancesMainActivity.write with type "0f" and a
 * service id: "00" for power, "01" for mode, "02" for speed. The new state comes back as an MQTT
 * report that MQTTIntelligentHelper stores in the same record and announces with
 * RECEIVER_FANDATA_REFRESH, which the receiver here turns into refreshFanData. While the fan is
 * off, the mode spinner and speed bar are greyed and disabled.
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

public class IntelligentAppliancesFanFragment extends TabBaseFragment {
	private static final String TAG = "IntelligentAppliancesFanFragment";

	private ArrayAdapter<String> modeList;
	/**
	 * Must equal the action MQTTIntelligentHelper.fanDataRefresh broadcasts, which it gets by
	 * using this constant.
	 */
	public static final String RECEIVER_FANDATA_REFRESH = "IntelligentAppliancesFanFragment.RECEIVER_FANDATA_REFRESH";

	/**
	 * A spinner position is the mode number itself: position 2 is written as mode 2, and a
	 * reported mode 2 selects position 2.
	 */
	private String[] mFanMode = { "舒適風", "舒眠風", "自然風", "ECO(智慧風)" };

	private RangeBar mSeekBar;
	private Spinner mSpinnerMode;
	private TextView mOnoffValue, mSpeedValue, mModeTitle, mSpeedTitle, mInsideTempValue;

	private String dongleId;
	private Button speedAuto, mAirOn, mAirOff;

	private String applianceUuid = "YOUR-APPLIANCE-UUID";
	/**
	 * Stays true until the spinner's first onItemSelected call, which is swallowed so that the
	 * first selection callback writes nothing to the fan.
	 */
	private boolean isSpinnerInitial = true;
	/**
	 * The speed bar's ticks run from FAN_SPEED_MIN to FAN_SPEED_MAX, so pin indices 0 to 4 stand
	 * for speeds 1 to 5.
	 */
	private int FAN_SPEED_MIN = 1;
	private int FAN_SPEED_MAX = 5;
	private int fanNum;

	/** MQTT Broadcast Receiver **/
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (RECEIVER_FANDATA_REFRESH.equals(intent.getAction())) {
				refreshFanData();
			}
		}
	};

	/**
	 * Used by the fan tab; dongleId selects which ConfigData fan record this screen reads and
	 * which fan it writes to.
	 */
	public IntelligentAppliancesFanFragment(String dongle_id) {
		this.dongleId = dongle_id;
	}

	/**
	 * Needed when the framework recreates the fragment; dongleId then comes back from the saved
	 * state in onCreate.
	 */
	public IntelligentAppliancesFanFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default argument keeps the constructor's value if the bundle holds no dongleId.
		if (savedInstanceState != null)
			dongleId = savedInstanceState.getString("dongleId", dongleId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("dongleId", dongleId);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_8_3_appliances_fan, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "setup main");

		// When ConfigData has not been set up, it is initialised, the calling thread waits 1.5
		// seconds, and the activity is replaced by a fresh MainActivity. No return follows, so the
		// setup below still runs on this instance.
		if (ConfigData.instance() == null) {
			Log.d(TAG, "start ConfigData null 0");

			ConfigData.init(getActivity());

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}

			requireActivity().finish();
			Intent intent = new Intent(getActivity(), MainActivity.class);
			requireActivity().startActivity(intent);
		}

		// Unregistered again in onDestroy.
		Utils.registerIntentToReceiver(mReceiver, requireActivity(), new IntentFilter(RECEIVER_FANDATA_REFRESH));

		mSeekBar = getView().findViewById(R.id.seekbar_fan);
		mOnoffValue = getView().findViewById(R.id.textview_fan_onoff);
		mSpeedValue = getView().findViewById(R.id.textview_fan_speed);
		// The base class's setOnClickListener returns the view it wired, and that view's clicks
		// arrive in onClick.
		speedAuto = (Button) setOnClickListener(R.id.button_fan_auto);
		mSpeedTitle = getView().findViewById(R.id.textview_fan_title);
		mModeTitle = getView().findViewById(R.id.textview_fan_mode);
		mAirOn = (Button) setOnClickListener(R.id.button_fan_open);
		mAirOff = (Button) setOnClickListener(R.id.button_fan_close);
		mSpinnerMode = getView().findViewById(R.id.spinner_fan_mode);

		mOnoffValue.setText(ConfigData.instance().getFanMap(dongleId).onoff ? "開" : "關");
		// The adapter and listeners are attached whatever the fan's state, so that the controls write
		// once a report turns it on; while it is off the spinner and bar are greyed.
		boolean isOnoff = ConfigData.instance().getFanMap(dongleId).onoff;
		{

			// The controls start enabled and are greyed at the end of this method if the fan is
			// off.
			enableSpinner();
			enableSeekBar();

			modeList = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mFanMode);

			mSpinnerMode.setAdapter(modeList);
			// A reported mode at or beyond the four entries falls back to position 0.
			if (ConfigData.instance().getFanMap(dongleId).mode < mFanMode.length) {
				mSpinnerMode.setSelection(ConfigData.instance().getFanMap(dongleId).mode);
			} else {
				mSpinnerMode.setSelection(0);
			}

			// Dropdown list
			mSpinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// The first call only clears isSpinnerInitial; later ones write the mode.
					if (!isSpinnerInitial) {
						// write sends the value as hex text, so position 3 goes out as "3".
						IntelligentAppliancesMainActivity.write(dongleId, "0f", "01", position);
						return;
					}
					isSpinnerInitial = false;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// SeekBar
			mSeekBar.setTickInterval(1);
			mSeekBar.setTickStart(FAN_SPEED_MIN);
			mSeekBar.setTickEnd(FAN_SPEED_MAX);

			// Speed 0 means automatic: the pin sits at index 0, the same index as speed 1, and the
			// label shows the auto text. Any other positive speed, such as 4, puts the pin at
			// index 4 - 1 = 3.
			if (ConfigData.instance().getFanMap(dongleId).speed == 0) {
				mSeekBar.setRangePinsByIndices(0, (ConfigData.instance().getFanMap(dongleId).speed));
				mSpeedValue.setText("自動");
			} else if (ConfigData.instance().getFanMap(dongleId).speed > 0) {
				mSeekBar.setRangePinsByIndices(0, (ConfigData.instance().getFanMap(dongleId).speed - 1));
				mSpeedValue.setText("" + ConfigData.instance().getFanMap(dongleId).speed);
			}
			mSeekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {

				@Override
				public void onStartTrackingTouch(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue,
						String rightPinValue) {
				}

				@Override
				public void onStopTrackingTouch(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue,
						String rightPinValue) {
					// Only the right pin counts: releasing it at index 2 writes speed
					// FAN_SPEED_MIN + 2 = 3.
					IntelligentAppliancesMainActivity.write(dongleId, "0f", "02", FAN_SPEED_MIN + rightPinIndex);
				}

				@Override
				public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue,
						String rightPinValue) {
				}
			});

			if (ConfigData.instance().getFanMap(dongleId).speed == 0) {
				mSeekBar.setRangePinsByIndices(0, (ConfigData.instance().getFanMap(dongleId).speed));
				mSpeedValue.setText("自動");
			} else if (ConfigData.instance().getFanMap(dongleId).speed > 0) {
				mSeekBar.setRangePinsByIndices(0, (ConfigData.instance().getFanMap(dongleId).speed - 1));

				mSpeedValue.setText("" + ConfigData.instance().getFanMap(dongleId).speed);
			}

		}
		// Greying comes after the listeners are attached, so when the fan is turned on later,
		// refreshFanData only needs to enable the controls.
		if (!isOnoff) {
			disableSpinner();
			disableSeekBar();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		requireActivity().unregisterReceiver(mReceiver);
	}

	/**
	 * Each button writes one service value and leaves the labels alone; they change when the
	 * resulting report arrives and refreshFanData runs. Auto writes speed 0.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_fan_auto:
			IntelligentAppliancesMainActivity.write(dongleId, "0f", "02", 0);
			break;
		case R.id.button_fan_open:
			IntelligentAppliancesMainActivity.write(dongleId, "0f", "00", 1);
			break;
		case R.id.button_fan_close:
			IntelligentAppliancesMainActivity.write(dongleId, "0f", "00", 0);
			break;
		}
	}

	/**
	 * Runs on every fan report, whatever its service. When the fan is off, only the power label
	 * changes, and the spinner and bar keep their last values while greyed.
	 */
	public void refreshFanData() {
		mOnoffValue.setText(ConfigData.instance().getFanMap(dongleId).onoff ? "開" : "關");
		boolean isOnoff = ConfigData.instance().getFanMap(dongleId).onoff;
		if (isOnoff) {
			enableSpinner();
			enableSeekBar();

			if (ConfigData.instance().getFanMap(dongleId).mode < mFanMode.length) {
				mSpinnerMode.setSelection(ConfigData.instance().getFanMap(dongleId).mode);
			} else {
				mSpinnerMode.setSelection(0);
			}

			if (ConfigData.instance().getFanMap(dongleId).speed == 0) {
				mSeekBar.setRangePinsByIndices(0, (ConfigData.instance().getFanMap(dongleId).speed));
				mSpeedValue.setText("自動");
			} else if (ConfigData.instance().getFanMap(dongleId).speed > 0) {
				mSeekBar.setRangePinsByIndices(0, (ConfigData.instance().getFanMap(dongleId).speed - 1));

				mSpeedValue.setText("" + ConfigData.instance().getFanMap(dongleId).speed);
			}

		} else {
			disableSpinner();
			disableSeekBar();
		}
	}

	/**
	 * Disabling the spinner also drops its alpha to 0.25, whereas disableSeekBar only changes the
	 * enabled state and text colours.
	 */
	public void disableSpinner() {
		mModeTitle.setTextColor(getResources().getColor(R.color.gray));
		mSpinnerMode.setEnabled(false);
		mSpinnerMode.setAlpha(0.25f);
	}

	public void enableSpinner() {
		mModeTitle.setTextColor(getResources().getColor(R.color.white));
		mSpinnerMode.setEnabled(true);
		mSpinnerMode.setAlpha(1);
	}

	public void disableSeekBar() {
		mSpeedTitle.setTextColor(getResources().getColor(R.color.gray));
		mSeekBar.setEnabled(false);
		mSpeedValue.setTextColor(getResources().getColor(R.color.gray));
	}

	public void enableSeekBar() {
		mSpeedTitle.setTextColor(getResources().getColor(R.color.white));
		mSeekBar.setEnabled(true);
		mSpeedValue.setTextColor(getResources().getColor(R.color.white));
	}

}
