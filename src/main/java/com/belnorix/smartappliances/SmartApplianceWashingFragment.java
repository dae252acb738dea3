/*
 * Shows the remaining time and state of one smart washing machine, chosen by index from
 * ConfigData's smart washing list. Once the activity is created it binds its views and fills them.
 * Between onStart and onStop, a broadcast with the RECEIVER_WASHINGDATA_REFRESH action runs the
 * same refresh. The index is carried through recreation in the saved instance state.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import java.util.Map;

public class SmartApplianceWashingFragment extends TabBaseFragment {
    private static final String TAG = "SmartApplianceWashingFragment";

    private LinearLayout	fragmentView;
    private TextView mTimeHour;
    private TextView mTimeMinute;
    private TextView mWashingState;
    /**
     * Read in onActivityCreated, after the ConfigData check.
     */
    private Map<String, String> stateMap;

    public static final String RECEIVER_WASHINGDATA_REFRESH = "SmartApplianceWashingFragment.RECEIVER_WASHINGDATA_REFRESH";
    /**
     * Matches on the exact action string, so other actions reaching this receiver are ignored.
     */
    private BroadcastReceiver mWashingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RECEIVER_WASHINGDATA_REFRESH.equals(action)) {
                refreshWashingData();
                Log.d(TAG, "refreshSmartWashingData: YES");
            }
        }
    };

    /**
     * Position in ConfigData's smart washing list. It stays 0 when the no-argument constructor is
     * used and no state has been saved.
     */
    public int index;

    public SmartApplianceWashingFragment(int position) {
        this.index = position;
    }

    /**
     * The framework recreates fragments through this constructor; the index is then restored from
     * the bundle in onCreate.
     */
    public SmartApplianceWashingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the current index if the bundle has no "index" key.
        if(savedInstanceState != null)
            index = savedInstanceState.getInt("index", index);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        return inflater.inflate(R.layout.fragment_9_3_smart_washing, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If ConfigData is not ready, it is initialised, the calling thread sleeps 1500 ms, and
        // then this activity is finished and MainActivity is started.
        if(ConfigData.instance() == null) {
            Log.d(TAG, "start ConfigData null 0");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            requireActivity().finish();
            requireActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }
        // Read once here; refreshWashingData looks up state labels in it.
        stateMap = ConfigData.instance().getWashingStateMap();

        fragmentView = getView().findViewById(R.id.fragment_view);
        mTimeHour = getView().findViewById(R.id.textview_washing_hours);
        mTimeMinute = getView().findViewById(R.id.textview_washing_minutes);
        mWashingState = getView().findViewById(R.id.textview_washing_state);
        // The first fill happens only after all four views are bound, because refreshWashingData
        // writes to them.
        refreshWashingData();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so refreshes arrive only while the fragment
        // is started.
        Utils.registerIntentToReceiver(mWashingReceiver, requireActivity(),
                new IntentFilter(RECEIVER_WASHINGDATA_REFRESH));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // exception is caught and logged.
        try {
            if (mWashingReceiver != null) {
                requireActivity().unregisterReceiver(mWashingReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Reads entry index from the smart washing list and its service map under keys "15", "03" and
     * "13". A reservation countdown is shown first; otherwise the display follows the state code.
     */
    public void refreshWashingData() {
        try {
            // Aliveness is a string comparison; any value other than "true" greys the view out.
            if (ConfigData.instance().getSmartWashingList().get(index).alive.equals("true")) {
                fragmentView.setAlpha(1);
                int rest = Integer.parseInt(ConfigData.instance().getSmartWashingList().get(index).service.get("15"));
                // Minutes from 1 to 1440 (24 × 60) count as a reservation. For example, 135 gives
                // 2 h and 15 min with the fixed countdown label. A value of 0 or less, or above
                // 1440, falls through to the state code.
                if(rest > 0 && rest <= 1440){
                    int hour = rest/60;
                    int minute = rest%60;
                    mTimeHour.setText("" + hour);
                    mTimeMinute.setText("" + minute);
                    mWashingState.setText("預約倒數中");
                } else {
                    String state = ConfigData.instance().getSmartWashingList().get(index).service.get("03");
                    int time2 = Integer.parseInt(ConfigData.instance().getSmartWashingList().get(index).service.get("13"));
                    // State "3" with a time of 0 shows zeros and the fixed standby label.
                    if ((state.equals("3")) && (time2 == 0)) {
                        mTimeHour.setText("0");
                        mTimeMinute.setText("0");
                        mWashingState.setText("待機中");
                    } else if (state.equals("0")) {
                        mTimeHour.setText("0");
                        mTimeMinute.setText("0");
                        mWashingState.setText(stateMap.get(state));
                    } else {
                        // Any other state splits "13" into hours and minutes: 95 gives 1 h and 35
                        // min.
                        int hour = time2 / 60;
                        int minute = time2 % 60;
                        mTimeHour.setText("" + hour);
                        mTimeMinute.setText("" + minute);
                        mWashingState.setText(stateMap.get(state));
                    }
                }
            } else {
                // A dead device is drawn at 25% opacity with the time zeroed and the state blank,
                // and a toast is shown.
                fragmentView.setAlpha((float) 0.25);
                mTimeHour.setText("0");
                mTimeMinute.setText("0");
                mWashingState.setText("");
                Toast.makeText(getActivity(), "Dongle設備已斷線，將無法進行設定動作", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "平台回應錯誤訊息", Toast.LENGTH_SHORT).show();
        }
    }
}
