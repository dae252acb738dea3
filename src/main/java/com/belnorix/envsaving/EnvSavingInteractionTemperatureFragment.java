/*
 * Builds the temperature tab of the link-interaction screen, with a phone or tablet layout, device
 * CID 40101 and temperature state text. The link number comes from the constructor and is written
 * to saved state under "lno", so a system-recreated instance built with the no-arg constructor
 * restores it in onCreate. After the base class has bound the views and cloned the entry, a
 * receiver listening for the MQTTLinkInteraction action calls refresh. onDestroy unregisters it
 * before the fragment goes away.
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

public class EnvSavingInteractionTemperatureFragment extends
        EnvSavingInteractionBaseFragment {

    private static final String TAG = "EnvSavingInteractionTemperatureFragment";
    int lno;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base class looks up the same view IDs in either layout.
        if(PerfSettingHelper.instance(getActivity()).loadTablet()){
            return inflater.inflate(R.layout.fragment_4_3_3_envsense_temperature_panel,
                    container, false);
        }
        return inflater.inflate(R.layout.fragment_4_3_3_envsense_temperature,
                container, false);
    }

    public EnvSavingInteractionTemperatureFragment(int lno) {
        this.lno = lno;
    }

    /**
     * Used when the system recreates the fragment; lno stays 0 unless onCreate finds a saved
     * value.
     */
    public EnvSavingInteractionTemperatureFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved lno takes priority over the constructor value.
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
        // Its cid / 100 prefix, 401, is the one the main fragment maps to this tab.
        return 40101;
    }

    @Override
    public String getStateInfo(Double value) {
        return StateMsg.getTemperatureDesc(value);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Logs before the super call; the base's view binding and entry copy run inside super,
        // before the receiver below exists.
        Log.d(TAG, "inter temp");
        super.onActivityCreated(savedInstanceState);

        try {
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // The constant is on the left, so a null action just fails the match; the
                    // string is Class.toString() of MQTTLinkInteraction, as in the filter.
                    if (MQTTLinkInteraction.class.toString().equals(
                            intent.getAction()))
                        refresh();
                }
            };

            // regiser receiver
            Utils.registerIntentToReceiver(mReceiver, requireActivity(),
                    new IntentFilter(MQTTLinkInteraction.class.toString()));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }
    // --------------------------[ondestroy]----------------------------

    @Override
    public void onDestroy() {
        // Unregisters before the super call, while requireActivity can still reach the activity.
        unregisterReceiver();
        super.onDestroy();
    }

}
