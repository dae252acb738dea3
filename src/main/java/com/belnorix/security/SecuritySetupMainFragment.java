/*
 * Shows the security on/off state as a pair of selectable buttons with a countdown label, and
 * sends on/off requests over MQTT. On creation it requests the security list, wires the click
 * targets, paints the current state and registers two receivers. One receiver publishes the off
 * request after the password screen broadcasts success. The other repaints when an
 * MQTTSecurityOnOff broadcast arrives. Turning on is published directly after a detector check
 * that may open an error screen, while turning off always goes through the password screen; both
 * receivers are unregistered in onDestroy.
 */
package com.belnorix.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.layout.DeviceErrActivity;
import com.belnorix.common.layout.PasswordInputActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTSecurityList;
import com.belnorix.mqtt.MQTTSecurityOnOff;
import com.belnorix.temp.ConfigData;

/**
 * 安全装置主画面クラス
 */
public class SecuritySetupMainFragment extends TabBaseFragment {
    private static final String TAG = "SecuritySetupMainFragment";

    /**
     * This value is both passed to the password screen as its check parameter and used as the
     * filter for mReceiverChkPwd, so the two must stay equal for the off request to ever be sent.
     */
    static final String MSG_CLOSE_SECURITY = "SecuritySetupMainFragment.MSG_CHANGE_SECURITY_STATE";

    /**
     * Indices into mImageRadios; refreshSecurityState selects exactly one of the two entries.
     */
    static final int INDEX_OPEN = 0; // open/on security state button
    static final int INDEX_CLOSE = 1; // close/off security state button
    private ImageView[] mImageRadios; // open/close button
    private TextView mTextviewCountdown; // countDownLabel
    /**
     * Holds at most one running timer: startCountDown calls stopCountdown to cancel and clear it
     * before creating another.
     */
    private CountDownTimer mCountDownTimer; // countDownTimer
    /**
     *
     * [OK]ボタン後パスワード検証レシーバー
     *
     * [OK]ボタン後パスワード検証レシーバー
     */
    private BroadcastReceiver mReceiverChkPwd = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // パスワード検証後の通知
            if (MSG_CLOSE_SECURITY.equals(intent.getAction())) {
                // This is the only place in the class that publishes false, and it runs only after
                // the password check broadcasts this action back.
                MQTTSecurityOnOff.publish(false);// 閉じるメッセージを送信
            }
        }
    };

    private BroadcastReceiver mReceiverChangeState = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the MQTTSecurityOnOff class string is matched, and the repaint reads ConfigData
            // rather than anything in the intent.
            if (MQTTSecurityOnOff.class.toString().equals(intent.getAction())) {
                refreshSecurityState();
            }
        }
    };

    /*
     * SecuritySetupMainFragment表示内容を作成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        {
            // Both layouts must contain every view id looked up in onActivityCreated, or the
            // lookups there fail.
            if (ConfigData.instance().getTablet()) {
                return inflater.inflate(R.layout.fragment_2_1_1_security_main_panel, container, false);
            } else {
                return inflater.inflate(R.layout.fragment_2_1_1_security_main, container, false);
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

        Log.d(TAG, "setup main");
        try {
            // The reply arrives asynchronously; this screen repaints only on MQTTSecurityOnOff
            // broadcasts, not on the list reply itself.
            MQTTSecurityList.publish();
            mImageRadios = new ImageView[2];
            // The returned view is cast and kept, so the same image is both clickable and later
            // selected or deselected by refreshSecurityState.
            mImageRadios[INDEX_OPEN] = (ImageView) setOnClickListener(R.id.imageview_open); // on
            // security
            // state
            // button
            mImageRadios[INDEX_CLOSE] = (ImageView) setOnClickListener(R.id.imageview_close); // off
            // security
            // state
            // button
            mTextviewCountdown = setText(R.id.textview_countdown, ""); // countDownLabel
            setOnClickListener(R.id.layout_open); // open/on security state button
            setOnClickListener(R.id.layout_close); // close/off security state buttons
            setOnClickListener(R.id.button_open); // open/on security detail button
            setOnClickListener(R.id.button_close); // close/off security detail button

            // Must run after mImageRadios and mTextviewCountdown are assigned, since it
            // dereferences both; an exception anywhere in this block is only logged, leaving the
            // screen partly wired.
            refreshSecurityState();
            Utils.registerIntentToReceiver(mReceiverChkPwd, requireActivity(), new IntentFilter(MSG_CLOSE_SECURITY));
            Utils.registerIntentToReceiver(mReceiverChangeState, requireActivity(),
                    new IntentFilter(MQTTSecurityOnOff.class.toString()));
        } catch (Exception err) {
            Log.e(TAG, err.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering happens in onDestroy, so both receivers stay live while the fragment is
        // stopped but not yet destroyed.
        requireActivity().unregisterReceiver(mReceiverChkPwd);
        requireActivity().unregisterReceiver(mReceiverChangeState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // open/on security state button
            case R.id.imageview_open:
            case R.id.layout_open: {
                // The detector check runs only when security is currently off; the on request
                // below is published either way, so the error screen does not stop it.
                if (ConfigData.instance().getSecurityData().onOff == false) {
                    chkOpenDeviceErr();
                }
                MQTTSecurityOnOff.publish(true);
            }
                break;
            // close/off security state buttons
            case R.id.imageview_close:
            case R.id.layout_close: {
                // Off is not published here; mReceiverChkPwd sends it once the password screen
                // broadcasts MSG_CLOSE_SECURITY.
                openPasswordInputActivity();
            }
                break;
            // on detailed security status button
            case R.id.button_open:
                openOnSubPage();
                break;
            // off detailed security status button
            case R.id.button_close:
                openOffSubPage();
                break;
        }
    }

    /**
     * Opens DeviceErrActivity for the first detector marked detect whose device state contradicts
     * its expected value, then stops; detectors with no device in ConfigData are skipped.
     */
    private void chkOpenDeviceErr() {
        ConfigData.SecurityData data = ConfigData.instance().getSecurityData();
        for (int i = 0; i < data.detectList.size(); i++) {
            ConfigData.SecurityDetectData detectData = data.detectList.get(i);
            if (detectData.detect) {
                if (ConfigData.instance().getDevice(detectData.tagId) != null) {
                    ConfigData.DeviceState device = ConfigData.instance().getDevice(detectData.tagId);
                    // Expected value 0 means NSTATUS should be "0", so anything else is an error;
                    // any other expected value means NSTATUS should not be "0". Example: value 1
                    // with NSTATUS "0" opens the error screen.
                    if ((detectData.value == 0) ? !"0".equals(device.NSTATUS) : "0".equals(device.NSTATUS)) {
                        startActivity(new Intent(getActivity(), DeviceErrActivity.class));
                        return;
                    }
                }
            }
        }

    }
    /**
     *
     * セキュリティ状態を更新
     *
     * セキュリティ状態を更新
     */
    private void refreshSecurityState() {
        // Exactly one radio ends up selected: true selects the open button, false selects the
        // close button.
        boolean bSecurityOn = ConfigData.instance().getSecurityData().onOff; // get
        // security
        Log.d(TAG, "SecurityOnOff: " + bSecurityOn);
        // set button state
        mImageRadios[INDEX_OPEN].setSelected(bSecurityOn); // open/on security state
        // button
        mImageRadios[INDEX_CLOSE].setSelected(!bSecurityOn); // close/off security state buttons
        // finishCountDown is the arming deadline in epoch milliseconds, 0 for none: the label
        // counts down to it.
        startCountDown();
    }

    /**
     *
     * パスワード入力アクティビティを開いてください
     *
     * パスワード入力アクティビティを開いてください
     */
    private void openPasswordInputActivity() {
        Intent intent = new Intent(getActivity(), PasswordInputActivity.class);
        intent.putExtra("PasswordInputActivity.PASSWORD_CHECK_PARAM", MSG_CLOSE_SECURITY);
        startActivity(intent);
    }

    /**
     *
     * 安全二次画面<ボタンに着地で開く>
     */
    private void openOnSubPage() {
        setCurrentPage(new SecuritySetupSubOnFragment());
    }

    /**
     *
     * 安全二次画面 <ボタンを閉めで開く>
     */
    private void openOffSubPage() {
        setCurrentPage(new SecuritySetupSubOffFragment());
    }

    /**
     *
     * カウントダウン起動
     *
     * カウントダウン起動
     */
    public void startCountDown() {
        // Example: a deadline 10,000 ms after now gives countDownTime 10000 and a ten-second
        // countdown; a past deadline gives a negative value.
        long finishTime = ConfigData.instance().getSecurityData().finishCountDown;
        long currentTime = System.currentTimeMillis();
        long countDownTime = finishTime - currentTime;
        stopCountdown();
        // The old timer is stopped first so repeated repaints never leave two timers writing the
        // label; durations of 1 ms or less start nothing.
        if (countDownTime <= 1) {
            return;
        }
        mCountDownTimer = new CountDownTimer(countDownTime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds are truncated: 9,600 ms remaining shows 9.
                mTextviewCountdown.setText(String.valueOf(millisUntilFinished / 1000) + "秒");
            }

            @Override
            public void onFinish() {
                // Clears the label when the deadline is reached.
                mTextviewCountdown.setText("");
            }

        }.start();
    }

    /**
     *
     * カウントダウンを終了します
     *
     * カウントダウンを終了します
     */
    private void stopCountdown() {
        // The label is cleared only when a timer existed, so a call with no timer leaves the text
        // as it is.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
            mTextviewCountdown.setText("");
        }
    }
}
