/*
 * Lets the user change the security password on a screen whose text fields are filled by a
 * separate input screen, not the system keyboard. Touching a field opens InputActivity with a type
 * tag, and mReceiverInput puts the string that comes back by broadcast into the field with the
 * matching tag. The change button checks that all fields are filled, that the old password passes
 * PasswordHelper, and that new and confirm match. It then publishes the encrypted new password
 * through MQTTSecurityPasswordSet, and mReceiver clears the fields when the matching broadcast
 * arrives. Both receivers are set up in onActivityCreated and removed in onDestroy.
 */
package com.belnorix.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.InputActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.WrongPasswordMaskActivity;
import com.belnorix.common.util.PasswordHelper;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTSecurityPasswordSet;
import com.belnorix.temp.ConfigData;

public class ExchangePasswordFragment extends TabBaseFragment {

    private static final String TAG = "ExchangePasswordFragment";
    private EditText mEdittextOldpwd;
    private EditText mEdittextNewpwd;
    private EditText mEdittextConfrimpwd;
    private TextView moldpwd, mnewpwd, mconfirmpwd;
    private Button btnchange;
    /**
     * Serves as the broadcast action mReceiverInput listens for, and as both key and value in the
     * bundle passed to InputActivity.
     */
    static final String INPUT_ACTIVITY = "InputActivity";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The tablet flag picks the panel layout; both layouts must hold every view id looked up
        // in onActivityCreated.
        if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
            return inflater.inflate(R.layout.fragment_2_1_2_exchange_password_panel, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_2_1_2_exchange_password, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When ConfigData has not been set up, it is initialised, the main thread waits one
        // second, and MainActivity is restarted. There is no return, so the view lookups and
        // receiver registration below still run.
        if (ConfigData.instance() == null) {
            Log.d(TAG, "start ConfigData null pa");
            ConfigData.init(getActivity());

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

            requireActivity().finish();
            requireActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }

        moldpwd = getView().findViewById(R.id.textview_oldpwd);
        mnewpwd = getView().findViewById(R.id.textview_newpwd);
        mconfirmpwd = getView().findViewById(R.id.textview_confirmpwd);
        btnchange = getView().findViewById(R.id.button_change);
        // Only the zhTW, zhCN and enUS settings relabel the views; any other value keeps the
        // layout's own text. The zhTW tablet labels are padded with wide spaces.
        if(PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhTW")){
            if(PerfSettingHelper.instance(getActivity()).loadTablet()) {
                moldpwd.setText("舊　密　碼 ：");
                mnewpwd.setText("新　密　碼 ：");
                mconfirmpwd.setText("確認新密碼 ：");
            }
            else{
                moldpwd.setText("舊密碼:");
                mnewpwd.setText("新密碼:");
                mconfirmpwd.setText("確認新密碼:");
            }
            btnchange.setText("確定修改");
        }
        else if(PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhCN")){
            moldpwd.setText("旧密码:");
            mnewpwd.setText("新密码:");
            mconfirmpwd.setText("确认新密码:");
            btnchange.setText("确定修改");
        }
        else if(PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("enUS")){
            moldpwd.setText("Old password:");
            mnewpwd.setText("New password:");
            mconfirmpwd.setText("Confirm new password:");
            btnchange.setText("ok");
        }
        setOnClickListener(R.id.button_change);
        //事件註冊
        mEdittextOldpwd = getView().findViewById(R.id.edittext_oldpwd);
        // Setting TYPE_NULL keeps the system keyboard from opening, and returning false lets the
        // EditText handle the touch as well. The tag passed on ACTION_UP must match a case in
        // mReceiverInput.
        mEdittextOldpwd.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mEdittextOldpwd.setInputType(InputType.TYPE_NULL);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    openInputActivity("old");
                }
                return false;
            }

        });

        mEdittextNewpwd = getView().findViewById(R.id.edittext_newpwd);
        mEdittextNewpwd.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mEdittextNewpwd.setInputType(InputType.TYPE_NULL);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    openInputActivity("new");
                }
                return false;
            }

        });

        mEdittextConfrimpwd = getView().findViewById(R.id.edittext_confrimpwd);
        mEdittextConfrimpwd.setOnTouchListener((v, event) -> {
            mEdittextConfrimpwd.setInputType(InputType.TYPE_NULL);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The tag is spelt "confrim" here and in the receiver's switch, and the two
                // spellings must stay identical.
                openInputActivity("confrim");
            }
            return false;
        });

        // Each filter carries the action its receiver checks: the class string of
        // MQTTSecurityPasswordSet for mReceiver, and INPUT_ACTIVITY for mReceiverInput.
        Utils.registerIntentToReceiver(mReceiver, requireActivity(), new IntentFilter(MQTTSecurityPasswordSet.class.toString()));
        Utils.registerIntentToReceiver(mReceiverInput, requireActivity(), new IntentFilter(INPUT_ACTIVITY));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // catch keeps onDestroy from failing when registration never happened.
        try {
            if (mReceiver != null)
                requireActivity().unregisterReceiver(mReceiver);
            if (mReceiverInput != null)
                requireActivity().unregisterReceiver(mReceiverInput);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    @Override
    public void onClick(View v) {
        // The change is attempted before the base class handles the same click.
        if (v.getId() == R.id.button_change)
            notifyChange();

        super.onClick(v);
    }

    /**
     * The checks run in a fixed order, and the first failure ends the attempt. An empty field or a
     * wrong old password opens WrongPasswordMaskActivity with no extra, while a mismatch adds the
     * entry "ConfrimPassWord". For example, a correct old password with new 1234 and confirm 1243
     * shows the mismatch mask and publishes nothing.
     */
    public void notifyChange() {
        //判斷是否有輸入值
        if (mEdittextOldpwd.getText() == null ||
                TextUtils.isEmpty(mEdittextOldpwd.getText()) ||
                mEdittextNewpwd.getText() == null ||
                TextUtils.isEmpty(mEdittextNewpwd.getText()) ||
                mEdittextConfrimpwd.getText() == null ||
                TextUtils.isEmpty(mEdittextConfrimpwd.getText())) {
            startActivity(WrongPasswordMaskActivity.class);//密码不符合
        } else {
            String oldpwd = mEdittextOldpwd.getText().toString();
            String newpwd = mEdittextNewpwd.getText().toString();
            String confimpwd = mEdittextConfrimpwd.getText().toString();

            //判断旧密码是否正确
            if (!PasswordHelper.checkPassword(oldpwd)) {
                startActivity(WrongPasswordMaskActivity.class);//密码不正确
                return;
            }

            if (!newpwd.equals(confimpwd)) {
                Intent intent = new Intent(getActivity(), WrongPasswordMaskActivity.class);
                intent.putExtra("entry", "ConfrimPassWord");
                startActivity(intent);//确认密码不符合，弹密码错误视窗
                return;
            }

            //修改密碼到mqtt
            MQTTSecurityPasswordSet.publish(PasswordHelper.encryptPassword(newpwd));
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding the keyboard needs the focused view's window token, so both the view and the
            // token are checked before the call.
            if (requireActivity().getCurrentFocus() != null && requireActivity().getCurrentFocus().getWindowToken() != null)
                imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three fields are cleared and the success toast shown only for the
            // MQTTSecurityPasswordSet action.
            if (MQTTSecurityPasswordSet.class.toString().equals(intent.getAction())) {
                mEdittextOldpwd.setText("");
                mEdittextNewpwd.setText("");
                mEdittextConfrimpwd.setText("");

                Toast.makeText(getActivity(), "密碼修改成功!", Toast.LENGTH_SHORT).show();

            }
        }
    };

    private BroadcastReceiver mReceiverInput = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //取得来自键盘的字符串
            if (INPUT_ACTIVITY.equals(intent.getAction())) {
                // The text arrives under the "inputSrting" key, spelt as here; a type that matches
                // no case leaves every field unchanged.
                String type = intent.getExtras().getString("type");
                String vmessage = intent.getExtras().getString("inputSrting");

                switch (type) {
                    case "old"://将字符串放在欲设定密码的EditText
                        mEdittextOldpwd.setText(vmessage);
                        break;
                    case "new"://将字符串放在欲设定密码的EditText
                        mEdittextNewpwd.setText(vmessage);
                        break;
                    case "confrim"://将字符串放在欲设定密码的EditText
                        mEdittextConfrimpwd.setText(vmessage);
                        break;
                }

            }
        }
    };

    private void openInputActivity(String type) {
        Intent Intent = new Intent(getActivity(), InputActivity.class);
        Bundle bundle = new Bundle();
        // The type tag is the value mReceiverInput expects back in the "type" extra to choose
        // which field to fill.
        bundle.putString(INPUT_ACTIVITY, INPUT_ACTIVITY);
        bundle.putString("type", type);
        Intent.putExtras(bundle);
        startActivity(Intent);
    }
}
