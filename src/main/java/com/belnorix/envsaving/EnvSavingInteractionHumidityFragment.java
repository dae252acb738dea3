/*
 * Builds the humidity tab of the link-interaction screen. It chooses a phone or tablet layout,
 * reports device CID 40201 with humidity state text, and saves its link number under "lno" so a
 * recreated instance, made through the no-arg constructor, gets it back in onCreate. Once the base
 * class has bound the views and copied the entry, a receiver refreshes the display on each
 * MQTTLinkInteraction broadcast, and onDestroy removes it.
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

public class EnvSavingInteractionHumidityFragment extends
		EnvSavingInteractionBaseFragment {
	private static final String TAG = "EnvSavingInteractionHumidityFragment";
	int lno;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (PerfSettingHelper.instance(getActivity()).loadTablet())
			return inflater.inflate(
					R.layout.fragment_4_3_2_envsense_humidity_panel, container, false);
		else
			return inflater.inflate(R.layout.fragment_4_3_2_envsense_humidity,
					container, false);
	}

	public EnvSavingInteractionHumidityFragment(int lno) {
		this.lno = lno;
	}

	public EnvSavingInteractionHumidityFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved lno takes priority over the constructor value; without one, the current lno is
		// kept.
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
		// Its cid / 100 prefix, 402, is the one the main fragment maps to this tab.
		return 40201;
	}

	@Override
	public String getStateInfo(Double value) {
		return StateMsg.getHumidityDesc(value);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "inter hum");

		try {
			mReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					// The constant is on the left, so a null action simply fails the match.
					if (MQTTLinkInteraction.class.toString().equals(
							intent.getAction()))
						refresh();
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
		// Unregisters before the super call, while the fragment is still attached and
		// requireActivity can reach the activity.
		unregisterReceiver();
		super.onDestroy();
	}

}
