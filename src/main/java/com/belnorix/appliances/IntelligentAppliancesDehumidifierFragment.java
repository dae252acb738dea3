/*
 * Displays and controls one unit, chosen by dongleId, from the entry ConfigData keeps for that id,
 * and creates a default entry when none exists. onActivityCreated binds the views, fills the
 * on/off label and the time bar and its labels from that entry, and attaches listeners. The open
 * and close buttons and the time bar write through IntelligentAppliancesMainActivity.write with
 * first code "04". dongleId survives recreation through the saved-instance Bundle.
 */
package com.belnorix.appliances;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.temp.ConfigData;

public class IntelligentAppliancesDehumidifierFragment extends TabBaseFragment {

    private Spinner mSpinnerMode;
    private ArrayAdapter<String> modeList;
    private TextView mOnoffValue;
    private TextView mTimeValue;
    private TextView mSeekBarValue;
    private SeekBar mSeekBar;
    private Button mAirOn;
    private Button mAirOff;
    /**
     * Nine mode labels shown in the spinner, at positions 0 to 8.
     */
    private String[] mDehumMode = {"自動除濕", "設定除濕", "連續除濕", "乾衣", "空氣清淨", "防黴防蟎", "送風", "人體舒適", "低溫乾燥"};
    private int dehumNum;
    public static final String RECEIVER_DEHUMDATA_REFRESH = "IntelligentAppliancesDehumidifierFragment.RECEIVER_DEHUMDATA_REFRESH";

    private String dongleId;

    /**
     * The no-argument constructor leaves dongleId null until onCreate restores it.
     */
    public IntelligentAppliancesDehumidifierFragment(String dongleId) {
        this.dongleId = dongleId;
    }

    public IntelligentAppliancesDehumidifierFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id saved under "dongleId"; the current value is kept when the key is
        // missing.
        if (savedInstanceState != null)
            dongleId = savedInstanceState.getString("dongleId", dongleId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("dongleId", dongleId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_8_2_appliances_dehumidifier, container, false);
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("xyz", "setup main");
        // When ConfigData has no instance, it is created, the thread sleeps 1500 ms, and this
        // activity is finished and replaced by MainActivity.
        if (ConfigData.instance() == null) {
            Log.d("xyz", "start ConfigData null 0");

            ConfigData.init(getActivity());
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }

        mSeekBar = (SeekBar) getView().findViewById(R.id.seekbar_dehum);
        mOnoffValue = (TextView) getView().findViewById(R.id.textview_dehum_onoff);
        mTimeValue = (TextView) getView().findViewById(R.id.textview_dehum_time);
        mSeekBarValue = (TextView) getView().findViewById(R.id.textview_seekbar_time);
        mAirOn = (Button) this.setOnClickListener(R.id.button_dehum_open);
        mAirOff = (Button) this.setOnClickListener(R.id.button_dehum_close);
        mSpinnerMode = (Spinner) getView().findViewById(R.id.spinner_dehum_mode);

        // A dongle with no stored entry starts at mode 2, off, and time 10; a stored one keeps
        // its values.
        if (!ConfigData.instance().hasDehumMap(this.dongleId)) {
            ConfigData.IntelligentDehumData tmp = new ConfigData.IntelligentDehumData();
            tmp.mode = 2;
            tmp.onoff = false;
            tmp.time = 10;
            ConfigData.instance().setDehumMap(this.dongleId, tmp);
        }

        // display
        mOnoffValue.setText(ConfigData.instance().getDehumMap(this.dongleId).onoff ? "開" : "關");

        // The adapter lists every label in mDehumMode; no selection is set from the stored mode,
        // so the spinner starts at its first label.
        modeList = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mDehumMode);
        mSpinnerMode.setAdapter(modeList);

        mSpinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The bar and both labels start from the stored time, e.g. a new entry's time of 10 sets
        // progress 10 and shows "10" in both labels.
        mSeekBar.setProgress(ConfigData.instance().getDehumMap(this.dongleId).time);
        mSeekBarValue.setText("" + (int) ConfigData.instance().getDehumMap(this.dongleId).time);
        mTimeValue.setText("" + (int) ConfigData.instance().getDehumMap(this.dongleId).time);

        // Dragging updates only mSeekBarValue; mTimeValue keeps the stored time until the view is
        // set up again.
        mSeekBar.setOnSeekBarChangeListener(new SendSeekDeviceValue());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The open and close buttons change the label and write the power through the cloud. The
        // ConfigData entry keeps its on/off value.
        int id = v.getId();
        if (id == R.id.button_dehum_open) {
            mOnoffValue.setText("開");
            // Second code "00" carries power: 1 for open, 0 for close.
            IntelligentAppliancesMainActivity.write(dongleId, "04", "00", 1);
        } else if (id == R.id.button_dehum_close) {
            mOnoffValue.setText("關");
            IntelligentAppliancesMainActivity.write(dongleId, "04", "00", 0);
        }
    }

    /**
     * Shows the bar's value while dragging and writes it with second code "02" when the touch
     * ends.
     */
    protected class SendSeekDeviceValue implements SeekBar.OnSeekBarChangeListener {
        public SendSeekDeviceValue() {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0 shows the "關閉設定" label instead of a number; any other value, e.g. 7,
            // shows "7".
            if (progress == 0) {
                mSeekBarValue.setText("關閉設定");
            } else {
                mSeekBarValue.setText(progress + "");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Writes the bar's current progress, so a release at 0 sends 0.
            IntelligentAppliancesMainActivity.write(dongleId, "04", "02", seekBar.getProgress());
        }
    }
}
