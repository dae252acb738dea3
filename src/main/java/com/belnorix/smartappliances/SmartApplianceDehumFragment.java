/*
 * Shows and controls one dehumidifier, chosen by index into ConfigData's smart dehumidifier list.
 * onActivityCreated loads the label maps from ConfigData, binds the views, fills the three spinner
 * adapters and wires each control to MQTTSmartDeviceWrite.publish with the device entry, a
 * two-character service key and the new value. refreshSmartDehumData reads that device's service
 * map back into the views, then enables or dims the controls by its alive flag and power value. It
 * runs once at setup and again whenever a RECEIVER_DEHUMDATA_REFRESH broadcast reaches
 * mDehumReceiver. Each spinner skips its first selection callback through its own flag, so only
 * later picks publish.
 */
package com.belnorix.smartappliances;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appyvet.rangebar.RangeBar;
import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTSmartDeviceWrite;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.Map;

public class SmartApplianceDehumFragment extends TabBaseFragment {

    private static final String TAG = "SmartApplianceDehumFragment";
    /**
     * Broadcast action that makes this fragment reload its device's state from ConfigData through
     * refreshSmartDehumData; receivers ignore any other action.
     */
    public static final String RECEIVER_DEHUMDATA_REFRESH = "SmartApplianceDehumFragment.RECEIVER_DEHUMDATA_REFRESH";

    private LinearLayout fragmentView;
    private ImageView mWaterLevel;
    private TextView mHumidityNowValue;         // 空氣濕度數值
    private TextView mOnoffTitle;               // 開關文字
    private TextView mOnoffValue;               // 開關數值
    private Button mDehumOn;                   // 開啟
    private Button mDehumOff;                  // 關閉
    private TextView mModeTitle;                // 模式文字
    /**
     * Stays true until the mode spinner's first onItemSelected call, which only clears it; that
     * first call comes from the spinner settling on its initial item, not from the user. The speed
     * and timing flags below work the same way for their spinners.
     */
    private boolean isSpinnerModeInitial = true;
    private Spinner mSpinnerMode;               // 模式spinner
    private TextView mSpeedTitle;               // 風量文字
    private boolean isSpinnerSpeedInitial = true;
    private Spinner mSpinnerSpeed;              // 風量spinner
    private TextView mHumidityTitle;            // 除濕量文字
    private TextView mHumidityValue;            // 除濕量數值
    private RangeBar mSeekBar;                  // 除濕量seekbar
    private TextView mNanoeTitle;               // 奈米e文字
    private TextView mNanoeValue;               // 奈米e數值
    private Button mNanoeOn;                    // 奈米e開啟
    private Button mNanoeOff;                   // 奈米e關閉
    private TextView mTimingTitle;              // 定時文字
    private boolean isSpinnerTimingInitial = true;
    private Spinner mSpinnerTiming;             // 定時spinner

    private ArrayAdapter<String> modeList;
    private ArrayAdapter<String> speedList;
    private ArrayAdapter<String> timingList;

    /**
     * Label lists for the three spinners, filled by fillSpinnerItem from the ConfigData maps; the
     * adapters wrap these very lists, so list position i is the label for value i.
     */
    private ArrayList<String> mDehumMode = new ArrayList<>();
    private ArrayList<String> mDehumSpeed = new ArrayList<>();
    private ArrayList<String> mDehumTiming = new ArrayList<>();

    /**
     * Lookup tables from ConfigData, keyed by the string form of a raw device value such as "0" or
     * "1", used to turn service values into display labels.
     */
    private Map<String, String> onoffMap;
    private Map<String, String> modeMap;
    private Map<String, String> speedMap;
    private Map<String, String> humidityMap;
    private Map<String, String> nanoeMap;
    private Map<String, String> timingMap;

    /**
     * Chooses the tablet or phone spinner row layout from the same flag that picks the screen
     * layout; as a field initializer it is evaluated when the fragment object is constructed.
     */
    private int spinnerItem = PerfSettingHelper.instance(getActivity()).loadTablet() ? R.layout.spinner_item_panel
            : R.layout.spinner_item;

    /**
     * Position of this fragment's device in ConfigData.getSmartDehumList(); every publish and
     * every refresh looks the device up by it.
     */
    public int index;

    /**
     * Used by the tab that creates this page, which passes the device's list position.
     */
    public SmartApplianceDehumFragment(int index) {
        this.index = index;
    }

    /**
     * Leaves index at 0 unless onCreate finds a saved value.
     */
    public SmartApplianceDehumFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the position written by onSaveInstanceState; if the key is absent, the current
        // index is kept.
        if(savedInstanceState != null)
            index = savedInstanceState.getInt("index", index);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both layouts must contain every view id bound in onActivityCreated, or the casts and
        // later calls there fail.
        if(PerfSettingHelper.instance(getActivity()).loadTablet())
            return inflater.inflate(R.layout.fragment_9_2_smart_dehum_panel, container, false);
        else
            return inflater.inflate(R.layout.fragment_9_2_smart_dehum, container, false);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // With no ConfigData instance, it is initialised, the thread waits 1.5 seconds, and the
        // activity is finished and MainActivity started again; the lines after this block still
        // run in the same call.
        if(ConfigData.instance() == null)
        {
            Log.d(TAG, "start ConfigData null " + 0);
            /**************************************************************/
            //抓資料

            ConfigData.init(getActivity());
            /**************************************************************/

            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

            requireActivity().finish();                               // 結束目前的Activity
            requireActivity().startActivity(new Intent(getActivity(), MainActivity.class)); // 重新啟動Activity
        }
        // Maps are read before fillSpinnerItem and refreshSmartDehumData run, because both index
        // into them.
        onoffMap = ConfigData.instance().getDehumOnOffMap();
        modeMap = ConfigData.instance().getDehumModeMap();
        speedMap = ConfigData.instance().getDehumSpeedMap();
        humidityMap = ConfigData.instance().getDehumHumidityMap();
        nanoeMap = ConfigData.instance().getDehumNanoeMap();
        timingMap = ConfigData.instance().getDehumTimingMap();
        // Registers the refresh receiver here; onStart registers it again and onStop unregisters
        // it.
        Utils.registerIntentToReceiver(mDehumReceiver,
                this.requireActivity(),
                new IntentFilter(RECEIVER_DEHUMDATA_REFRESH));
        // findViewById
        fragmentView = (LinearLayout) getView().findViewById(R.id.fragment_view);
        mWaterLevel = (ImageView) getView().findViewById(R.id.imageview_water_state);
        mHumidityNowValue = (TextView) getView().findViewById(R.id.textview_humidity_value);
        mOnoffTitle = (TextView) getView().findViewById(R.id.textview_onoff_title);
        mOnoffValue = (TextView) getView().findViewById(R.id.textview_dehum_onoff);
        // The base class's setOnClickListener returns the view for the id, cast to Button here;
        // taps on these ids are handled in onClick.
        mDehumOn = (Button) this.setOnClickListener(R.id.button_smartdehum_open);
        mDehumOff = (Button) this.setOnClickListener(R.id.button_smartdehum_close);
        mModeTitle = (TextView) getView().findViewById(R.id.textview_mode_title);
        mSpinnerMode = (Spinner) getView().findViewById(R.id.spinner_dehum_mode);
        mSpeedTitle = (TextView) getView().findViewById(R.id.textview_speed_title);
        mSpinnerSpeed = (Spinner) getView().findViewById(R.id.spinner_dehum_speed);
        mHumidityTitle = (TextView) getView().findViewById(R.id.textview_humidity_title);
        mHumidityValue = (TextView) getView().findViewById(R.id.textview_dehum_humidity);
        mSeekBar = (RangeBar) getView().findViewById(R.id.seekbar_dehum);
        mNanoeTitle = (TextView) getView().findViewById(R.id.textview_nanoe_onoff);
        mNanoeValue = (TextView) getView().findViewById(R.id.textview_value_nanoe);
        mNanoeOn = (Button) this.setOnClickListener(R.id.button_nanoe_open);
        mNanoeOff = (Button) this.setOnClickListener(R.id.button_nanoe_close);
        mTimingTitle = (TextView) getView().findViewById(R.id.textview_timing_title);
        mSpinnerTiming = (Spinner) getView().findViewById(R.id.spinner_dehum_timing);

        // Labels must be in the lists before the adapters below wrap them, so the spinners open
        // with their full item sets.
        fillSpinnerItem();

        // 模式Spinner設置
        modeList = new ArrayAdapter<String>(getActivity(), spinnerItem, mDehumMode);
        mSpinnerMode.setAdapter(modeList);
        mSpinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // After the initial call, the chosen position is published as the value of service
                // key "01"; picking the third mode sends "2".
                if(!isSpinnerModeInitial)
                    MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartDehumList().get(index), "01", position + "");
                else
                    isSpinnerModeInitial = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // 風量Spinner設置
        speedList = new ArrayAdapter<String>(getActivity(), spinnerItem, mDehumSpeed);
        mSpinnerSpeed.setAdapter(speedList);
        mSpinnerSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Same scheme for key "0E": the position is the value, so the first speed item
                // sends "0".
                if(!isSpinnerSpeedInitial)
                    MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartDehumList().get(index), "0E", position + "");
                else
                    isSpinnerSpeedInitial = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // 除濕量Seekbar設置
        mSeekBar.setTickInterval(1);
        mSeekBar.setTickStart(0);
        mSeekBar.setTickEnd(6);
        mSeekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onStopTrackingTouch(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Only releasing the pin publishes, so a drag sends one command; the right pin
                // index is the value, e.g. releasing on index 4 sends "4".
                MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartDehumList().get(index), "04", rightPinIndex + "");
            }

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {

            }

            @Override
            public void onStartTrackingTouch(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {

            }
        });

        // 定時Spinner設置
        timingList = new ArrayAdapter<String>(getActivity(), spinnerItem, mDehumTiming);
        mSpinnerTiming.setAdapter(timingList);
        mSpinnerTiming.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Timing picks publish under key "02" with the position as the value, after the
                // initial callback has been skipped.
                if(!isSpinnerTimingInitial)
                    MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartDehumList().get(index), "02", position + "");
                else
                    isSpinnerTimingInitial = false;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Fills the views once from the current ConfigData state before any broadcast arrives.
        refreshSmartDehumData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registers again each time the fragment starts, pairing with the unregister in onStop.
        Utils.registerIntentToReceiver(mDehumReceiver,
                this.requireActivity(),
                new IntentFilter(RECEIVER_DEHUMDATA_REFRESH));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try
        {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // catch logs it, so onStop still completes.
            if(mDehumReceiver != null)
                this.requireActivity().unregisterReceiver(mDehumReceiver);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons publish fixed values and change no views themselves; the shown state follows the
        // next refresh of ConfigData data.
        int id = view.getId();
        if(id == R.id.button_smartdehum_open)
        {
            // 送出開啟指令
            MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartDehumList().get(index), "00", "1");
        }
        else if(id == R.id.button_smartdehum_close)
        {
            // 送出關閉指令
            MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartDehumList().get(index), "00", "0");
        }
        else if (id == R.id.button_nanoe_open)
        {
            // 送出開啟指令
            MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartDehumList().get(index), "0D", "1");
        }
        else if (id == R.id.button_nanoe_close)
        {
            // 送出關閉指令
            MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartDehumList().get(index), "0D", "0");
        }
    }

    /**
     * Locks or unlocks the screen from the device entry. An alive value of "true" unlocks the
     * power buttons, and the other controls are set and enabled only while key "00" is "1";
     * otherwise they are dimmed but keep their last values. Any exception, such as a missing key
     * or a non-numeric value passed to parseInt, shows a generic toast and leaves the views partly
     * updated.
     */
    public void refreshSmartDehumData()
    {
        try {
            // Fills only label lists that are still empty; lists that already have labels are left
            // as they are.
            fillSpinnerItem();
            if(ConfigData.instance().getSmartDehumList().get(index).alive.equals("true"))   //假如測站在正常刷新、代表可以控制後、才解開鎖定
            {
                fragmentView.setAlpha((float) 1.0);
                enableOnoff();

                mHumidityNowValue.setText(ConfigData.instance().getSmartDehumList().get(index).service.get("07"));

                // Key "0A" equal to "0" shows the green image, and any other value shows the red
                // one.
                if(ConfigData.instance().getSmartDehumList().get(index).service.get("0A").equals("0"))
                    mWaterLevel.setImageResource(PerfSettingHelper.instance(getActivity()).loadTablet() ? R.drawable.ic_green_light_panel : R.drawable.ic_green_light);
                else
                    mWaterLevel.setImageResource(PerfSettingHelper.instance(getActivity()).loadTablet() ? R.drawable.ic_red_light_panel : R.drawable.ic_red_light);

                mOnoffValue.setText(onoffMap.get(ConfigData.instance().getSmartDehumList().get(index).service.get("00")));

                if(ConfigData.instance().getSmartDehumList().get(index).service.get("00").equals("1"))
                {
                    enableSpinnerMode();
                    enableSpinnerSpeed();
                    enableSeekBar();
                    enableNanoe();
                    enableSpinnerTiming();

                    // Spinner positions equal the numeric service values, matching how
                    // fillSpinnerItem builds the lists from key "0" upward; "01" holding "2"
                    // selects the third mode.
                    mSpinnerMode.setSelection(Integer.parseInt(ConfigData.instance().getSmartDehumList().get(index).service.get("01")));
                    mSpinnerSpeed.setSelection(Integer.parseInt(ConfigData.instance().getSmartDehumList().get(index).service.get("0E")));

                    // The left pin stays at 0 and the right pin takes the stored level, the same
                    // index onStopTrackingTouch publishes back.
                    mSeekBar.setRangePinsByIndices(0, Integer.parseInt(ConfigData.instance().getSmartDehumList().get(index).service.get("04")));
                    // The percentage text is looked up in humidityMap by the raw value, not
                    // computed from the pin index.
                    mHumidityValue.setText(humidityMap.get(ConfigData.instance().getSmartDehumList().get(index).service.get("04")) + "%");

                    mNanoeValue.setText(nanoeMap.get(ConfigData.instance().getSmartDehumList().get(index).service.get("0D")));

                    mSpinnerTiming.setSelection(Integer.parseInt(ConfigData.instance().getSmartDehumList().get(index).service.get("02")));
                }
                else
                {
                    disableSpinnerMode();
                    disableSpinnerSpeed();
                    disableSeekBar();
                    disableNanoe();
                    disableSpinnerTiming();
                }
            }
            else  //代表該盒子連線中斷，上鎖
            {
                // A disconnected device dims the whole view to a quarter of full opacity and
                // disables every control, including power, until a refresh reports alive again.
                fragmentView.setAlpha(0.25f);
                disableOnoff();
                disableSpinnerMode();
                disableSpinnerSpeed();
                disableSeekBar();
                disableNanoe();
                disableSpinnerTiming();

                Toast.makeText(getActivity(), "Dongle設備已斷線，將無法進行設定動作", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "平台回應錯誤訊息", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds each label list only while it is empty, reading map keys "0" to size-1 in order, so
     * position i holds the label for value i; a key missing from that range adds a null entry.
     */
    private void fillSpinnerItem()
    {
        if(mDehumMode.isEmpty())    // 初始化
            for(int i = 0; i < modeMap.size(); i++)
                mDehumMode.add(modeMap.get(i + ""));

        if(mDehumSpeed.isEmpty())    // 初始化
            for(int i = 0; i < speedMap.size(); i++)
                mDehumSpeed.add(speedMap.get(i + ""));

        if(mDehumTiming.isEmpty())    // 初始化
            for(int i = 0; i < timingMap.size(); i++)
                mDehumTiming.add(timingMap.get(i + ""));
    }

//    api為0啟用
    public void disableOnoff()
    {
        // The title stays white in both states; the locked state is marked only by the gray value
        // text and the disabled buttons.
        mOnoffTitle.setTextColor(getResources().getColor(R.color.white));
        mOnoffValue.setTextColor(getResources().getColor(R.color.gray));
        mDehumOn.setEnabled(false);
        mDehumOff.setEnabled(false);
    }

    /**
     * Called only from the alive branch of refreshSmartDehumData, so the power buttons work only
     * for a connected device.
     */
    public void enableOnoff()
    {
        mOnoffTitle.setTextColor(getResources().getColor(R.color.white));
        mOnoffValue.setTextColor(getResources().getColor(R.color.orange));
        mDehumOn.setEnabled(true);
        mDehumOff.setEnabled(true);
    }

//    api為1啟用
    public void disableSpinnerMode()
    {
        mModeTitle.setTextColor(getResources().getColor(R.color.white));
        // Spinners are dimmed by alpha as well as disabled, while the seek bar and button groups
        // are only disabled, with their value text turned gray.
        mSpinnerMode.setEnabled(false);
        mSpinnerMode.setAlpha((float)0.25);
    }

    /**
     * This and the other enable methods below run only when key "00" is "1" on a connected device.
     */
    public void enableSpinnerMode()
    {
        mModeTitle.setTextColor(getResources().getColor(R.color.white));
        mSpinnerMode.setEnabled(true);
        mSpinnerMode.setAlpha((float)1);
    }
//    api為14啟用
    public void disableSpinnerSpeed()
    {
        mSpeedTitle.setTextColor(getResources().getColor(R.color.white));
        mSpinnerSpeed.setEnabled(false);
        mSpinnerSpeed.setAlpha((float)0.25);
    }

    public void enableSpinnerSpeed()
    {
        mSpeedTitle.setTextColor(getResources().getColor(R.color.white));
        mSpinnerSpeed.setEnabled(true);
        mSpinnerSpeed.setAlpha((float)1);
    }
//    api為4啟用
    public void disableSeekBar()
    {
        mHumidityTitle.setTextColor(getResources().getColor(R.color.white));
        mHumidityValue.setTextColor(getResources().getColor(R.color.gray));
        mSeekBar.setEnabled(false);
    }

    public void enableSeekBar()
    {
        mHumidityTitle.setTextColor(getResources().getColor(R.color.white));
        mHumidityValue.setTextColor(getResources().getColor(R.color.orange));
        mSeekBar.setEnabled(true);
    }
//    api為13啟用
    public void disableNanoe()
    {
        mNanoeTitle.setTextColor(getResources().getColor(R.color.white));
        mNanoeValue.setTextColor(getResources().getColor(R.color.gray));
        mNanoeOn.setEnabled(false);
        mNanoeOff.setEnabled(false);
    }

    public void enableNanoe()
    {
        mNanoeTitle.setTextColor(getResources().getColor(R.color.white));
        mNanoeValue.setTextColor(getResources().getColor(R.color.orange));
        mNanoeOn.setEnabled(true);
        mNanoeOff.setEnabled(true);
    }
//    api為2啟用
    public void disableSpinnerTiming()
    {
        mTimingTitle.setTextColor(getResources().getColor(R.color.white));
        mSpinnerTiming.setEnabled(false);
        mSpinnerTiming.setAlpha((float)0.25);
    }

    public void enableSpinnerTiming()
    {
        mTimingTitle.setTextColor(getResources().getColor(R.color.white));
        mSpinnerTiming.setEnabled(true);
        mSpinnerTiming.setAlpha((float)1);
    }

    /**
     * A single instance created with the fragment, so the same object is registered in onStart and
     * unregistered in onStop.
     */
    private BroadcastReceiver mDehumReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Checks the action so a broadcast with any other action leaves the views unchanged.
            if(RECEIVER_DEHUMDATA_REFRESH.equals(intent.getAction()))
            {
                refreshSmartDehumData();
                Log.d(TAG, "refreshSmartDehumData: " + "YES");
            }
        }
    };

}
