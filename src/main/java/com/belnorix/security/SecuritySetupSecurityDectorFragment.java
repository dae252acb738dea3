/*
 * Lists detector devices from ConfigData's disaster map as one inflated row each, showing the name
 * and a warning lamp, with a back button to the security main screen. When ConfigData has no
 * instance, onActivityCreated first initializes it and relaunches MainActivity. It then localizes
 * the back label, caches the row container and inflater, builds the list and registers a receiver.
 * MQTTAlert or MQTTDeviceWrite broadcasts rebuild the whole list, using the phone or tablet
 * builder by the stored tablet flag. The two builders differ only in row layout and in the tablet
 * rows' height being set from the screen height.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTAlert;
import com.belnorix.mqtt.MQTTDeviceWrite;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 安全装置-探知者類クラスに関する
 */
public class SecuritySetupSecurityDectorFragment extends TabBaseFragment {
    private static final String TAG = "SecuritySetupSecurityDectorFragment";

    /**
     * Holds one row's views and the device state it shows; new instances are made on every
     * refresh, so references kept from an earlier refresh no longer match the rows on screen.
     */
    public class DectorInfo {
        ConfigData.DeviceState deviceState;
        TextView textviewName;
        ImageView imageviewState;

    }

    /**
     * Kept in step with the children of mLayoutRoot: the nth entry describes the nth row view.
     */
    private List<DectorInfo> mDectorInfos = new ArrayList<DectorInfo>();
    private ViewGroup mLayoutRoot;
    private LayoutInflater mInflater;
    private TextView mback;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean update = false;
            // Either action triggers a full rebuild; any other action leaves the list untouched.
            update |= MQTTAlert.class.toString().equals(intent.getAction());
            update |= MQTTDeviceWrite.class.toString().equals(intent.getAction());
            if (update && PerfSettingHelper.instance(getActivity()).loadTablet()) {
                refreshAllDectorInfosPanel();
            } else if (update) {
                refreshAllDectorInfos();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        {
            // Uses the same stored tablet flag as the receiver and onActivityCreated, so layout
            // and row builder agree.
            if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                return inflater.inflate(R.layout.fragment_2_1_1_security_detector_panel, container, false);
            } else {
                return inflater.inflate(R.layout.fragment_2_1_1_security_detector, container, false);
            }
        }
    }

    /**
     * アクティビティが作成されるとメソッドが呼び出されます
     *
     * アクティビティが作成されるとメソッドが呼び出されます。
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); // 親関数

        // Execution continues past this block even after finishing the activity, so the view
        // lookups below still run.
        if (ConfigData.instance() == null) {
            Log.d(TAG, "start ConfigData null de");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            requireActivity().finish();
            requireActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }
        // The back label is set only for the three listed language codes; any other code keeps the
        // text from the layout.
        mback = (TextView) getView().findViewById(R.id.button_back);

        if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhTW")) {
            mback.setText("回主畫面");
        } else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhCN")) {
            mback.setText("回主画面");
        } else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("enUS")) {
            mback.setText("back");
        }

        setOnClickListener(R.id.button_back);

        mLayoutRoot = (ViewGroup) getView().findViewById(R.id.layout_root); // XMLファイルはリストセキュリティデバイスをインフレータ
        // Kept for the refresh methods, which inflate rows after onCreateView's inflater is gone.
        mInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The tablet flag picks the row layout, here and in mReceiver. It must match the layout
        // chosen in onCreateView.
        if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
            refreshAllDectorInfosPanel(); // リストの探知パネルを更新
        } else {
            refreshAllDectorInfos(); // 詳しいアラームデバイス状態を更新
        }

        // Registered only after mLayoutRoot and mInflater are set, since the receiver's rebuild
        // uses both.
        IntentFilter ift = new IntentFilter();
        ift.addAction(MQTTAlert.class.toString());
        ift.addAction(MQTTDeviceWrite.class.toString());
        Utils.registerIntentToReceiver(mReceiver, requireActivity(), ift);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped so an exception from unregistering is only logged and does not escape
            // onDestroy.
            if (mReceiver != null) {
                requireActivity().unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button_back:
                setCurrentRootPage(new SecuritySetupMainFragment()); // 安全装置メインページに戻る
                break;
        }
    }

    /**
     * Rebuilds the list from scratch with one row per deviceDisaster entry, in the map's iteration
     * order. mDectorInfos is cleared and refilled on every call.
     */
    public void refreshAllDectorInfos() {

        // disasterValue maps a tagId to its expected value; a tag with no entry never shows a
        // warning.
        Map<String, Integer> disasterValue = ConfigData.instance().getDisasterValue();
        Map<String, ConfigData.DeviceState> deviceDisaster = ConfigData.instance().getDeviceDisaster(); // 探知類デバイスのステータスを取得

        // Views and infos are both cleared first so the two lists start empty together.
        mLayoutRoot.removeAllViews(); // 探知類デバイスを表示するのに、まず空にしなければならない
        mDectorInfos.clear();

        if (deviceDisaster != null) {
            Object[] states = deviceDisaster.values().toArray();
            // This is declared inside the loop. A device with no disasterValue entry starts at
            // false.
            for (int i = 0; i < states.length; i++) {
                boolean bWarning = false;
                ConfigData.DeviceState state = (ConfigData.DeviceState) states[i];
                DectorInfo dectorInfo = null;
                // mDectorInfos was just cleared, so this lookup finds nothing and the row info is
                // created anew below.
                if (i < mDectorInfos.size()) {
                    dectorInfo = mDectorInfos.get(i);
                }

                // Inflated with a null parent, so the row root's layout attributes are not applied
                // and addView gives it default parameters.
                View view = mInflater.inflate(R.layout.item_list_2_1_1_detector, null);

                dectorInfo = new DectorInfo();
                dectorInfo.imageviewState = (ImageView) view.findViewById(R.id.imageview_state);
                dectorInfo.textviewName = (TextView) view.findViewById(R.id.textview_name);

                // 值を設定
                dectorInfo.deviceState = state;
                mDectorInfos.add(dectorInfo);
                mLayoutRoot.addView(view);
                ConfigData.DeviceState dstate = ConfigData.instance().getDevice(state.tagId);

                if (disasterValue.get(state.tagId) != null) { // 判定値がある場合のみ警告状態を計算
                    // Expected 0 warns when NSTATUS is not "0"; any other expected value warns
                    // when NSTATUS is "0". Example: expected 0 with NSTATUS "1" shows the lamp.
                    // NSTATUS comes from the map entry, not from the getDevice lookup.
                    bWarning = (disasterValue.get(state.tagId) == 0) ? !"0".equals(state.NSTATUS) : "0".equals(state.NSTATUS);

                    Log.d(TAG, "value:" + disasterValue.get(state.tagId));
                    Log.d(TAG, "Nsta:" + dstate.NSTATUS);
                }
                Log.d(TAG, "bln:" + String.valueOf(bWarning));
                // 警告ランプが点灯しているかどうか
                View uwv = view.findViewById(R.id.imageview_warning);
                // INVISIBLE rather than GONE keeps the lamp's space, so names stay aligned whether
                // or not a row warns.
                uwv.setVisibility(bWarning ? View.VISIBLE : View.INVISIBLE);
                // 詳しいアラームデバイス信号灯
                dectorInfo.imageviewState.setSelected(true);
                // アラームデバイス名称
                dectorInfo.textviewName.setText(state.desc);
            }
        }

    }

    /**
     * Tablet variant of refreshAllDectorInfos, with the same rebuild and warning rule, the panel
     * row layout and a fixed row height.
     */
    public void refreshAllDectorInfosPanel() {
        Map<String, ConfigData.DeviceState> deviceDisaster = ConfigData.instance().getDeviceDisaster(); // 探知類デバイスのステータスを取得
        Map<String, Integer> disasterValue = ConfigData.instance().getDisasterValue();

        mLayoutRoot.removeAllViews(); // 探知類デバイスを表示するのに、まず空にしなければならない
        mDectorInfos.clear();

        if (deviceDisaster != null) {
            Object[] states = deviceDisaster.values().toArray();
            for (int i = 0; i < states.length; i++) {
                boolean bWarning = false;
                ConfigData.DeviceState state = (ConfigData.DeviceState) states[i];
                DectorInfo dectorInfo = null;
                if (i < mDectorInfos.size()) {
                    dectorInfo = mDectorInfos.get(i);
                }

                View view = mInflater.inflate(R.layout.item_list_2_1_1_detector_panel, null);
                LinearLayout layizhtai = (LinearLayout) view.findViewById(R.id.layout_2_1_1);
                // Height scales with the display height and is truncated: a 1080-pixel-tall screen
                // gives 143 pixels per row.
                int switchHeight2 = (int) (dm.heightPixels * 0.133); // 200/1504 =0.133
                // FILL_PARENT is the same value as MATCH_PARENT, so each row spans the container's
                // width.
                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, switchHeight2);
                layizhtai.setLayoutParams(param2);

                dectorInfo = new DectorInfo();
                dectorInfo.imageviewState = (ImageView) view.findViewById(R.id.imageview_state);
                dectorInfo.textviewName = (TextView) view.findViewById(R.id.textview_name);

                // 值を設定
                dectorInfo.deviceState = state;
                mDectorInfos.add(dectorInfo);
                mLayoutRoot.addView(view);

                ConfigData.DeviceState dstate = ConfigData.instance().getDevice(state.tagId);

                if (disasterValue.get(state.tagId) != null) { // 判定値がある場合のみ警告状態を計算
                    bWarning = (disasterValue.get(state.tagId) == 0) ? !"0".equals(state.NSTATUS) : "0".equals(state.NSTATUS);

                    Log.d(TAG, "value:" + disasterValue.get(state.tagId));
                    Log.d(TAG, "Nsta:" + dstate.NSTATUS);

                }
                Log.d(TAG, "bln:" + String.valueOf(bWarning));
                // 警告ランプが点灯しているかどうか
                View uwv = view.findViewById(R.id.imageview_warning);
                uwv.setVisibility(bWarning ? View.VISIBLE : View.INVISIBLE);
                // 詳しいアラームデバイス信号灯
                dectorInfo.imageviewState.setSelected(true);
                // アラームデバイス名称
                dectorInfo.textviewName.setText(state.desc);
            }
        }
    }
}
