/*
 * Shows and edits the intercom device settings: room numbers, SIP account and proxy, management
 * server, video bit rate, boot auto-start, push receipt and a phone number. These values are kept
 * in the default SharedPreferences or through PerfSettingHelper. onCreate opens the preferences
 * and one shared editor, and onCreateView binds the views and starts a polling thread whose 500 ms
 * ticks reach refreshUI through mHandler. onResume reloads every field from the preferences. A
 * section's fields are enabled by a long press on its title, behind a password dialog until the
 * first correct entry; a later tap on that title disables them and runs the section's save method,
 * which validates and commits.
 */
package com.ixdavo.v700;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ApiCenter;

import java.util.ArrayList;
import java.util.Locale;

public class IxdavoTalkSettingFragment extends TabBaseFragment {

    private static final String TAG = "IxdavoTalkSettingFragment";
    private TextView deviceState;
    private TextView sipState;
    private EditText mEdittextPhone;
    private Button mButtonPhoneSave;
    private TextView mTextPhoneState;
    private EditText loudonghao;
    private EditText louchenghao;
    private EditText danyuanhao;
    private EditText fangjianhao;
    private EditText deviceno;
    private EditText synchronizeno;
    /**
     * Root view inflated in onCreateView; every findViewById in the restore, save and setEditable
     * methods goes through it, so those can only run after onCreateView.
     */
    public LinearLayout mTalkSettingLayout;
    private Intent QRIntent;
    public ImageView mCheckpushimg;
    private TextView mPushtext;
    private String gcmRegisterIntent = "com.google.android.c2dm.intent.REGISTER";
    private String projectId = "YOUR_GCM_SENDER_ID";
    /**
     * The one editor created in onCreate is shared by all save methods and the check box listener,
     * so any commit writes every put still pending in it, whichever method made that put.
     */
    private SharedPreferences pref = null;
    private SharedPreferences.Editor editor = null;
    private Context mContext = null;
    private AlertDialog.Builder mMimaDialogBuilder;
    /**
     * Compared with the dialog input by exact equality, with no trimming and case kept.
     */
    private static final String mEditorMima = "YOUR_ENGINEERING_PASSWORD";
    private EditText mMimaEditor;
    /**
     * Set true after the first correct password. From then on, long presses enable a section
     * without the dialog. Nothing in this class sets it back to false.
     */
    private boolean mEditorMode = false;
    /**
     * Id of the title whose section is open for editing, or -1 for none. A tap on a title saves
     * only when its id matches this value.
     */
    private int mEditingViewId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity; it is used for Toasts, for the
        // preferences and for the password EditText.
        mContext = getActivity().getApplicationContext();
        pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = pref.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mTalkSettingLayout = (LinearLayout) inflater.inflate(R.layout.system_config_activity_layout, container, false);
        // Reset before each thread start so that a view created again after onDestroyView polls
        // again; each call to onCreateView starts a new thread.
        stopThread = false;
        new Thread(mRunnable).start();
        deviceState = mTalkSettingLayout.findViewById(R.id.syncState);
        sipState = mTalkSettingLayout.findViewById(R.id.sipState);
        mEdittextPhone = mTalkSettingLayout.findViewById(R.id.edittext_phone);
        mTextPhoneState = mTalkSettingLayout.findViewById(R.id.text_phone_state);
        mCheckpushimg =  mTalkSettingLayout.findViewById(R.id.imageview_pushimg);
        mPushtext= mTalkSettingLayout.findViewById(R.id.receiveBroadcastMsg);
        loudonghao = mTalkSettingLayout.findViewById(R.id.buildingNum);
        danyuanhao = mTalkSettingLayout.findViewById(R.id.unitNum);
        louchenghao = mTalkSettingLayout.findViewById(R.id.floorNum);
        fangjianhao = mTalkSettingLayout.findViewById(R.id.roomNum);
        deviceno = mTalkSettingLayout.findViewById(R.id.deviceNum);
        synchronizeno = mTalkSettingLayout.findViewById(R.id.syncNum);
        mButtonPhoneSave = mTalkSettingLayout.findViewById(R.id.button_phone_save);
        mButtonPhoneSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoneNum();
            }
        });
        mTextPhoneState.setText("");
        loadPhoneNum();

        // The icon's selected state and the label both follow the stored push flag.
        mCheckpushimg.setSelected(PerfSettingHelper.instance(getActivity()).loadPushstatus());
        if(PerfSettingHelper.instance(getActivity()).loadPushstatus())
            mPushtext.setText("接收推播訊息");
        else
            mPushtext.setText("關閉推播訊息");

        RelativeLayout QrCodeScaner = mTalkSettingLayout.findViewById(R.id.qrCodeClickArea);
        QrCodeScaner.setOnClickListener(GoToQrCode);
        TextView titleRoom = mTalkSettingLayout.findViewById(R.id.title_roomSetting);
        // Each title gets two listeners: the long press opens its section for editing and the
        // plain tap closes and saves it.
        titleRoom.setOnLongClickListener(mLongClickListener);
        titleRoom.setOnClickListener(mEditConfigListener);
        TextView titleSip = mTalkSettingLayout.findViewById(R.id.title_sipSetting);
        titleSip.setOnLongClickListener(mLongClickListener);
        titleSip.setOnClickListener(mEditConfigListener);
        TextView titleOther = mTalkSettingLayout.findViewById(R.id.title_otherSetting);
        titleOther.setOnLongClickListener(mLongClickListener);
        titleOther.setOnClickListener(mEditConfigListener);
        return mTalkSettingLayout;
    }

    /**
     * Stores the text as typed, with no validation, and sets the status label without checking any
     * result from the helper.
     */
    public void savePhoneNum() {
        String phoneNum = mEdittextPhone.getText().toString();
        PerfSettingHelper.instance(getActivity()).savePhoneNum(phoneNum);
        mTextPhoneState.setText("成功");
    }

    public void loadPhoneNum() {
        String phoneNum = PerfSettingHelper.instance(getActivity()).loadPhoneNum();
        mEdittextPhone.setText(phoneNum);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setOnClickListener(R.id.layout_pushconnect);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the polling loop; the thread stops after its current 500 ms sleep and the tick that
        // follows it.
        stopThread = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rewrites every field from the preferences, so text typed but not saved before the
        // fragment was paused is replaced by the stored value.
        restoreTalkCfg(mTalkSettingLayout);
        restoreSipCfg(mTalkSettingLayout);
        restoreOtherCfg(mTalkSettingLayout);
        refreshUI();
    }

    private View.OnClickListener GoToQrCode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Qrcode
            QRIntent = new Intent(getActivity(), SysQR2DReaderActivity.class);
            startActivity(QRIntent);

        }
    };

    /**
     * Handles taps on R.id.layout_pushconnect, the id registered in onActivityCreated, by toggling
     * the push setting.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_pushconnect:
                setPushStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Flips the stored flag and the icon before contacting the server. The label and the call are
     * chosen from the old value: old false gives the receive label and GcmAdd, old true gives the
     * close label and GcmDelete. The server result is only logged, and the stored flag is not put
     * back on failure.
     */
    public void setPushStatus() {
        boolean status = PerfSettingHelper.instance(getActivity()).loadPushstatus();
        mCheckpushimg.setSelected(!status);
        PerfSettingHelper.instance(getActivity()).savePushstatus(!status);
        ApiCenter apiCenter = new ApiCenter(new ApiCenter.OnResultCallBack() {
            @Override
            public void onSuccess(Object... o) {
                try {
                    // A first value that is not a String, or an empty array, lands in the catch
                    // and results in postExecute(null), which logs nothing.
                    String result = (String) o[0];
                    postExecute(result);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    postExecute(null);
                }
            }

            @Override
            public void onFailed(Object... o) {
                // Failure is mapped to the "error" sentinel that postExecute checks.
                postExecute("error");
            }

            private void postExecute(final String result) {
                // Nothing is done if the fragment is no longer attached when the callback
                // arrives.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // On the UI thread the outcome is only logged. "error" is logged only when
                // loadShowDialog is true, a reply containing "Success" counts as success, and any
                // other reply counts as failure.
                activity.runOnUiThread(() -> {
                    if (result != null) {
                        if (result.equals("error")) {
                            if (PerfSettingHelper.instance(activity).loadShowDialog()) {
                                Log.d(TAG, "gcm add/delete 網路服務異常");
                            }
                        } else if (result.contains("Success"))
                            Log.d(TAG, "gcm add/delete 設定推播成功");
                        else {
                            Log.d(TAG, "gcm add/delete 設定推播失敗");

                        }
                    }
                });
            }
        });
        if (!status) {
            mPushtext.setText("接收推播訊息");
            apiCenter.GcmAdd(requireActivity());
        } else {
            mPushtext.setText("關閉推播訊息");
            apiCenter.GcmDelete(requireActivity());
        }
    }


    // Updates the sync, SIP and push state texts
    private void refreshUI() {
        // Runs on each mHandler tick, every 500 ms while the view exists, and once per onResume.
        if (AppContextHelper.isSynchronizedWithIndoor()) {
            deviceState.setText(R.string.state_success);
        } else {
            deviceState.setText(R.string.state_fail);
        }
        if (AppContextHelper.isSipConnection()) {
            sipState.setText(R.string.sip_register);
        } else {
            sipState.setText(R.string.sip_unregister);
        }

        if (PerfSettingHelper.instance(getActivity()).loadPushstatus())
            mPushtext.setText("接收推播訊息");
        else
            mPushtext.setText("關閉推播訊息");
    }

    /**
     * Sleeps 500 ms and then sends one empty message per loop. An interrupt skips that tick's
     * message, but the loop goes on until stopThread is set.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            while (!stopThread) {
                try {
                    Thread.sleep(500);
                    mHandler.sendMessage(mHandler.obtainMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * runs refreshUI there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshUI();
        }
    };
    /**
     * Loop flag for mRunnable: false from onCreateView, true from onDestroyView.
     */
    boolean stopThread;

    private void restoreTalkCfg(View layout) {

        // Each field shows its stored key or, when the key is absent, the matching string resource
        // default.
        loudonghao.setText(pref.getString("talk.building", getString(R.string.default_loudonghao)));
        danyuanhao.setText(pref.getString("talk.unit", getString(R.string.default_danyuanhao)));
        louchenghao.setText(pref.getString("talk.floor", getString(R.string.default_louchenghao)));
        fangjianhao.setText(pref.getString("talk.family", getString(R.string.default_fangjianhao)));
        deviceno.setText(pref.getString("talk.dcode", getString(R.string.default_deviceno)));
        synchronizeno.setText(pref.getString("talk.sync", getString(R.string.default_synchronizeno)));
    }

    private void restoreSipCfg(View layout) {
        EditText tempView = null;
        CheckBox tempCheckBox = null;

        tempView = layout.findViewById(R.id.sipUser);
        tempView.setText(pref.getString("sip.user", getString(R.string.default_sip_user)));

        tempView = layout.findViewById(R.id.sipMima);
        tempView.setText(pref.getString("sip.password", getString(R.string.default_sip_pd)));

        tempView = layout.findViewById(R.id.sipProxy);
        tempView.setText(pref.getString("sip.proxy.ip", getString(R.string.default_sip_proxy)));

        tempCheckBox = layout.findViewById(R.id.openSip);
        // Only a stored value that parses to 1 checks the box. A non-numeric stored or default
        // value makes parseInt throw.
        tempCheckBox.setChecked(Integer.parseInt(pref.getString("sip.switch", getString(R.string.default_sip_switch))) == 1);
        // The tag holds the preference key that mCheckBoxListener reads to decide what to store.
        tempCheckBox.setTag("sip.switch");
        tempCheckBox.setOnCheckedChangeListener(mCheckBoxListener);
    }

    private void restoreOtherCfg(View layout) {
        EditText tempView = null;
        CheckBox tempCheckBox = null;
        tempView = layout.findViewById(R.id.serverIp);
        tempView.setText(pref.getString("manage.server.ip", getString(R.string.default_manage_server_ip)));
        tempView = layout.findViewById(R.id.bitRate);
        tempView.setText(pref.getString("video_bitrate", getString(R.string.default_video_bitrate)));

        tempView = layout.findViewById(R.id.userAtOther);
        tempView.setText(pref.getString("talk.user", getString(R.string.default_talk_user)));

        tempView = layout.findViewById(R.id.mimaAtOther);
        tempView.setText(pref.getString("talk.password", getString(R.string.default_talk_pd)));

        tempCheckBox = layout.findViewById(R.id.autoStartWhenBoot);
        // auto_start is kept as a boolean and is shown checked when it has never been stored.
        tempCheckBox.setChecked(pref.getBoolean("auto_start", true));
        tempCheckBox.setTag("auto_start");
        tempCheckBox.setOnCheckedChangeListener(mCheckBoxListener);
    }

    /**
     * A yellow title marks the section being edited and white marks it closed. The title id then
     * selects that section's field ids. The check boxes are never in these lists, so they stay
     * usable outside edit mode. An unknown id changes only the colour.
     */
    private void setEditTextState(View view, boolean editable) {
        if (editable) {
            ((TextView)view).setTextColor(Color.YELLOW);
        } else {
            ((TextView)view).setTextColor(Color.WHITE);
        }
        ArrayList<Integer> shouldEditableList = new ArrayList<>();
        int editTextId = view.getId();
        if (editTextId == R.id.title_roomSetting) {
            shouldEditableList.add(R.id.buildingNum);
            shouldEditableList.add(R.id.unitNum);
            shouldEditableList.add(R.id.floorNum);
            shouldEditableList.add(R.id.roomNum);
            shouldEditableList.add(R.id.deviceNum);
            shouldEditableList.add(R.id.syncNum);
            setEditable(shouldEditableList, editable);
        } else if (editTextId == R.id.title_sipSetting) {
            shouldEditableList.add(R.id.sipProxy);
            shouldEditableList.add(R.id.sipUser);
            shouldEditableList.add(R.id.sipMima);
            setEditable(shouldEditableList, editable);
        } else if (editTextId == R.id.title_otherSetting) {
            shouldEditableList.add(R.id.serverIp);
            shouldEditableList.add(R.id.userAtOther);
            shouldEditableList.add(R.id.mimaAtOther);
            shouldEditableList.add(R.id.bitRate);
            setEditable(shouldEditableList, editable);
        }
    }
    /**
     * A null list is logged and ignored, and ids not found in the layout are skipped.
     */
    private void setEditable(ArrayList<Integer> editTextList, boolean editable) {
        if (editTextList == null) {
            Log.e(getClass().getSimpleName(), "[setEditable] editTextList is NULL");
            return;
        }
        for (Integer i : editTextList) {
            EditText editText = mTalkSettingLayout.findViewById(i);
            if (editText != null) {
                editText.setEnabled(editable);
            }
        }
    }

    private void saveRoomSetting() {

        // All room values are trimmed, and only talk.dcode is checked before storing.
        editor.putString("talk.building", loudonghao.getText().toString().trim());
        editor.putString("talk.unit", danyuanhao.getText().toString().trim());
        editor.putString("talk.floor", louchenghao.getText().toString().trim());
        editor.putString("talk.family", fangjianhao.getText().toString().trim());
        String device = deviceno.getText().toString().trim();
        // talk.dcode must be a positive integer. Text like "abc" or "3000000000" is rejected.
        // A rejection returns before commit, leaving the puts above pending in editor.
        if (device != null && device.length() > 0 && isPositiveInt(device)) {
            editor.putString("talk.dcode", device);
        } else {
            Toast.makeText(mContext, getString(R.string.talk_config_dcode_error), Toast.LENGTH_SHORT).show();
            return;
        }
        editor.putString("talk.sync", synchronizeno.getText().toString().trim());
        // The success toast shows only when commit returns true; a failed commit shows nothing.
        if (editor.commit()) {
            Toast.makeText(mContext, getString(R.string.settingsuccess), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * parseInt accepts a leading '+', so "+7" passes and is stored as typed. "0", "-5" and ""
     * return false, and a value beyond int range throws and also returns false.
     */
    private static boolean isPositiveInt(String s) {
        try {
            return Integer.parseInt(s) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Stores at once on every check change, whether or not a section is in edit mode, and
     * recreates the editor if it is null. Any tag other than "sip.switch" is treated as
     * auto_start. Each commit here also writes any puts left pending in the shared editor.
     */
    private CompoundButton.OnCheckedChangeListener mCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (editor == null) {
                if (pref == null) {
                    return;
                }
                editor = pref.edit();
                if (editor == null) {
                    return;
                }
            }
            String key = (String) buttonView.getTag();
            if (key.equals("sip.switch")) {
                editor.putString("sip.switch", isChecked ? "1" : "0");
                editor.commit();
            } else {    //auto_start
                editor.putBoolean("auto_start", isChecked);
                editor.commit();
            }
        }
    };

    /**
     * The SIP fields are stored without validation. The proxy is lowercased with Locale.US, so
     * "ABC" becomes "abc" whatever the device locale.
     */
    private void saveSipSetting() {
        EditText tempView = null;
        tempView = mTalkSettingLayout.findViewById(R.id.sipUser);
        editor.putString("sip.user", tempView.getText().toString().trim());
        tempView = mTalkSettingLayout.findViewById(R.id.sipMima);
        editor.putString("sip.password", tempView.getText().toString().trim());
        tempView = mTalkSettingLayout.findViewById(R.id.sipProxy);
        String proxyIp = tempView.getText().toString().trim().toLowerCase(Locale.US);
        editor.putString("sip.proxy.ip", proxyIp);
        if (editor.commit()) {
            Toast.makeText(mContext, getString(R.string.settingsuccess), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The user and password are put first without checks. The server IP and the bit rate are each
     * validated, and each failure shows its own toast and clears success. When success is false
     * nothing is committed, and the puts already made stay pending in the shared editor.
     */
    private void saveOtherSetting() {
        boolean success = true;
        EditText tempView = null;
        String bitRateStr = null;
        String managerServerIp = null;
        tempView = mTalkSettingLayout.findViewById(R.id.serverIp);
        managerServerIp = tempView.getText().toString().trim();
        tempView = mTalkSettingLayout.findViewById(R.id.bitRate);
        bitRateStr = tempView.getText().toString().trim();

        tempView = mTalkSettingLayout.findViewById(R.id.userAtOther);
        editor.putString("talk.user", tempView.getText().toString().trim());
        tempView = mTalkSettingLayout.findViewById(R.id.mimaAtOther);
        editor.putString("talk.password", tempView.getText().toString().trim());

        if (!Utility.checkIp(managerServerIp)) {
            Toast.makeText(mContext, getString(R.string.other_manager_server_error), Toast.LENGTH_SHORT).show();
            success = false;
        } else {
            editor.putString("manage.server.ip", managerServerIp);
        }
        // An empty bit rate gets its own error toast, apart from the out-of-range one.
        if (bitRateStr.length() > 0) {
            Integer bitRate;
            try {
                bitRate = Integer.parseInt(bitRateStr);
            } catch (NumberFormatException e) {
                bitRate = 0;
            }
            // Inclusive range: "256000" is accepted and "64000" is rejected. A non-numeric value
            // is rejected as out of range, and storing the parsed number turns "0256000" into
            // "256000".
            if (bitRate >= 128000 && bitRate <= 512000) {
                editor.putString("video_bitrate", "" + bitRate);
            } else {
                Toast.makeText(mContext, getString(R.string.bitrate_range_error), Toast.LENGTH_SHORT).show();
                success = false;
            }
        } else {
            Toast.makeText(mContext, getString(R.string.bitrate_error), Toast.LENGTH_SHORT).show();
            success = false;
        }
        if (success && editor.commit()) {
            Toast.makeText(mContext, getString(R.string.settingsuccess), Toast.LENGTH_SHORT).show();
        }
    }

    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Until a correct password has been given, every long press builds a new dialog with a
            // new EditText. mMimaEditor points at the newest one, which the dialog listener reads.
            if (mEditorMode == false) {
                mMimaDialogBuilder = new AlertDialog.Builder(getActivity());
                mMimaEditor = new EditText(mContext);
                mMimaEditor.setTextColor(Color.BLACK);
                mMimaEditor.setInputType(InputType.TYPE_CLASS_TEXT);
                mMimaDialogBuilder.setView(mMimaEditor);
                mMimaDialogBuilder.setTitle("請輸入工程密碼");
                mMimaDialogBuilder.setPositiveButton("確認", new MimaDialogClickListener(v));
                mMimaDialogBuilder.setNegativeButton("取消", new MimaDialogClickListener(v));
                // The dialog can be dismissed without a choice, which leaves the section closed.
                mMimaDialogBuilder.setCancelable(true);
                mMimaDialogBuilder.show();
            } else {
                mEditingViewId = v.getId();
                setEditTextState(v, true);
            }
            // Returning true consumes the long press, so the title's click listener does not also
            // run and save right away.
            return true;
        }
    };

    /**
     * Bound to the long-pressed title so that a correct password opens that section. The positive
     * button checks the password. On a match it colours the title, enables the fields, turns on
     * mEditorMode and records the title id; on a mismatch it only shows a toast. The negative
     * button does nothing.
     */
    class MimaDialogClickListener implements DialogInterface.OnClickListener {
        private View mEditableView;
        public MimaDialogClickListener(View v) {
            mEditableView = v;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    if (mMimaEditor.getText().toString().equals(mEditorMima)) {
                        setEditTextState(mEditableView, true);
                        mEditorMode = true;
                        mEditingViewId = mEditableView.getId();
                    } else {
                        Toast.makeText(mContext, "密碼錯誤", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    }

    private View.OnClickListener mEditConfigListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps on a title that is not being edited are ignored.
            if (mEditingViewId == v.getId()) {
                setEditTextState(v, false);
                int viewId = v.getId();
                if (viewId == R.id.title_roomSetting) {
                    // The id is cleared before saving, so a save that fails validation still
                    // closes the section, and a new long press is needed to edit the values again.
                    mEditingViewId = -1;
                    saveRoomSetting();
                } else if (viewId == R.id.title_sipSetting) {
                    mEditingViewId = -1;
                    saveSipSetting();
                } else if (viewId == R.id.title_otherSetting){
                    mEditingViewId = -1;
                    saveOtherSetting();
                }
            }
        }
    };
}
