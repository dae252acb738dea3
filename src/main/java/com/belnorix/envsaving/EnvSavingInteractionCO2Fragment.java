/*
 * Builds the CO2 tab of the link-interaction screen. It picks a phone or tablet layout, keeps its
 * link number across recreation under the saved-state key "lno", and reports device CID 40301 with
 * CO2 state text. After the base class has built its views, it registers a receiver that calls
 * refresh whenever the MQTTLinkInteraction action arrives, and it unregisters that receiver in
 * onDestroy.
 */
package com.belnorix.envsaving;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTLinkInteraction;

public class EnvSavingInteractionCO2Fragment extends
		EnvSavingInteractionBaseFragment {
	private static final String TAG = "EnvSavingInteractionCO2Fragment";
	int lno;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The base class looks up the same view IDs in whichever of the two layouts is inflated.
		if (PerfSettingHelper.instance(getActivity()).loadTablet())
			return inflater.inflate(
					R.layout.fragment_4_3_1_envsense_co2_panel, container, false);
		else
			return inflater.inflate(R.layout.fragment_4_3_1_envsense_co2, container,
					false);
	}

	public EnvSavingInteractionCO2Fragment(int lno){
		this.lno = lno;
	}

	/**
	 * Used when the system recreates the fragment; lno stays 0 until onCreate restores it from
	 * saved state.
	 */
	public EnvSavingInteractionCO2Fragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			lno = savedInstanceState.getInt("lno", lno);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("lno", lno);
	}

	@Override
	public int getlinklno() {
		return lno;
	}

	@Override
	public int getDeviceCID() {
		// Its cid / 100 prefix, 403, is the one the main fragment maps to this tab.
		return 40301;
	}

	@Override
	public String getStateInfo(Double value) {
		return StateMsg.getCo2Desc(value);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "inter co2");

		try {
			mReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					// The action string is Class.toString(), "class " followed by the full name of
					// MQTTLinkInteraction, the same string the filter below uses.
					if (intent.getAction().equals(
							MQTTLinkInteraction.class.toString())) {
						refresh();
					}
				}
			};

			// register receiver
			Utils.registerIntentToReceiver(mReceiver, requireActivity(),
					new IntentFilter(MQTTLinkInteraction.class.toString()));

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

}
