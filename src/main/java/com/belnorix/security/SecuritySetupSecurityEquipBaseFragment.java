/*
 * Abstract base for screens that list security equipment and switch each item on or off over MQTT.
 * It picks a phone or tablet layout, relaunches through MainActivity if ConfigData is absent, and
 * localizes the back label. It registers two receivers: one calls the subclass's
 * refreshAllEquipInfos on any of five MQTT broadcasts, the other publishes an off request for the
 * item held in mTempCloseEquipInfo. Subclasses build rows in refreshAllEquipInfos and use
 * OnBtnClickOpen to publish on requests.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTAlert;
import com.belnorix.mqtt.MQTTDeviceWrite;
import com.belnorix.mqtt.MQTTSecurityDetectSet;
import com.belnorix.mqtt.MQTTSecurityList;
import com.belnorix.mqtt.MQTTSecurityOnOff;
import com.belnorix.temp.ConfigData;

/**
 * 安全装置-装置管理クラスに関する
 */
public abstract class SecuritySetupSecurityEquipBaseFragment extends TabBaseFragment {
    private static final String TAG = "SecuritySetupSecurityEquipBaseFragment";

    /**
     * Differs from the main screen's action value, so a close confirmation aimed at one screen
     * does not fire the other's receiver.
     */
    public static final String MSG_CLOSE_SECURITY = "SecuritySetupSecurityEquipFragment.MSG_CLOSE_SECURITY";

    /**
     * Consumed and cleared by mCloseSecurity, and reset in onStart so an item chosen on an earlier
     * visit is never published.
     */
    protected EquipInfo mTempCloseEquipInfo; // 閉じる操作待ちの装置情報
    protected ViewGroup mLayoutRoot;
    protected LayoutInflater mInflater;
    protected MQTTSecurityList mMQTTGetSecurityList;
    private TextView mback;

    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any of the five registered actions triggers a full subclass refresh; the list,
            // detect-set, alert, device-write and on/off replies are all treated alike.
            if (action.equals(MQTTSecurityList.class.toString()) || action.equals(MQTTSecurityDetectSet.class.toString())
                    || action.equals(MQTTAlert.class.toString())
                    || action.equals(MQTTDeviceWrite.class.toString())
                    || action.equals(MQTTSecurityOnOff.class.toString())) {
                refreshAllEquipInfos();
            }
        }
    };

    protected BroadcastReceiver mCloseSecurity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MSG_CLOSE_SECURITY.equals(intent.getAction())) {
                // With nothing pending the broadcast does nothing, and clearing afterwards means
                // each stored item is published at most once.
                if (mTempCloseEquipInfo != null) {
                    MQTTSecurityDetectSet.publish(mTempCloseEquipInfo.detectData.tagId, false); // ボタンを閉じるのオペレーションをサーバに送信する
                    mTempCloseEquipInfo = null;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
            return inflater.inflate(R.layout.fragment_2_1_1_security_equip_panel, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_2_1_1_security_equip, container, false);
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
            Log.d(TAG, "start ConfigData null base");
            ConfigData.init(requireActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            requireActivity().finish();
            requireActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }
        mback = (TextView) getView().findViewById(R.id.button_back);

        if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhTW")) {
            mback.setText("回主畫面");
        } else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhCN")) {
            mback.setText("回主画面");
        } else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("enUS")) {
            mback.setText("back");
        }

        mInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mLayoutRoot = (ViewGroup) getView().findViewById(R.id.layout_root); // XMLファイルはリストセキュリティデバイスをインフレータ
        setOnClickListener(R.id.button_back);
        // Registered last, since mReceiver can call refreshAllEquipInfos as soon as it is
        // registered.
        registerReceiver();
    }

    /**
     * Both receivers registered here are the ones onDestroy unregisters; an override must register
     * the same pair.
     */
    protected void registerReceiver() {
        IntentFilter ift = new IntentFilter();
        ift.addAction(MQTTSecurityList.class.toString());
        ift.addAction(MQTTSecurityDetectSet.class.toString());
        ift.addAction(MQTTAlert.class.toString());
        ift.addAction(MQTTDeviceWrite.class.toString());
        ift.addAction(MQTTSecurityOnOff.class.toString());
        Utils.registerIntentToReceiver(mReceiver, requireActivity(), ift);
        Utils.registerIntentToReceiver(mCloseSecurity, requireActivity(), new IntentFilter(MSG_CLOSE_SECURITY));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so the list is rebuilt each time the screen
        // becomes visible again.
        refreshAllEquipInfos(); // すべてのセキュリティデバイスステータスを更新
        mTempCloseEquipInfo = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mReceiver != null) {
                requireActivity().unregisterReceiver(mReceiver);
            }
            if (mCloseSecurity != null) {
                requireActivity().unregisterReceiver(mCloseSecurity);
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
     * Must tolerate repeated calls, since it runs on every onStart and on every matching
     * broadcast.
     */
    public abstract void refreshAllEquipInfos();

    /**
     * 詳しい装置の状態を表示
     *
     * 詳しい装置の状態を表示
     */
    public class EquipInfo {
        /**
         * Groups one equipment row's views with its detector data; detectData.tagId is the key
         * both the open and close paths publish.
         */
        ConfigData.SecurityDetectData detectData;
        TextView textviewName;
        ImageView imageviewState;
        Button buttonOpen;
        Button buttonClose;
        ImageView imageviewType;
        ImageView imageviewWarning;
        TextView textviewDiscount;
    }

    /**
     *
     * 内部クラスのリスナーを開けます
     *
     * 内部クラスのリスナーを開けます
     */
    protected class OnBtnClickOpen implements View.OnClickListener {
        /**
         * Each listener captures its own row, so every button publishes for that row's tagId only.
         */
        private EquipInfo mEquipInfo; // 現在のデバイス情報

        public OnBtnClickOpen(EquipInfo equipInfo) {
            this.mEquipInfo = equipInfo;
        }

        @Override
        public void onClick(View view) {
            MQTTSecurityDetectSet.publish(mEquipInfo.detectData.tagId, true); // サーバーに通知してボタンを開くのオペレーションを開ける
        }
    }
}
