/*
 * Runs the Facetone settings tab: a phone number field with a show/hide toggle, a
 * push-notification switch, and SIP account, password and server fields that stay hidden until a
 * long press. Views are looked up through the host activity in onActivityCreated and filled from
 * PerfSettingHelper preferences. Clicks on the registered ids reach onClick, which saves the phone
 * number, toggles push, or stores the SIP data and registers. Push toggling saves the new state
 * first, then asks ApiCenter to add or delete the registration, and reports the reply with a toast
 * on the UI thread.
 */
package com.belnorix.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ApiCenter;
import com.belnorix.temp.ConfigData;

public class SetupFacetoneFragment extends TabBaseFragment
{
    private static final String TAG = "SetupFacetoneFragment";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The stored tablet flag picks the panel layout or the phone layout. Either layout must
        // contain every id looked up in onActivityCreated, since those lookups are not
        // null-checked.
        PerfSettingHelper perfHelper = PerfSettingHelper.instance(getActivity());
        boolean isTablet = perfHelper.loadTablet();

        View view = null;
        if(isTablet)
        {
            view = inflater.inflate(R.layout.fragment_6_n_facetone_panel, container, false);
        }
        else
        {
            view = inflater.inflate(R.layout.fragment_6_n_facetone, container, false);
        }
        return view;
    }
    public ImageView mCheckpushimg;
    private EditText mEdittextAcc;
    private EditText mEdittextPwd;
    private EditText mEdittextIp;
    private TextView mPushtext;
    private TextView mTextSipState;
    private TextView mTextPhoneState;
    private TextView mtextstate;
    private EditText mEdittextPhone;
    public ImageView mBtnPhoneVisible;
    private Button mButtonLogin;
    private TextView mtextlang;
    private LinearLayout mLayout_v3, mLayout_acc, mLayout_pwd, mLayout_ip, mLayout_lang, mLayout_button;
    /**
     * False means the next tap on the eye button will unmask the phone field. The click handler
     * flips this flag after switching the transformation.
     */
    private boolean isPhoneVisible = false;
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // If ConfigData is missing, it is initialised and a MainActivity restart is requested. The
        // method then carries on with the view setup below instead of returning.
        if(ConfigData.instance() == null)
        {
            Log.d(TAG, "start ConfigData null");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            requireActivity().finish();
            requireActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }
        // Views are found through the activity, not the fragment's own view, so they must already
        // be part of the activity's hierarchy at this point.
        mEdittextPhone = requireActivity().findViewById(R.id.edittext_phone);
        mTextPhoneState = requireActivity().findViewById(R.id.text_phone_state);
        mBtnPhoneVisible = (ImageButton) requireActivity().findViewById(R.id.btn_phone_visible);
        // Traced from isPhoneVisible false: a tap shows the plain text with the on icon and sets
        // the flag to true, and the next tap masks it again with the off icon. Setting the
        // selection afterwards puts the cursor back at the end of the text once the transformation
        // has changed.
        mBtnPhoneVisible.setOnClickListener(v -> {
            if(isPhoneVisible)
            {
                mEdittextPhone.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mBtnPhoneVisible.setImageResource(R.drawable.ic_visibility_off);
            }
            else
            {
                mEdittextPhone.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                mBtnPhoneVisible.setImageResource(R.drawable.ic_visibility_on);
            }
            isPhoneVisible = !isPhoneVisible;
            mEdittextPhone.setSelection(mEdittextPhone.getText().length());
        });
        mCheckpushimg = requireActivity().findViewById(R.id.imageview_pushimg);
        mPushtext = requireActivity().findViewById(R.id.textview_pushtext);
        mLayout_v3 = requireActivity().findViewById(R.id.Layout_video3);
        // The long press reveals the account, password, IP and button rows. The listener reads the
        // mLayout fields only when pressed, so it works even though they are assigned a few lines
        // below.
        mLayout_v3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view)
            {
                mLayout_acc.setVisibility(View.VISIBLE);
                mLayout_pwd.setVisibility(View.VISIBLE);
                mLayout_ip.setVisibility(View.VISIBLE);
                mLayout_button.setVisibility(View.VISIBLE);
                return true;
            }
        });

        mLayout_acc = requireActivity().findViewById(R.id.Layout_acc);
        mLayout_pwd = requireActivity().findViewById(R.id.Layout_pwd);
        mLayout_ip = requireActivity().findViewById(R.id.Layout_ip);
        mLayout_button = requireActivity().findViewById(R.id.Layout_button);
        mEdittextAcc = requireActivity().findViewById(R.id.edittext_acc);
        mEdittextPwd = requireActivity().findViewById(R.id.edittext_pwd);
        mEdittextIp = requireActivity().findViewById(R.id.edittext_ip);
        mTextSipState = requireActivity().findViewById(R.id.text_sip_state);
        // The push image's selected state mirrors the saved push flag, and onStart sets the
        // matching label text.
        mCheckpushimg.setSelected(PerfSettingHelper.instance(getActivity()).loadPushstatus());
        // These three ids are the only ones that onClick acts on.
        setOnClickListener(R.id.button_phone_save);
        setOnClickListener(R.id.layout_pushconnect);
        setOnClickListener(R.id.button_sip_save);
        loadAccount();
        // Both status texts start empty each time the views are set up; savePhoneNum fills the
        // phone one after a save.
        mTextPhoneState.setText("");
        mTextSipState.setText("");
        loadPhoneNum();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, so the push label is rebuilt from the saved flag as one of two
        // fixed strings.
        if(PerfSettingHelper.instance(getActivity()).loadPushstatus())
        {
            mPushtext.setText("接收推播訊息");
        }
        else
        {
            mPushtext.setText("關閉推播訊息");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    boolean chk = false;
    boolean isSipConnected = false;

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(id == R.id.layout_pushconnect)
        {
            setPushStatus();
        }
        else if(id == R.id.button_phone_save)
        {
            savePhoneNum();
        }
        else if(id == R.id.button_sip_save)
        {
            // The values are read as account, password, server but passed to setSipData in server,
            // account, password order.
            String pszReg = mEdittextAcc.getText().toString();
            String pszPassword = mEdittextPwd.getText().toString();
            String pszServerIP = mEdittextIp.getText().toString();
            ConfigData.instance().setSipData(pszServerIP,
                    pszReg,
                    pszPassword);
            // The service is started here only when IxdavoTalk is not in use.
            if(!ConfigData.instance().useIxdavoTalk())
            {
                MainActivity.instance().startService();
            }
            try
            {
                // Registration runs on a new thread with its own Looper, so code it calls can
                // create handlers bound to that thread. The three fields are read again there and
                // saved to preferences after doRegister returns. Looper.loop does not return until
                // the looper is quit, so the thread stays alive afterwards.
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Looper.prepare();
                        MainActivity.instance().doRegister();
                        String pszReg = mEdittextAcc.getText().toString();
                        String pszPassword = mEdittextPwd.getText().toString();
                        String pszServerIP = mEdittextIp.getText().toString();
                        PerfSettingHelper.instance(getActivity()).saveFacetoneAcc(pszReg);
                        PerfSettingHelper.instance(getActivity()).saveFacetonePBXIP(pszServerIP);
                        PerfSettingHelper.instance(getActivity()).saveFacetonePSWD(pszPassword);
                        Looper.loop();
                    }
                });
                thread.start();
            }
            catch (Exception e)
            {
                // This catches only failures in creating or starting the thread; exceptions inside
                // run are not handled here.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public void savePhoneNum()
    {
        // The text is saved exactly as typed, an empty string included, and the status shows a
        // fixed success text with no further check.
        String phoneNum = mEdittextPhone.getText().toString();
        PerfSettingHelper.instance(getActivity()).savePhoneNum(phoneNum);
        mTextPhoneState.setText("成功");
    }

    public void loadPhoneNum()
    {
        String phoneNum = PerfSettingHelper.instance(getActivity()).loadPhoneNum();
        mEdittextPhone.setText(phoneNum);
    }

    public void setPushStatus()
    {
        // Worked case: a saved true becomes false, the image is deselected, and false is stored
        // before the server call. The stored state therefore changes even if the request then
        // fails.
        boolean c = PerfSettingHelper.instance(getActivity()).loadPushstatus();
        c = !c;
        mCheckpushimg.setSelected(c);
        PerfSettingHelper.instance(getActivity()).savePushstatus(c);
        // Every reply funnels into postExecute. It receives a String reply from onSuccess, the
        // fixed "error" from onFailed, or null when the first result is missing or not a String.
        ApiCenter apiCenter = new ApiCenter(new ApiCenter.OnResultCallBack()
          {
              @Override
              public void onSuccess(Object... result) {
                  try {
                      postExecute((String) result[0]);
                  } catch (Exception e)
                  {
                      Log.e(TAG, e.getMessage());
                      postExecute(null);
                  }
              }

              @Override
              public void onFailed(Object... result) {
                  postExecute("error");
              }
              private void postExecute(String result)
              {
                  // getActivity can return null once the fragment has left its activity, and in
                  // that case the reply is dropped.
                  android.app.Activity activity = getActivity();
                  if (activity == null) return;
                  activity.runOnUiThread(() -> {
                      // A null result shows nothing. "error" shows the network message only when
                      // loadShowDialog is set. Any other reply gives the success toast if it
                      // contains "Success" (e.g. "Success: ok") and the failure toast otherwise.
                      if(result != null)
                      {
                          if (!result.equals("error")) {
                              if (result.contains("Success")) {
                                  Toast.makeText(getActivity(), "設定推播成功", Toast.LENGTH_LONG).show();
                              } else {
                                  Toast.makeText(getActivity(), "設定推播失敗", Toast.LENGTH_LONG).show();
                              }
                          }
                          else
                          {
                              if (PerfSettingHelper.instance(getActivity()).loadShowDialog())
                              {
                                  showInternerError("網路服務異常");
                              }
                          }
                      }
                  });
              }
          });
        // The label and the request follow the new value: true calls GcmAdd and false calls
        // GcmDelete, each with the host activity.
        if(c)
        {
            mPushtext.setText("接收推播訊息");
            apiCenter.GcmAdd(requireActivity());
        }
        else
        {
            mPushtext.setText("關閉推播訊息");
            apiCenter.GcmDelete(requireActivity());
        }
    }
    public void loadAccount()
    {
        // Only the account field is refilled from preferences; the password and IP fields are left
        // as the layout provides them.
        String pszReg = PerfSettingHelper.instance(getActivity()).loadFacetoneAcc();
        mEdittextAcc.setText(pszReg);
    }

    public void showInternerError(String errMsg)
    {
        // Short toast on the current activity, used for the network-error case of the push
        // request.
        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
    }
}
