/*
 * Shows one smart air conditioner, picked by its position in ConfigData's smart air list, and
 * sends user changes to it over MQTT. onActivityCreated looks up the views, fills the mode and
 * timing spinners from ConfigData's maps, attaches the listeners and then calls
 * refreshSmartAirData. The controls publish service codes through MQTTSmartDeviceWrite: "00" for
 * power, "01" for mode, "02" for fan speed, "03" for the arc setting, "08" for the nanoe buttons,
 * and "0B" or "0C" for timers. refreshSmartAirData writes the device's current service values back
 * into the controls and enables or greys them by its alive and power state. It runs when the
 * fragment is created and again on each RECEIVER_AIRDATA_REFRESH broadcast, which is received only
 * between onStart and onStop.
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
import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.Map;

/**
 * @brief A fragment (smart appliance air conditioner) to provide dynamic behavior for air
 */
public class SmartApplianceAirFragment extends TabBaseFragment {

    /**
     * Broadcast action that makes a visible instance reload its controls from ConfigData; onStart
     * registers the receiver for it.
     */
    public static final String RECEIVER_AIRDATA_REFRESH = "SmartApplianceAirFragment.RECEIVER_AIRDATA_REFRESH";
    private static final String TAG = "SmartApplianceAirFragment";

    private LinearLayout fragmentView;

    private TextView mInsideTempValue;

    private Button mAirOn;
    private Button mAirOff;

    private SeekArc mSeekArc;
    private TextView mSeekArcValue;
    private TextView mSeekArcKey;
    private TextView mSeekArcUnit;

    private RangeBar mSeekBar;
    private TextView mSpeedValue;
    private Button speedAuto;
    private TextView mSpeedTitle;


    private TextView mNanoeValue;
    private Button mNanoeOn;
    private Button mNanoeOff;

    private Spinner mSpinnerTiming;
    private Spinner mSpinnerMode;

    private TextView mOnoffTitle;
    private TextView mOnoffValue;
    private TextView mModeTitle;
    private TextView mNanoeTitle;
    private TextView mTimingTitle;

    /**
     * Each spinner's first onItemSelected callback only clears its flag, so the selection made
     * while the spinner is being set up publishes nothing; each later selection event publishes.
     */
    private boolean isSpinnerInitial = true;
    private boolean isSpinnerTimingInitial = true;

    private ArrayAdapter<String> modeList;
    private ArrayAdapter<String> timingList;
    /**
     * Display lists backing the spinner adapters. fillSpinnerItem fills them once, and the
     * adapters keep showing these same lists.
     */
    private ArrayList<String> mAirMode = new ArrayList<>();
    private ArrayList<String> mAirTiming = new ArrayList<>();

    private Map<String,String> onoffMap;                //空調開關
    private Map<String,String> modeMap;                  //空調模式
    private Map<String,String> speedMap;                //空調風速
    private Map<String,String> nanoeMap;                //空調奈米
    private Map<String,String> timingMap;              //空調定時

    /**
     * Row layout for both spinners, chosen by the same tablet setting that picks the fragment
     * layout.
     */
    private int spinnerItem = PerfSettingHelper.instance(getActivity()).loadTablet() ? R.layout.spinner_item_panel : R.layout.spinner_item;

    /**
     * Position of this device in ConfigData.getSmartAirList(); every publish and refresh reads the
     * entry at this position.
     */
    public int index;

    public SmartApplianceAirFragment(int index) {
        super();
        this.index = index;
    }

    /**
     * Leaves index at 0 until onCreate restores it from the saved state.
     */
    public SmartApplianceAirFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the device position when the system recreates the fragment through the
        // no-argument constructor, falling back to the current value if the key is absent.
        if(savedInstanceState != null)
            index = savedInstanceState.getInt("index", index);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tablet preference picks the panel layout; both layouts must define every view id
        // looked up in onActivityCreated.
        if(PerfSettingHelper.instance(getActivity()).loadTablet()){
            return inflater.inflate(R.layout.fragment_9_1_smart_air_panel, container, false);
        }else{
            return inflater.inflate(R.layout.fragment_9_1_smart_air, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When ConfigData has not been set up, it initialises it, waits 1.5 s on this thread,
        // finishes the host activity and starts MainActivity again.
        if(ConfigData.instance() == null){
            Log.d(TAG, "start ConfigData null 0");
            ConfigData.init(getActivity());
            try
            {
                Thread.sleep(1500);
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, e.getMessage());
            }
            this.requireActivity().finish();

            Intent intent = new Intent(getActivity(), MainActivity.class);
            this.requireActivity().startActivity(intent);
        }
        // Label maps keyed by the device's service values as strings ("0", "1", ...), used to turn
        // raw values into display text.
        onoffMap = ConfigData.instance().getAirOnOffMap();
        modeMap = ConfigData.instance().getAirModeMap();
        speedMap = ConfigData.instance().getAirSpeedMap();
        nanoeMap = ConfigData.instance().getAirNanoeMap();
        timingMap = ConfigData.instance().getAirTimingMap();
        fragmentView = getView().findViewById(R.id.fragment_view);
        mSeekArc = getView().findViewById(R.id.seekArc);
        mSeekArcValue = getView().findViewById(R.id.textview_seek_value);
        mSeekArcKey = getView().findViewById(R.id.textview_seek_key);
        mSeekArcUnit = getView().findViewById(R.id.textview_seek_unit);

        mInsideTempValue = getView().findViewById(R.id.textview_value_temperature);

        mOnoffTitle = getView().findViewById(R.id.textview_onoff_title);
        mOnoffValue = getView().findViewById(R.id.textview_value_onoff);
        // setOnClickListener is the base-class helper that returns the view for the id; these
        // buttons send their clicks to onClick below.
        mAirOn = (Button) setOnClickListener(R.id.button_smartair_open);
        mAirOff = (Button) setOnClickListener(R.id.button_smartair_close);

        mModeTitle = getView().findViewById(R.id.textview_mode_title);
        mSpinnerMode = getView().findViewById(R.id.spinner_air_mode);

        mSpeedTitle = getView().findViewById(R.id.textview_speed_title);
        mSpeedValue = getView().findViewById(R.id.textview_air_speed);
        speedAuto = (Button) setOnClickListener(R.id.button_speed_auto_smartair);
        mSeekBar = getView().findViewById(R.id.seekbar_air);

        mNanoeTitle = getView().findViewById(R.id.textview_nanoe_onoff);
        mNanoeValue = getView().findViewById(R.id.textview_value_nanoe);
        mNanoeOn = (Button) setOnClickListener(R.id.button_nanoe_open);
        mNanoeOff = (Button) setOnClickListener(R.id.button_nanoe_close);

        mTimingTitle = getView().findViewById(R.id.textview_timing_title);
        mSpinnerTiming = getView().findViewById(R.id.spinner_air_timing);

        // Must run before the adapters are built so that they start with the mode and timing
        // labels.
        fillSpinnerItem();

        mSeekArc.setOnSeekArcChangeListener(new SendSeekArcDeviceValue());
        //模式
        modeList = new ArrayAdapter<String>(getActivity(), spinnerItem, mAirMode);
        mSpinnerMode.setAdapter(modeList);
        mSpinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if(!isSpinnerInitial)
                {
                    // The spinner position is sent as the mode value, so modeMap's key order "0",
                    // "1", ... must match the device's mode codes.
                    MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartAirList().get(index), "01", position + "");
                }
                else
                {
                    isSpinnerInitial = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        //風速
        mSeekBar.setTickInterval(1f);
        mSeekBar.setTickStart(1f);
        mSeekBar.setTickEnd(speedMap.size()-1);
        mSeekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener()
        {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue)
            {

            }

            @Override
            public void onStartTrackingTouch(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue)
            {

            }

            @Override
            public void onStopTrackingTouch(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue)
            {
                // A pin index is sent as index+1, so dropping the pin at index 2 publishes speed
                // "3". It publishes only when the drag ends, not while the pin moves.
                MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartAirList().get(index), "02", (rightPinIndex+1) + "");
            }
        });
        //定時
        timingList = new ArrayAdapter<String>(getActivity(), spinnerItem, mAirTiming);
        mSpinnerTiming.setAdapter(timingList);
        mSpinnerTiming.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if(!isSpinnerTimingInitial)
                {
                    // The timer code depends on the current power value: when "00" is "1" a close
                    // timer "0C" is sent, otherwise an open timer "0B". Both send minutes,
                    // position×60, so position 3 sends "180" and position 0 sends "0".
                    if(ConfigData.instance().getSmartAirList().get(index).service.get("00").equals("1"))
                    {
                        //定時關閉
                        MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartAirList().get(index), "0C", position*60 + "");
                    }
                    else
                    {
                        //定時開啟
                        MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartAirList().get(index), "0B", position*60 + "");
                    }

                }
                else
                {
                    isSpinnerTimingInitial = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        // Fills all controls from the current device data once the views and listeners are ready.
        refreshSmartAirData();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Pairs with the unregister in onStop, so broadcasts update the controls only while the
        // fragment is started.
        Utils.registerIntentToReceiver(mReceiver, requireActivity(), new IntentFilter(RECEIVER_AIRDATA_REFRESH));
    }
    @Override
    public void onStop()
    {
        super.onStop();
        try
        {
            // An unregister failure, such as when the receiver was never registered, is only
            // logged.
            if (mReceiver != null)
                requireActivity().unregisterReceiver(mReceiver);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action.equals(RECEIVER_AIRDATA_REFRESH))
            {
                refreshSmartAirData();
                Log.d(TAG, "refreshSmartAirData: YES");
            }
        }
    };

    /**
     * Each button publishes one fixed service value for this device. The auto speed button sends
     * "02" = "0", the value that refreshSmartAirData shows through the speedMap label with the pin
     * at index 0.
     */
    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if(id == R.id.button_smartair_open)
        {
            MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartAirList().get(index), "00", "1");
        }
        else if(id == R.id.button_smartair_close)
        {
            MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartAirList().get(index), "00", "0");
        }
        else if(id == R.id.button_speed_auto_smartair)
        {
            MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartAirList().get(index), "02", "0");
        }
        else if(id == R.id.button_nanoe_open)
        {
            MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartAirList().get(index), "08", "1");
        }
        else if(id == R.id.button_nanoe_close)
        {
            MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartAirList().get(index), "08", "0");
        }
    }

    /**
     * Any exception in this body, such as a missing service key, a non-numeric value or an index
     * outside the device list, is caught and shown as a short error toast. The controls then stay
     * as they were.
     */
    public void refreshSmartAirData()
    {
        try
        {
            // Does nothing once the lists are filled; it only matters if the maps were empty on an
            // earlier call.
            fillSpinnerItem();
            // alive is compared as the string "true". Any other value dims the whole view to 25%
            // and disables every control.
            if(ConfigData.instance().getSmartAirList().get(index).alive.equals("true"))
            {
                fragmentView.setAlpha(1);
                enableOnoff();

                mOnoffValue.setText(onoffMap.get(ConfigData.instance().getSmartAirList().get(index).service.get("00")));
                // Power "1" enables the full control set and shows the close timer. Any other
                // value disables the other controls and leaves only the open timer usable.
                if(ConfigData.instance().getSmartAirList().get(index).service.get("00").equals("1"))
                {
                    enableSeekArc();
                    enableSpinner();
                    enableSeekBar();
                    enableNanoe();
                    enableTimingCloseSpinner();
                    // The arc progress is the service value minus 16, matching
                    // SendSeekArcDeviceValue's +16. A value of "25" sets progress 9. setProgress
                    // also fires onProgressChanged, which rewrites the same label.
                    mSeekArc.setProgress(Integer.parseInt(ConfigData.instance().getSmartAirList().get(index).service.get("03")) - 16);
                    mSeekArcValue.setText(ConfigData.instance().getSmartAirList().get(index).service.get("03"));

                    mInsideTempValue.setText(ConfigData.instance().getSmartAirList().get(index).service.get("04"));

                    // The mode value is used directly as the spinner position, the reverse of the
                    // mode publish above.
                    mSpinnerMode.setSelection(Integer.parseInt(ConfigData.instance().getSmartAirList().get(index).service.get("01")));     //模式
                    Log.d(TAG, "spinnerNum: " + Integer.parseInt(ConfigData.instance().getSmartAirList().get(index).service.get("01")));

                    // Auto ("0") puts the pin at index 0, the same place as speed 1, so only the
                    // speedMap text shows which one applies. Other speeds move the pin to value-1,
                    // so "4" lands on index 3.
                    if (ConfigData.instance().getSmartAirList().get(index).service.get("02").equals("0"))                                   //風速
                    {
                        mSeekBar.setRangePinsByIndices(0,Integer.parseInt(ConfigData.instance().getSmartAirList().get(index).service.get("02")));
                        mSpeedValue.setText(speedMap.get(ConfigData.instance().getSmartAirList().get(index).service.get("02")));
                    }
                    else
                    {
                        mSeekBar.setRangePinsByIndices(0,Integer.parseInt(ConfigData.instance().getSmartAirList().get(index).service.get("02")) - 1);
                        mSpeedValue.setText(speedMap.get(ConfigData.instance().getSmartAirList().get(index).service.get("02")));
                    }

                    mNanoeValue.setText(nanoeMap.get(ConfigData.instance().getSmartAirList().get(index).service.get("08")));

                    //定時關閉
                    int timeMinutesClose = Integer.parseInt(ConfigData.instance().getSmartAirList().get(index).service.get("0C"));
                    Log.d(TAG, "timeMinutesClose: " + timeMinutesClose);
                    //大於12小時等同取消定時
                    if(timeMinutesClose>720)
                    {
                        mSpinnerTiming.setSelection(0);
                    }
                    else
                    {
                        int tmp = (int) Math.ceil(timeMinutesClose/60.0);
                        mSpinnerTiming.setSelection(tmp);
                    }
                }
                else
                {
                    disableSeekArc();
                    disableSpinner();
                    disableSeekBar();
                    disableNanoe();
                    enableTimingOpenSpinner();
                    // Same hour rounding as the close timer, but read from "0B". For example, 61
                    // minutes gives position 2.
                    int timeMinutesOpen = Integer.parseInt(ConfigData.instance().getSmartAirList().get(index).service.get("0B"));
                    Log.d(TAG, "timeMinutesOpen: " + timeMinutesOpen);
                    if(timeMinutesOpen>720)
                    {
                        mSpinnerTiming.setSelection(0);
                    }
                    else
                    {
                        int tmp = (int) Math.ceil(timeMinutesOpen/60.0);
                        mSpinnerTiming.setSelection(tmp);
                    }
                }
            }
            else    //alive false
            {
                fragmentView.setAlpha(0.25f);
                disableOnoff();
                disableSeekArc();
                disableSpinner();
                disableSeekBar();
                disableNanoe();
                disableTimingSpinner();
                Toast.makeText(getActivity(), "Dongle設備已斷線，將無法進行設定動作", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(), "平台回應錯誤訊息", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * @brief Disable the on/off buttons
     * @return void
     */
    public void disableOnoff()
    {
        // The white title and gray value show that the power control is locked. The buttons stay
        // visible but ignore clicks.
        mOnoffTitle.setTextColor(getResources().getColor(R.color.white));
        mOnoffValue.setTextColor(getResources().getColor(R.color.gray));
        mAirOn.setEnabled(false);
        mAirOff.setEnabled(false);
    }
    /**
     * @brief Enable the on/off buttons
     * @return void
     */
    public void enableOnoff()
    {
        mOnoffTitle.setTextColor(getResources().getColor(R.color.white));
        // Orange marks a live value. Each enable helper has a disable counterpart that restores
        // the same views, so refreshSmartAirData can switch between them on any refresh.
        mOnoffValue.setTextColor(getResources().getColor(R.color.orange));
        mAirOn.setEnabled(true);
        mAirOff.setEnabled(true);
    }

    /**
     * @brief Disable the temperature SeekArc
     * @return void
     */
    public void disableSeekArc()
    {
        // Disabling the arc blocks touches, which also stops the temperature publish in
        // SendSeekArcDeviceValue. The 0.25 alpha matches the dimming used elsewhere.
        mSeekArc.setEnabled(false);
        mSeekArc.setAlpha(0.25f);
        mSeekArcKey.setTextColor(getResources().getColor(R.color.gray));
        mSeekArcValue.setTextColor(getResources().getColor(R.color.gray));
        mSeekArcUnit.setTextColor(getResources().getColor(R.color.gray));
    }
    /**
     * @brief Enable the temperature SeekArc
     * @return void
     */
    public void enableSeekArc()
    {
        mSeekArc.setEnabled(true);
        mSeekArc.setAlpha(1);
        mSeekArcKey.setTextColor(getResources().getColor(R.color.yellow));
        mSeekArcValue.setTextColor(getResources().getColor(R.color.yellow));
        mSeekArcUnit.setTextColor(getResources().getColor(R.color.yellow));
    }

    /**
     * @brief Disable the mode spinner
     * @return void
     */
    public void disableSpinner()
    {
        mModeTitle.setTextColor(getResources().getColor(R.color.white));
        // Disabling the spinner stops user changes. A programmatic setSelection still goes
        // through.
        mSpinnerMode.setEnabled(false);
        mSpinnerMode.setAlpha(0.25f);
    }
    /**
     * @brief Enable the mode spinner
     * @return void
     */
    public void enableSpinner()
    {
        mModeTitle.setTextColor(getResources().getColor(R.color.white));
        mSpinnerMode.setEnabled(true);
        mSpinnerMode.setAlpha(1);
    }
    /**
     * @brief Disable the fan speed RangeBar
     * @return void
     */
    public void disableSeekBar()
    {
        mSpeedTitle.setTextColor(getResources().getColor(R.color.white));
        // The auto button is disabled together with the range bar, so no fan speed can be sent
        // while the unit is off or offline.
        mSeekBar.setEnabled(false);
        mSpeedValue.setTextColor(getResources().getColor(R.color.gray));
        speedAuto.setEnabled(false);
    }
    /**
     * @brief Enable the fan speed RangeBar
     * @return void
     */
    public void enableSeekBar()
    {
        mSpeedTitle.setTextColor(getResources().getColor(R.color.white));
        mSeekBar.setEnabled(true);
        mSpeedValue.setTextColor(getResources().getColor(R.color.orange));
        speedAuto.setEnabled(true);
    }
    /**
     * @brief Disable the nanoe buttons
     * @return void
     */
    public void disableNanoe()
    {
        mNanoeTitle.setTextColor(getResources().getColor(R.color.white));
        mNanoeValue.setTextColor(getResources().getColor(R.color.gray));
        mNanoeOn.setEnabled(false);
        mNanoeOff.setEnabled(false);
    }
    /**
     * @brief Enable the nanoe buttons
     * @return void
     */
    public void enableNanoe()
    {
        mNanoeTitle.setTextColor(getResources().getColor(R.color.white));
        mNanoeValue.setTextColor(getResources().getColor(R.color.orange));
        mNanoeOn.setEnabled(true);
        mNanoeOff.setEnabled(true);
    }
    /**
     * @brief Enable the timing spinner for scheduled power on
     * @return void
     */
    public void enableTimingOpenSpinner()
    {
        mTimingTitle.setTextColor(getResources().getColor(R.color.white));
        // The title shows which timer the spinner currently edits. It must agree with the
        // "0B"/"0C" choice in the timing listener, which reads the power value again.
        mTimingTitle.setText("定時開");
        mSpinnerTiming.setEnabled(true);
        mSpinnerTiming.setAlpha(1);
    }
    /**
     * Sets the same enabled look as enableTimingOpenSpinner, with the close-timer title.
     */
    public void enableTimingCloseSpinner()
    {
        mTimingTitle.setTextColor(getResources().getColor(R.color.white));
        mTimingTitle.setText("定時關");
        mSpinnerTiming.setEnabled(true);
        mSpinnerTiming.setAlpha(1);
    }
    /**
     * Leaves the title text as it was, since only the offline branch calls this.
     */
    public void disableTimingSpinner()
    {
        mTimingTitle.setTextColor(getResources().getColor(R.color.white));
        mSpinnerTiming.setEnabled(false);
        mSpinnerTiming.setAlpha(0.25f);
    }
    private void fillSpinnerItem()
    {
        // Labels are looked up by the string keys "0" to size-1, so the list order follows the
        // numeric codes. A missing key adds a null entry. The lists are filled only while empty,
        // so repeated calls add no duplicates.
        if(mAirMode.isEmpty())
        {
            for(int i = 0; i<modeMap.size(); i++)
            {
                mAirMode.add(modeMap.get(i + ""));
            }
        }
        if(mAirTiming.isEmpty())
        {
            for(int i = 0; i<timingMap.size(); i++)
            {
                mAirTiming.add(timingMap.get(i + ""));
            }
        }
    }

    /**
     * Tracks the arc's temperature setting. The label follows every progress change, but a value
     * is published only when the user lets go.
     */
    protected class SendSeekArcDeviceValue implements SeekArc.OnSeekArcChangeListener
    {
        /**
         * Last progress reported, kept so onStopTrackingTouch can send the final position.
         */
        private int mArcProgress;
        public SendSeekArcDeviceValue()
        {
        }

        @Override
        public void onProgressChanged(SeekArc seekArc, int progressdata, boolean fromUser)
        {
            // The displayed value is progress plus 16, so progress 0 shows "16" and progress 14
            // shows "30".
            mSeekArcValue.setText("" + (progressdata + 16));
            mArcProgress = progressdata;
        }

        @Override
        public void onStartTrackingTouch(SeekArc seekArc)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekArc seekArc)
        {
            Log.d(TAG, "smartArc: " + (mArcProgress + 16));
            // Publishes the last stored progress plus 16 under "03", the same offset that
            // refreshSmartAirData subtracts.
            MQTTSmartDeviceWrite.publish(ConfigData.instance().getSmartAirList().get(index), "03", (mArcProgress + 16) + "");
        }
    }

}
