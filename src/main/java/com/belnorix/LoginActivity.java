/*
 * Runs the login screen: it restores the saved account and password, asks for runtime permissions,
 * and hands the typed credentials to LoginTask. That task reports back through the OnTaskFinish,
 * OnNeedUserTwoFactor, OnOTPGet and OnOTPGetToken callbacks, which move a mask overlay through
 * wrong-password, network-error, two-factor and OTP-failure states. In the two-factor path, a
 * first reply of "otp" reveals a get-code button. getOTP then sends a request signed with a
 * SHA-512 checksum and built from ConfigData's OTP request token. OnOTPGet shows where the code
 * went and its prefix, and login_with_opt sends the credentials, prefix and code with an
 * HMAC-SHA512 signature. onCreate binds every view field and creates mLogin, so it must run before
 * any click or callback uses them.
 */
package com.belnorix;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidquery.AQuery;
import com.belnorix.common.layout.BaseActivity;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.LoginTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for LoginTask results and for every button click routed through
 * onClick.
 */
public class LoginActivity extends BaseActivity implements LoginTask.OnTaskFinishListener, View.OnClickListener {

    private final String TAG = "LoginActivity";

    /**
     * The key is sent as a signed field in the OTP login request, and the secret is only used as
     * the HMAC key in calSHA512_otp and is never sent.
     */
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    /**
     * Used twice: as the JCA Mac algorithm name, and upper-cased to "HMACSHA512" as the
     * signature_method value inside the signed string.
     */
    public static final String SIGNATURE_METHOD = "HmacSHA512";
    private LoginTask mLogin;
    /**
     * The account starts shown and the password starts masked; each eye-button click flips its own
     * flag after swapping the transformation.
     */
    private boolean isAccountVisible = true;
    private boolean isPasswordVisible = false;

    public Button mButtonLogin , mButtonHelper, mButtonLanguage, mButtonGetOTP;
    public TextView mTextViewOPTPrefix, mTextViewOPTEmail;
    public EditText mEdittextAccount, mEdittextPassword , mEdittextOtp;
    public ImageButton  mBtnAccountVisible, mBtnPasswordVisible ;
    public ViewGroup mLayoutAutoLogin;
    public ImageView mCheckboxAutoLogin;
    public View mProgressbarLoading;
    public TextView tv_mask , tv_version;
    /**
     * Overwritten in onCreate by isTabletDevice before any layout is chosen.
     */
    public boolean isTablet = true;

    /**
     * Filled by OnOTPGet; a value of "-1" in either one marks a failed OTP request.
     */
    private String otp_email, otp_prefix;

    private String responseCode;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A notification's tap brings its own push key and ID, which a later message may have
        // replaced in ConfigData.
        if (getIntent().hasExtra("TabBaseActivity.MSG_KEY")) {
            ConfigData.setpushmsgkey(getIntent().getStringExtra("TabBaseActivity.MSG_KEY"));
            ConfigData.setpushmsgID(getIntent().getStringExtra("TabBaseActivity.MSG_ID"));
        }

        //App重開機時，是否回首頁
        int intentFlags = getIntent().getFlags();
        // When the launcher brings an existing task to the front, this new instance closes at
        // once, leaving the running screens where they were. Returning here skips layout inflation
        // and any automatic login.
        if ((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // The result is stored so other screens can read the same tablet decision without
        // recomputing it.
        isTablet = isTabletDevice(getApplicationContext());
        PerfSettingHelper.instance(this).saveTablet(isTablet);     //是否為平板

        if (isTablet) {              //是否需要切換至平板版面
            setContentView(R.layout.activity_login_panel);
        } else {
            setContentView(R.layout.activity_login);
        }

        ActionBar actionbar = getActionBar();
        actionbar.hide();

        // Must exist before the auto-login calls below and before any click, since login, getOTP
        // and login_with_opt all call into it.
        mLogin = new LoginTask(this);

        mTextViewOPTPrefix = findViewById(R.id.textview_otpprefix);
        mTextViewOPTEmail = findViewById(R.id.textview_otpemail);

        mEdittextAccount = findViewById(R.id.edittext_account);
        mBtnAccountVisible = findViewById(R.id.btn_account_visible);

        mBtnPasswordVisible = findViewById(R.id.btn_password_visible);
        mEdittextPassword = findViewById(R.id.edittext_password);
        mEdittextOtp = findViewById(R.id.edittext_otp);

        // Resets the font so the password field matches the account field rather than the
        // monospace face a password input type can apply.
        mEdittextPassword.setTypeface(Typeface.DEFAULT);

        // A visible account is masked with PasswordTransformationMethod, and a masked one is shown
        // again. The cursor is then put back at the end, because swapping the transformation
        // re-renders the text.
        mBtnAccountVisible.setOnClickListener(view -> {
            if (isAccountVisible) {
                mEdittextAccount.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mBtnAccountVisible.setImageResource(R.drawable.ic_visibility_off);
            } else {
                mEdittextAccount.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                mBtnAccountVisible.setImageResource(R.drawable.ic_visibility_on);
            }
            isAccountVisible = !isAccountVisible;

            mEdittextAccount.setSelection(mEdittextAccount.getText().length());
        });

        // Same toggle as the account field, but the password starts masked, so the first click
        // reveals it.
        mBtnPasswordVisible.setOnClickListener(view -> {
            if (isPasswordVisible) {
                mEdittextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mBtnPasswordVisible.setImageResource(R.drawable.ic_visibility_off);
            } else {
                mEdittextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                mBtnPasswordVisible.setImageResource(R.drawable.ic_visibility_on);
            }
            isPasswordVisible = !isPasswordVisible;

            mEdittextPassword.setSelection(mEdittextPassword.getText().length());
        });

        // The stored values go through URLDecoder.decode, so for example a stored "a%40b+c"
        // appears as "a@b c".
        mEdittextAccount.setText(URLDecoder.decode(PerfSettingHelper.instance(this).loadAccount()));
        mEdittextPassword.setText(URLDecoder.decode(PerfSettingHelper.instance(this).loadPd()));

        // All four clickable views share onClick, which tells them apart by view id.
        mAQuery.id(R.id.button_login_with_opt).getButton().setOnClickListener(this);
        mAQuery.id(R.id.button_getOTP).getButton().setOnClickListener(this);
        mAQuery.id(R.id.button_login).getButton().setOnClickListener(this);
        mAQuery.id(R.id.button_closemask).getView().setOnClickListener(this);
        // The spinner stays hidden until login() shows it, and it is hidden again in the task
        // callbacks.
        mAQuery.id(R.id.progressbar_loading).getView().setVisibility(View.GONE);
        mAQuery.id(R.id.layout_autoconnect).getView().setOnClickListener(this);

        mCheckboxAutoLogin = findViewById(R.id.imageview_autologin);
        hideMask();

        // Shows the stored auto-login flag; setAutoLogin flips the stored value and this checkbox
        // together.
        mCheckboxAutoLogin.setSelected(PerfSettingHelper.instance(this).loadAutoLogin());

        tv_mask = findViewById(R.id.textView2);
        tv_version = findViewById(R.id.textview_version);

        // The version name is displayed and also saved for other screens. A missing package only
        // logs the error.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            int versionCode = info.versionCode;
            tv_version.setText(info.versionName);
            PerfSettingHelper.instance(this).saveVersion(info.versionName);
        } catch (PackageManager.NameNotFoundException e)  {
            Log.e(TAG,e.getMessage());
        }

        // Requested on every create; any denial handled in onRequestPermissionsResult closes this
        // screen.
        initPermission();

        //自動登入
        if (PerfSettingHelper.instance(this).loadAutoLogin())
            login();

        // A ConfigData no-login state also starts a login with whatever the fields were prefilled
        // with.
        if (ConfigData.isNoLogin())
            login();
    }

    @Override
    public void onBackPressed() {
        // Records that the user left with Back, so code that reads this flag can tell that exit
        // apart from others.
        PerfSettingHelper.instance(this).saveCloseFromBack(true);
        finish();
    }

    /**
     * Holds only the permissions found ungranted by the latest initPermission call.
     */
    List<String> mPermissionList = new ArrayList<>();

    /**
     * Below API 33 the list asks for external-storage write; from API 33 on it asks for media
     * images instead. The request code 1 is the one onRequestPermissionsResult switches on.
     */
    private void initPermission() {
        mPermissionList.clear();

        String[] permissions;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[] {
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        else{
            permissions = new String[] {
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_MEDIA_IMAGES
            };
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }

        // When everything is already granted, no request is made and no result callback follows.
        if (!mPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]  permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                // A single denied entry shows a toast, opens this package's app-details settings
                // page and closes the activity. An empty result array, as from an interrupted
                // request, changes nothing.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            Toast.makeText(getApplication(), "拒絕權限將無法登入，請前往應用程式介面設定權限", Toast.LENGTH_LONG).show();

                            Uri uri = Uri.parse("package:com.belnorix");
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            startActivity(intent);

                            finish();
                            return;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void OnTaskFinish(boolean result, String output) {
        mAQuery.id(R.id.progressbar_loading).getView().setVisibility(View.GONE);//關閉讀取中圖示

        if (result) {
            if (output.equals("otp")) {
                Log.d(TAG, "OnTaskFinish OTP流程");
                showMask(3);//更新OTP三階段畫面
            } else{
                // After ConfigData.init, the account and password are saved from ConfigData rather
                // than read from the edit texts.
                finish();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);

                ConfigData.init(getApplicationContext());

                PerfSettingHelper.instance(this).saveAccount(ConfigData.getAccount());
                PerfSettingHelper.instance(this).savePd(ConfigData.getPassword());
            }
        }
        else {
            if (checkInternet())
                showMask(1);
            else
                showMask(2);
        }
    }

    @Override
    public void OnNeedUserTwoFactor(boolean result)
    {
        //重新嘗試取得UUID
        if(result)
        {
            Log.d(TAG, "OnNeedUserTwoFactor");
            mLogin.RePostUUID();
        }
        else
        {
            mAQuery.id(R.id.progressbar_loading).getView().setVisibility(View.GONE);
            showMask(1);
        }
    }

    @Override
    public void OnOTPGet(String otp_email, String otp_prefix)
    {
        this.otp_email = otp_email;
        this.otp_prefix = otp_prefix;

        Log.d("OnOTPGet", "otp_email=" + this.otp_email);
        Log.d("OnOTPGet", "otp_prefix=" + this.otp_prefix);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(LoginActivity.this.otp_email.equals("-1") || LoginActivity.this.otp_prefix.equals("-1"))
                    showMask(4);//顯示OTP失敗訊息
                else
                {
                    String Last_Email = "已發送至 ";
                    Last_Email += LoginActivity.this.otp_email;
                    mTextViewOPTEmail.setText(Last_Email);
                    mTextViewOPTPrefix.setText(LoginActivity.this.otp_prefix);

                    ((AQuery)mAQuery.id(R.id.textview_otpemail)).getView().setVisibility(View.VISIBLE);
                    ((AQuery)mAQuery.id(R.id.layout_PrefixConfirm)).getView().setVisibility(View.VISIBLE);
                    ((AQuery)mAQuery.id(R.id.button_login_with_opt)).getView().setVisibility(View.VISIBLE);
                }
            }
        });
    }


    @Override
    public void OnOTPGetToken(String access_tk, String access_tk_secret)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(access_tk.equals("-1") || access_tk_secret.equals("-1"))
                    showMask(4);//顯示OTP失敗訊息
                else
                {
                    Log.d(TAG, "拿Token&TokenSecret登入");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_login) {
            login();
        } else if (id == R.id.button_closemask) {
            hideMask();
        } else if (id == R.id.layout_autoconnect) {
            setAutoLogin();
        } else if (id == R.id.button_getOTP) {
            getOTP();
        } else if (id == R.id.button_login_with_opt) {
            login_with_opt();
        }
    }

    /* showMask()
     * 1. 密碼錯誤
     * 2. 網路錯誤
     * 3. 兩階段身份驗證
     * 4. OTP失敗
     * */
    private void showMask(int mode) {
        mAQuery.id(R.id.layout_mask).getView().setVisibility(View.VISIBLE);
        if (mode == 1) {
            tv_mask.setText("密碼錯誤，請重新輸入。");
        }
        else if (mode == 2) {
            tv_mask.setText("網路連線異常，請確認網路連線。");
        }
        else if(mode == 3)
        {
            tv_mask.setText("兩階段身份驗證,請按下取得驗證碼。");
            mAQuery.id(R.id.button_getOTP).getView().setVisibility(View.VISIBLE);
            mAQuery.id(R.id.button_login).getView().setVisibility(View.INVISIBLE);
        }
        else if( mode == 4)
        {
            tv_mask.setText("驗證碼失敗,請重新登入帳密。");
            mAQuery.id(R.id.button_getOTP).getView().setVisibility(View.INVISIBLE);
            mAQuery.id(R.id.textview_otpemail).getView().setVisibility(View.INVISIBLE);
            mAQuery.id(R.id.layout_PrefixConfirm).getView().setVisibility(View.INVISIBLE);
            mAQuery.id(R.id.button_login_with_opt).getView().setVisibility(View.INVISIBLE);
            mEdittextOtp.setText(null);
            mAQuery.id(R.id.button_login).getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the mask stops taking layout space.
     */
    private void hideMask() {
        mAQuery.id(R.id.layout_mask).getView().setVisibility(View.GONE);
    }

    /**
     * Reads the fields at call time, so auto-login uses the values restored in onCreate. The
     * spinner is shown before the task starts.
     */
    public void login() {
        mAQuery.id(R.id.progressbar_loading).getView().setVisibility(View.VISIBLE);
        String user = mAQuery.id(R.id.edittext_account).getText().toString();
        String pd = mAQuery.id(R.id.edittext_password).getText().toString();
        mLogin.start(user, pd, this);
    }

    public void login_with_opt()
    {
        Log.d(TAG, "login_with_opt()");

        String jsonStr_login_with_opt = null;
        try {
            jsonStr_login_with_opt = createJsonParameters_LoginWithOPT();
        } catch (JSONException | NoSuchAlgorithmException e) {
            Log.e(TAG, "login_with_opt" + e.getMessage());
        }

        mLogin.otpstart_ClientAuthenticateWithOtp(jsonStr_login_with_opt,this);
    }

    public void getOTP()
    {
        Log.d(TAG, "getOTP");

        String jsonStr_get_otp = null;
        try {
            jsonStr_get_otp = createJsonParameters();
        } catch (JSONException | NoSuchAlgorithmException e) {
            Log.e(TAG, "getOTP :" + e.getMessage());
        }

        mLogin.otpstart(jsonStr_get_otp, this);
    }

    /**
     * The stored flag is the source of truth: it is read, inverted, and then written back to both
     * the checkbox and storage.
     */
    public void setAutoLogin() {
        boolean isAutoLogin = !PerfSettingHelper.instance(this).loadAutoLogin();
        mCheckboxAutoLogin.setSelected(isAutoLogin);
        PerfSettingHelper.instance(this).saveAutoLogin(isAutoLogin);
    }

    /**
     * The mask isolates the size bits: SMALL=1, NORMAL=2, LARGE=3, XLARGE=4. A typical phone
     * reports NORMAL (2 < 3), giving false; large and xlarge screens give true.
     */
    private boolean isTabletDevice(Context activityContext) {
        return (activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private boolean checkInternet() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected() && activeNetwork.isAvailable();
        if (isConnected) {
            Log.i(TAG, "ping test for checking Internet");
            Runtime runtime = Runtime.getRuntime();
            try {
                Process mIpAddrProcess = runtime.exec("ping -c 1 -w 1 " + System.getProperty("belnorix.host", "www.google.com"));
                int mExitValue = mIpAddrProcess.waitFor();
                boolean reachable = (mExitValue == 0);
                Log.i("reachable", String.valueOf(reachable));
                return reachable;
            } catch (Exception e) {
                Log.e(TAG, "checkInternet :" + e.getMessage());
            }
        }
        return false;
    }

    //取得OTP Email驗證碼 & prefix
    private String createJsonParameters() throws JSONException, NoSuchAlgorithmException {
        JSONObject jsonParams = new JSONObject();

        String nonce = getRandomString(6);
        String timestamp = getTimeStamp();
        String otp_request_token = ConfigData.getotpRequestToken();

        jsonParams.put("otp_request_token", otp_request_token);
        jsonParams.put("nonce", nonce);
        jsonParams.put("timestamp", timestamp);

        // The three parts are joined without separators. For example, token "abc", nonce "1234567"
        // and timestamp "1600" are hashed as "abc12345671600".
        String compare = otp_request_token + nonce + timestamp;

        String checksum = calSHA512(compare);
        jsonParams.put("checksum", checksum);
        String jsonStr = jsonParams.toString();

        return jsonStr;
    }

    //送登入訊息(拿Token&TokenSecret)
    private String createJsonParameters_LoginWithOPT() throws JSONException, NoSuchAlgorithmException {
        JSONObject jsonParams = new JSONObject();
        String user = mAQuery.id(R.id.edittext_account).getText().toString();
        String pd = mAQuery.id(R.id.edittext_password).getText().toString();
        String prefix = mAQuery.id(R.id.textview_otpprefix).getText().toString();
        String auth_request_token = ConfigData.getAuthRequestToken();
        String otp = mAQuery.id(R.id.edittext_otp).getText().toString();

        SortedMap<String, String> param = new TreeMap<String, String>();
        String SING;

        param.put("version", "1.0");
        param.put("consumer_key", CONSUMER_KEY);
        param.put("nonce", getRandomString(6));
        param.put("signature_method", SIGNATURE_METHOD.toUpperCase());//轉大寫
        param.put("timestamp", getTimeStamp());
        param.put("password", pd);
        param.put("username", user);
        param.put("mode","client_auth");
        // For example, username "a b" enters this string as "username=a+b", but it is sent in the
        // JSON as "a b".
        SING = "version=" + param.get("version") + "&" +
                "consumer_key=" + param.get("consumer_key") + "&" +
                "nonce=" + param.get("nonce") + "&" +
                "signature_method=" + param.get("signature_method") + "&" +
                "timestamp=" + param.get("timestamp") + "&" +
                "password=" + encodeURL(param.get("password").toString()) + "&" +
                "username=" + encodeURL(param.get("username").toString())+ "&" +
                "mode=" + param.get("mode");

        String signature = calSHA512_otp(SING);
        param.put("signature", signature);

        jsonParams.put("version", param.get("version"));
        jsonParams.put("consumer_key", param.get("consumer_key"));
        jsonParams.put("nonce", param.get("nonce"));
        jsonParams.put("signature_method", param.get("signature_method"));
        jsonParams.put("timestamp", param.get("timestamp"));
        jsonParams.put("password", param.get("password"));
        jsonParams.put("username", param.get("username"));
        jsonParams.put("mode",param.get("mode"));
        jsonParams.put("signature", param.get("signature"));

        jsonParams.put("auth_request_token", auth_request_token);
        jsonParams.put("prefix", prefix);
        jsonParams.put("otp", otp);

        String jsonStr = jsonParams.toString();
        Log.d(TAG, "createJsonParameters_LoginWithOPT");
        return jsonStr;
    }

    /**
     * getBytes() uses the platform default charset. The 64-byte digest becomes an 88-character
     * Base64 string with no line breaks.
     */
    private String calSHA512(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        byte[] digestByte = digest.digest(input.getBytes());
        String base64 = Base64.encodeToString(digestByte, Base64.NO_WRAP);
        System.out.println(base64);
        return base64.toString();
    }

    /**
     * HMAC-SHA512 keyed with the UTF-8 bytes of CONSUMER_SECRET, returned as 88 Base64 characters.
     * If the Mac cannot be created or initialised, the initial empty signature is returned.
     */
    private String calSHA512_otp(String input) {
        byte[] secret = CONSUMER_SECRET.getBytes(StandardCharsets.UTF_8);
        String signature = "";
        Mac sha512_HMAC = null;
        try {
            sha512_HMAC = Mac.getInstance(SIGNATURE_METHOD);
            SecretKeySpec secret_key = new SecretKeySpec(secret, SIGNATURE_METHOD);
            sha512_HMAC.init(secret_key);
            byte[] bytes = sha512_HMAC.doFinal(input.getBytes(StandardCharsets.UTF_8));
            String base64 = Base64.encodeToString(bytes,Base64.NO_WRAP);
            signature = base64.toString();
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            Log.e(TAG, "calSHA512_otp :" + e.getMessage());
        } finally {
            System.out.println("Done");
        }
        return signature;
    }

    /**
     * Whole seconds since the epoch as a decimal string, matching the timestamp field in both
     * request builders.
     */
    private String getTimeStamp() {
        return Long.toString(System.currentTimeMillis()/1000);
    }

    /**
     * nextInt(9000000) gives 0..8999999, and adding 1000000 gives 1000000..9999999, so the result
     * always has seven digits.
     */
    private static String getRandomString(int length){
        SecureRandom random = new SecureRandom();
        random.setSeed(System.currentTimeMillis());
        int nextInt = random.nextInt(9000000)+1000000;
        return String.valueOf(nextInt);
    }

    /**
     * Form encoding: a space becomes "+" and "@" becomes "%40". The null branch is not reached,
     * because UTF-8 support is required on every Java platform.
     */
    private String encodeURL(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Joins every line with a trailing "\n" and closes the reader once the stream ends.
     */
    private String readResponse(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            line = sb.append(line).append("\n").toString();
        }
        String response = sb.toString();
        reader.close();
        return response;
    }

    /**
     * The parsed object is not kept, so the only effect is a JSONException when str is not a valid
     * JSON object.
     */
    private void readResponse(String str) throws JSONException {
        new JSONObject(str);
    }

    /**
     * Reads only the first line and splits it on "&" and then on "=". A pair with no value is
     * skipped, and because only s[1] is kept, "k=ab==" yields the value "ab". The keys oauth_token
     * and oauth_token_secret are the only ones matched.
     */
    private void readResponse(HttpsURLConnection connection) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        try {

            String [] split = reader.readLine().split("&");
            for(final String tmp : split){
                String[] s  = tmp.split("=");
                if(s.length < 2)
                    continue;
                String key = s[0];
                String value = s[1];

                if ("oauth_token".equals(key)){
                }
                else if ("oauth_token_secret".equals(key)){
                }

            }
        } catch (IOException e) {
            Log.e(TAG, "readResponse :" + e.getMessage());
        }
        reader.close();
    }

}
