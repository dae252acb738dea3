/*
 * Shows live environmental sensor readings (temperature, humidity, CO2, PM2.5 and VOC) for the
 * sensor group identified by ext, in a phone or tablet layout. The type string chooses which
 * reading rows are visible, and ext and type survive recreation through the saved instance state.
 * After the views are bound in onActivityCreated, refreshState fills the rows from ConfigData's
 * environment-sensor map. A broadcast receiver registered at the same point calls refreshState
 * again whenever an MQTT device read or write action arrives, and it is unregistered in onDestroy.
 */
package com.belnorix.envsaving;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTDeviceRead;
import com.belnorix.mqtt.MQTTDeviceWrite;
import com.belnorix.temp.ConfigData;

import java.text.NumberFormat;

public class EnvSavingEnvSenseFragment extends TabBaseFragment implements View.OnClickListener {

    private static final String TAG = "EnvSavingEnvSenseFragment";
    public String mKey;
    private TextView mTextview_title_Temperature, mTextview_title_Humidity,
            mTextview_title_Co2;
    private TextView mTextviewTemperature, mTextviewHumidity,
            mTextviewCo2, mTextviewTemperatureDesc, mTextviewHumidityDesc,
            mTextviewCo2Desc,
            mTextview_title_pm25, mTextview_title_voc,
            mTextviewPm25, mTextviewVoc,
            mTextviewPm25Desc, mTextviewVocDesc,
            mTextviewSpace;
    private LinearLayout mLinearTemperature, mLinearHumidity, mLinearCo2, mLinearPm25, mLinearVoc;
    /**
     * Selects the visible rows in onActivityCreated; only "5in1_1", "5in1_2" and "3in1" change
     * visibility, and any other value leaves the layout's defaults in place.
     */
    String type = "";
    /**
     * Sensor group to display; refreshState only shows devices whose ext equals this value.
     */
    int ext;

    public EnvSavingEnvSenseFragment(int ext) {
        this.ext = ext;
    }

    public EnvSavingEnvSenseFragment(int ext, String type) {
        this.ext = ext;
        this.type = type;
    }

    /**
     * Leaves ext at 0 and type empty, so such an instance only matches devices with ext 0. When
     * Android recreates a fragment through it, onCreate restores the saved ext and type.
     */
    public EnvSavingEnvSenseFragment() {
    }

    /**
     * Each key falls back to the current field value when missing, so a bundle without "type"
     * leaves type as the constructor set it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ext = savedInstanceState.getInt("ext", ext);
            type = savedInstanceState.getString("type", type);
        }
    }

    /**
     * Saves the two fields that the no-argument constructor cannot supply, read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ext", ext);
        outState.putString("type", type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both the tablet and the phone layout must contain every view id bound in
        // onActivityCreated, because each found view is used without a null check.
        if (PerfSettingHelper.instance(getActivity()).loadTablet())
            return inflater.inflate(R.layout.fragment_4_2_envsense_panel, container, false);
        else
            return inflater.inflate(R.layout.fragment_4_2_envsense, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver is registered here and released in onDestroy, so it stays active for the
        // rest of the fragment's life.
        registerReceiver();

        mTextview_title_Temperature = getView().findViewById(R.id.textview_title_temperature);
        mTextview_title_Humidity = getView().findViewById(R.id.textview_title_humidity);
        mTextview_title_Co2 = getView().findViewById(R.id.textview_title_co2);

        mTextviewTemperature = getView().findViewById(R.id.textview_temperature);
        mTextviewHumidity = getView().findViewById(R.id.textview_humidity);
        mTextviewCo2 = getView().findViewById(R.id.textview_co2);

        mTextviewTemperatureDesc = getView().findViewById(R.id.textview_temperature_desc);
        mTextviewHumidityDesc = getView().findViewById(R.id.textview_humidity_desc);
        mTextviewCo2Desc = getView().findViewById(R.id.textview_co2_desc);

        mTextview_title_pm25 = getView().findViewById(R.id.textview_title_pm25);
        mTextview_title_voc = getView().findViewById(R.id.textview_title_voc);

        mTextviewPm25 = getView().findViewById(R.id.textview_pm25);
        mTextviewVoc = getView().findViewById(R.id.textview_voc);

        mTextviewPm25Desc = getView().findViewById(R.id.textview_pm25_desc);
        mTextviewVocDesc = getView().findViewById(R.id.textview_voc_desc);

        mLinearTemperature = getView().findViewById(R.id.LL_temperature);
        mLinearHumidity = getView().findViewById(R.id.LL_humidity);
        mLinearCo2 = getView().findViewById(R.id.LL_co2);
        mLinearPm25 = getView().findViewById(R.id.LL_pm25);
        mLinearVoc = getView().findViewById(R.id.LL_voc);
        mTextviewSpace = getView().findViewById(R.id.txt_space);

        // Example: "5in1_1" shows only temperature and humidity, "5in1_2" shows CO2, PM2.5 and
        // VOC, and "3in1" shows temperature, humidity and CO2 plus the spacer view; for an empty
        // type no case matches.
        switch (type) {
            case "5in1_1":
                mLinearTemperature.setVisibility(View.VISIBLE);
                mLinearHumidity.setVisibility(View.VISIBLE);
                mLinearCo2.setVisibility(View.GONE);
                mLinearPm25.setVisibility(View.GONE);
                mLinearVoc.setVisibility(View.GONE);
                mTextviewSpace.setVisibility(View.GONE);
                break;
            case "5in1_2":
                mLinearTemperature.setVisibility(View.GONE);
                mLinearHumidity.setVisibility(View.GONE);
                mLinearCo2.setVisibility(View.VISIBLE);
                mLinearPm25.setVisibility(View.VISIBLE);
                mLinearVoc.setVisibility(View.VISIBLE);
                mTextviewSpace.setVisibility(View.GONE);
                break;
            case "3in1":
                mLinearTemperature.setVisibility(View.VISIBLE);
                mLinearHumidity.setVisibility(View.VISIBLE);
                mLinearCo2.setVisibility(View.VISIBLE);
                mLinearPm25.setVisibility(View.GONE);
                mLinearVoc.setVisibility(View.GONE);
                mTextviewSpace.setVisibility(View.VISIBLE);
                break;
        }

        if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.fragment_4_2_envsense_panel, null);
            LinearLayout ll = layout.findViewById(R.id.rootLayout);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Fills the rows at once with the current values rather than waiting for the first
        // broadcast.
        refreshState();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered, or calling requireActivity once
        // detached, throws; either exception is caught and only logged.
        try {
            if (mReceiver != null)
                requireActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Scans all environment-sensor entries and, for each whose ext matches this fragment, writes
     * its desc as the row title, its value as text and a StateMsg description into the row chosen
     * by cid. Entries with other cids or exts are ignored; if two entries share cid and ext, the
     * one visited later wins. Hidden rows are still updated.
     */
    public void refreshState() {
        // NumberFormat follows the default locale and rounds to at most one decimal, so 23.46
        // shows as "23.5" and 24.0 as "24"; large values may get grouping, e.g. 1234.5 as
        // "1,234.5" in an English locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        for (ConfigData.DeviceState d : ConfigData.instance().getDeviceEnvSense().values()) {


            // cid 40101 fills the temperature row, 40201 humidity, 40301 CO2, 40601 PM2.5 and
            // 40701 VOC.
            if (d.cid == 40101 && d.ext == ext) {
                mTextview_title_Temperature.setText(d.desc);
                String v1 = nf.format(d.value);
                mTextviewTemperature.setText(v1);
                mTextviewTemperatureDesc.setText(StateMsg.getTemperatureDesc(d.value.doubleValue()));
            }
            if (d.cid == 40201 && d.ext == ext) {

                mTextview_title_Humidity.setText(d.desc);
                String v1 = nf.format(d.value);
                mTextviewHumidity.setText(v1);
                mTextviewHumidityDesc.setText(StateMsg.getHumidityDesc(d.value.doubleValue()));
            }

            if (d.cid == 40301 && d.ext == ext) {

                mTextview_title_Co2.setText(d.desc);
                String v1 = nf.format(d.value);
                mTextviewCo2.setText(v1);
                mTextviewCo2Desc.setText(StateMsg.getCo2Desc(d.value.doubleValue()));
            }

            if (d.cid == 40601 && d.ext == ext) {

                mTextview_title_pm25.setText(d.desc);
                String v1 = nf.format(d.value);
                mTextviewPm25.setText(v1);
                mTextviewPm25Desc.setText(StateMsg.getPm25Desc(d.value.doubleValue()));
            }

            if (d.cid == 40701 && d.ext == ext) {

                mTextview_title_voc.setText(d.desc);
                String v1 = nf.format(d.value);
                mTextviewVoc.setText(v1);
                mTextviewVocDesc.setText(StateMsg.getVocDesc(d.value.doubleValue()));
            }
        }

    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // Action strings are Class.toString() values, e.g. "class
        // com.belnorix.mqtt.MQTTDeviceRead", so senders must build the action the same way.
        filter.addAction(MQTTDeviceRead.class.toString());
        filter.addAction(MQTTDeviceWrite.class.toString());
        Utils.registerIntentToReceiver(mReceiver, requireActivity(), filter);
    }

    /**
     * Created with the fragment instance, so it already exists when registerReceiver runs in
     * onActivityCreated and when onDestroy unregisters it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String Action = intent.getAction();

            // The action is checked again before refreshing, so any other action that reaches the
            // receiver is ignored.
            if (Action.equals(MQTTDeviceRead.class.toString()) || Action.equals(MQTTDeviceWrite.class.toString())) {
                refreshState();
            }
        }
    };
}
