/*
 * Decides at startup whether the app talks to an indoor gateway or an outdoor server, then sets
 * the shared ConfigData, the MQTT connection and the screens to match. start asks ApiCenter for
 * the indoor config. If that succeeds and there is no login, or the login matches, the indoor path
 * sets up MQTT and SIP. Otherwise, and also when the request fails, getOutdoorConfig fetches a
 * signed outdoor config over direct or relay HTTP, and ConfigOutdoor passes the reply to
 * changeToOutdoor, whose OutdoorTask parses it and reconnects MQTT in the background. The
 * getConfig flag, set by whichever config parsed, finally chooses between refreshing the UI
 * through in-app broadcasts and returning to LoginActivity with stored credentials cleared.
 */
package com.belnorix.common.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.LoginActivity;
import com.belnorix.MainActivity;
import com.belnorix.database.DataBaseOpebHelper;
import com.belnorix.mqtt.MQTTDeviceWrite;
import com.belnorix.mqtt.MQTTHelper;
import com.belnorix.temp.ApiCenter;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.PeldaRoTask;
import com.belnorix.webservice.Gateway;
import com.belnorix.webservice.GateWayGetHelper;
import com.belnorix.webservice.GatewayPostHelper;
import com.belnorix.webservice.GatewayRelay;
import com.belnorix.webservice.InfomationTask;
import com.belnorix.webservice.RelayGetHelper;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InOutDoorHelper {
    private static final String TAG = "InOutDoorHelper";
    private final String appId = "00000000-0000-0000-0000-000000000000";
    protected GatewayPostHelper mHelper;
    protected PeldaRoTask mPeldaRoTask;
    private OutdoorTask mOutdoorTask;
    private InfomationTask mInfomationTask;
    private Context mContext;
    /**
     * Becomes true once any config, indoor or outdoor, has parsed. Nothing here resets it, so a
     * later failed attempt still sees true from an earlier success.
     */
    private boolean getConfig = false;

    public InOutDoorHelper(Context context) {
        mContext = context;
        mHelper = new GatewayPostHelper(context);
    }

    /**
     * True only when the name from Utils.getCurActivity equals the fixed indoor activity name.
     */
    public boolean isCurActivityIndoor()
    {
        String act = Utils.getCurActivity(mContext);
        if(act.equals("com.ehome.MainActivityInside"))
            return true;
        else
            return false;
    }
    public boolean isCurActivityOutdoor()
    {
        String act = Utils.getCurActivity(mContext);
        if(act.equals("com.ehome.MainActivityOutside"))
            return true;
        else
            return false;
    }
    public void start() {
        getIndoorConfig();
    }

    /**
     * Marks the community as disconnected before the request. The callback below sets everything
     * after that.
     */
    public void getIndoorConfig() {
        Log.d(TAG, "getIndoorConfig begin");
        ConfigData.instance().setIsCommunityConnected(false);
        new ApiCenter(new ApiCenter.OnResultCallBack() {

            @Override
            public void onSuccess(Object... params) {
                // Reaching the indoor server records an indoor login and sets the in/out flag,
                // which makes next() skip the outdoor fallback.
                ConfigData.setLogin("in");
                ConfigData.instance().setInOut(true);
                // When no UID is in memory, the saved UID and token are restored and the database
                // is opened before the config is applied.
                if (ConfigData.getUID() != null) {
                    ConfigData.getUID();
                } else {
                    ConfigData.setUid(PerfSettingHelper.instance(mContext).loadUid());
                    ConfigData.setAccessToken(PerfSettingHelper.instance(mContext).loadTn());
                    try {
                        DataBaseOpebHelper.init(mContext);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                try {
                    // params[0] must be the config JSON as a String. A parse failure is only
                    // logged: getConfig and the connected flag stay unchanged, and next() still
                    // runs.
                    JSONObject json = new JSONObject((String) params[0]);
                    ConfigData.instance().initConfig(json,false);

                    getConfig = true;
                    // Without a login the indoor config is used as is. With a login it is used
                    // only when its uid field equals the logged-in UID; otherwise the outdoor
                    // config is fetched. InOut stays true here, so next() does not fetch it a
                    // second time.
                    if (ConfigData.isNoLogin()) {
                        Log.d(TAG, "indoor noLogin");
                        indoor();
                    } else {
                        if (isSameUID(json.toString())) {
                            Log.d(TAG, "indoor Login");
                            indoor();
                        } else {
                            getOutdoorConfig();
                            Log.d(TAG, "outdoor");
                        }
                    }
                    ConfigData.instance().setIsCommunityConnected(true);
                }catch(Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
                next();
            }

            @Override
            public void onFailed(Object... params) {
                // Clearing the flag makes next() fall back to the outdoor config.
                ConfigData.instance().setInOut(false);
                next();
            }

            // Common end of both outcomes. It republishes the last alert if one is flagged. When
            // the indoor side was not reached, it waits one second on the callback's thread and
            // then fetches the outdoor config.
            private void next() {
                Log.d(TAG, "Config Login: " + ConfigData.getLogin());
                Log.d(TAG, "url: " + ConfigData.instance().getMQTTServiceUrl());

                if(ConfigData.instance().getLastAlertMsg()){
                    MQTTDeviceWrite.publish_alert();
                }

                if (!ConfigData.instance().getInOut()) {
                    try {
                        Thread.sleep(1000);
                        getOutdoorConfig();
                        Log.d(TAG, "outdoor 456");
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }).GetIndoorConfig();
    }

    /**
     * Switches to the indoor side. MQTT is set up only when the side actually changes, so repeated
     * calls do not reconnect.
     */
    private void indoor() {
        if (ConfigData.instance().getCurSide() != ConfigData.SideType.inSide) {
            Log.d(TAG, "Indoor MQHelper init");
            ConfigData.instance().setCurSide(ConfigData.SideType.inSide);
            try {
                MQTTHelper.init(mContext, MQTTHelper.INDOOR_URL, false, false);
            }
            catch(Exception e){
                Log.e(TAG, e.getMessage());
            }
        }

        Log.d(TAG, "iscur: " + String.valueOf(isCurActivityIndoor()));
        // Runs only when the indoor screen is not already showing. It fetches SIP data, and the
        // callback then stores it, starts the main activity's service unless useIxdavoTalk() is
        // true, saves the account, registers, waits one second and switches to indoor mode.
        if (!isCurActivityIndoor()) {
            mPeldaRoTask = new PeldaRoTask(mContext);
            mPeldaRoTask.getSip(new PeldaRoTask.OnSipCatchListener() {
                @Override
                public void onSipCatch(boolean sucess, String ip, String acc, String pwd) {
                    String Oip = ip;
                    String Oacc = acc;
                    String Opwd = pwd;
                    Log.d(TAG, "Oip: " + Oip);
                    Log.d(TAG, "Oacc: " + Oacc);
                    Log.d(TAG, "Opwd: ***");
                    if (sucess) {// 成功
                        ConfigData.instance().setSipData(Oip, Oacc, Opwd);
                        if (ConfigData.instance().useIxdavoTalk()) {
                        } else {
                            MainActivity.instance().startService();
                        }

                        PerfSettingHelper.instance(mContext).saveFacetoneAcc(Oacc);
                        PerfSettingHelper.instance(mContext).saveFacetonePBXIP(Oip);
                        PerfSettingHelper.instance(mContext).saveFacetonePSWD(Opwd);
                    }

                    // doRegister runs on a new thread with a prepared Looper. Looper.loop() then
                    // keeps that thread alive after registering.
                    try {
                        new Thread(new Runnable() {
                            public void run() {
                                Looper.prepare();
                                MainActivity.instance().doRegister();
                                Looper.loop();
                            }
                        }).start();
                    }
                    catch(RuntimeException e){
                        Log.e(TAG, e.getMessage());
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    Utils.changeIndoorMode(mContext);
                }
            });
        }
        Log.d(TAG, "getConfig?" + getConfig);
        // The result is handled on the UI thread. If getConfig is true the screen is refreshed;
        // otherwise the user is sent to login and the mask is lifted.
        MainActivity.instance().runOnUiThread(() -> {
            if (getConfig) {
                refreshUI();
            } else {
                leaveApp();
                relieveMask();
            }
        });
    }

    /**
     * Reads the uid field from the given JSON and compares it with the in-memory UID. Null input,
     * invalid JSON, a missing uid or an empty uid all give false. For example, {"uid":"a1"} with
     * logged-in UID a1 gives true.
     */
    private boolean isSameUID(String outdoorconfig) {
        String outdoorUID = "";
        if(outdoorconfig == null)
            return false;

        try {
            JSONObject json = new JSONObject(outdoorconfig);
            outdoorUID = json.getString("uid");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        String indoorUID = ConfigData.getUID();
        if (!outdoorUID.isEmpty()) {
            return indoorUID.equals(outdoorUID);
        } else {
            return false;
        }
    }

    /**
     * Builds the outdoor config URL, signs it with a fresh nonce and auth code, and sends it
     * through either the relay helper or the direct helper. Both helpers hand the reply to
     * ConfigOutdoor.
     */
    public void getOutdoorConfig() {
        //Outdoor URL

        String outdoor_url = Gateway.OUTDOOR_CONFIG;
        String uid;

        // Restores the saved UID and token when none is in memory, so the request is signed for
        // that user.
        if (ConfigData.getUID() != null) {
            uid = ConfigData.getUID();
        } else {
            uid = PerfSettingHelper.instance(mContext).loadUid();
            ConfigData.setUid(uid);
            ConfigData.setAccessToken(PerfSettingHelper.instance(mContext).loadTn());
            DataBaseOpebHelper.init(mContext);
        }

        ConfigData.instance().setIsCommunityConnected(false);
        try {
            // With a known outdoor IP, the URL points either at the relay host on port 8443, whose
            // form ends in uid= ready for the UID, or at the gateway URL with the outdoor IP put
            // in. Without a known IP, the saved outside IP is substituted and also stored in
            // ConfigData.
            if (!ConfigData.getOutdoorip().trim().equals("")) {
                boolean useRelayServer = GatewayRelay.getUseRelay();
                if(useRelayServer)
                {
                    String relayUrl = "https://%s:8443/file/scapp.conf?uid=";
                    String relayHost = GatewayRelay.getTargetRelayHost();
                    outdoor_url = String.format(relayUrl, relayHost);
                }
                else
                {
                    outdoor_url = outdoor_url.replace("10.1.1.1", ConfigData.getOutdoorip().trim());
                }
            } else {
                String outdoor_ip = PerfSettingHelper.instance(mContext).loadOutsideIP();
                outdoor_url = outdoor_url.replace("10.1.1.1", outdoor_ip);
                ConfigData.setOutdoorip(PerfSettingHelper.instance(mContext).loadOutsideIP());
            }
        } catch (Exception e) {
            // Any failure here, such as a null outdoor IP, is only logged, and the request goes to
            // the unmodified gateway URL.
            Log.e(TAG, e.getMessage());
        }

        Log.d(TAG, "outurl: " + outdoor_url + ", uid: " + uid);
        try {
            // The nonce and the auth code built from it and the UID are URL-encoded because they
            // go into the query string after the UID.
            String nonce = AuthUtility.generateNonce();
            String dc = AuthUtility.generateAuthCode("YOUR_AUTH_SECRET", "AcProxy", uid, nonce);
            String enonce = URLEncoder.encode(nonce, "utf-8");
            String edc = URLEncoder.encode(dc, "utf-8");
            if (GatewayRelay.getUseRelay()) {
                RelayGetHelper agent = new RelayGetHelper();
                agent.execute(outdoor_url + uid + String.format("&nonce=%s&dc=%s", enonce, edc), null, new ConfigOutdoor(mContext));
            } else {
                new GateWayGetHelper().execute(outdoor_url + uid + String.format("&nonce=%s&dc=%s", enonce, edc), null, new ConfigOutdoor(mContext));
            }

        } catch (Exception e)
        {
            // If the request cannot be built or sent, the user is returned to login.
            Log.e(TAG, e.getMessage());
            leaveApp();
        }
    }

    /**
     * Cancels any running OutdoorTask, then marks the outdoor side and switches to outdoor mode
     * before the reply is checked. A null reply therefore still leaves outdoor mode set while the
     * app returns to login.
     */
    public void changeToOutdoor(String outdoorconfig,Context c) {
        if (mOutdoorTask != null) {
            mOutdoorTask.cancel(true);
            mOutdoorTask = null;
        }
        ConfigData.instance().setCurSide(ConfigData.SideType.outSide);

        Utils.changeOutdoorMode(c);

        if (outdoorconfig == null) {
            leaveApp();
            relieveMask();
            return;
        }

        mOutdoorTask = new OutdoorTask(outdoorconfig, c);
        // Uses the thread pool executor so the parse and the MQTT setup do not queue behind other
        // AsyncTasks.
        mOutdoorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shared callback for both HTTP helpers. A null body counts as no config and also clears the
     * connected flag.
     */
    private class ConfigOutdoor extends AjaxCallback<String> {

        private Context ctxt;

        public ConfigOutdoor(Context ctxt) {
            super();
            this.ctxt = ctxt;
        }

        @Override
        public void callback(String url, String object, AjaxStatus status) {
            Log.d(TAG, "resp get config");
            changeToOutdoor(object, ctxt);
            ConfigData.instance().setIsCommunityConnected(object != null);
        }
    }

    /**
     * Broadcasts the mask-release action under the in-app permission, so only receivers holding it
     * get the intent. It also saves the show-dialog flag.
     */
    private void relieveMask() {
        Intent intent = new Intent();
        intent.setAction("LoginMaskActivity.KEY_RELEIVE_MASK");
        mContext.sendBroadcast(intent, "com.belnorix.IN_APP_BROADCAST");
        PerfSettingHelper.instance(mContext).saveShowDialog(true);
    }

    /**
     * The saved tablet setting chooses which refresh action is broadcast. Both branches then lift
     * the mask.
     */
    private void refreshUI() {
        if(PerfSettingHelper.instance(mContext).loadTablet()){
            Intent it1 = new Intent();
            it1.setAction("MainActivity.RECEIVE_UIREFRESH");
            mContext.sendBroadcast(it1,"com.belnorix.IN_APP_BROADCAST");
        }
        else{
            Intent it1 = new Intent();
            it1.setAction("MainPage1Fragment.RECEIVE_UIREFRESH");
            mContext.sendBroadcast(it1,"com.belnorix.IN_APP_BROADCAST");
        }
        relieveMask();
    }

    public void leaveApp() {
        Intent intent = new Intent(mContext, LoginActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK. The pair starts login in a fresh
        // task and drops the current one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
        Toast.makeText(mContext, "讀取config失敗", Toast.LENGTH_SHORT).show();
        clearAllTemp();
        ConfigData.setLogin("out");
    }

    /**
     * Blanks the saved URL, UID, token and pd, and turns off the show-dialog and auto-login flags.
     */
    public void clearAllTemp() {
        PerfSettingHelper.instance(mContext).saveOutdoorURL("");
        PerfSettingHelper.instance(mContext).saveUid("");
        PerfSettingHelper.instance(mContext).saveTn("");
        PerfSettingHelper.instance(mContext).savePd("");
        PerfSettingHelper.instance(mContext).saveShowDialog(false);
        PerfSettingHelper.instance(mContext).saveAutoLogin(false);
    }

    /**
     * Parses the outdoor config and rebuilds MQTT in the background. onPostExecute then chooses on
     * the UI thread between refreshing and returning to login.
     */
    private class OutdoorTask extends AsyncTask<Void, Integer, String> {
        private String obj;
        private String outdoor_url;
        private Context ctxt;

        public OutdoorTask(String obj, Context c) {
            this.obj = obj;
            this.ctxt = c;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // Cancellation is checked before and after the parse, so a task replaced by
            // changeToOutdoor stops before touching MQTT.
            if (isCancelled()) return null;

            try {
                Log.d(TAG, "outdoorconfig complete");
                JSONObject json = new JSONObject(obj);
                ConfigData.instance().initConfig(json,true);
                getConfig = true;
            } catch (JSONException | NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }

            if (isCancelled()) return null;

            Log.d("xyz","outdoor MQHelper");
            outdoor_url = "tcp://" + PerfSettingHelper.instance(mContext).loadOutsideIP() + ":1883";
            Log.d(TAG, "outdoor MQTT Uri: " + outdoor_url);
            Log.d(TAG, "Now we use secure MQTT Uri: ssl://mqtt.service.example:8883");
            try {
              // MQTT is started with an SSL URI on port 8883. The host comes from the
              // belnorix.host system property, or the default when the property is unset.
              MQTTHelper.init(ctxt, "ssl://" + System.getProperty("belnorix.host", "mqtt.service.example") + ":8883", true, true);
            }
            catch(Exception e){
                Log.e(TAG, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String result)

        {
            if (!ConfigData.getLogin().equals("out")) {
                Log.d(TAG, "outside");
            }
            Log.d(TAG, "url: " + ConfigData.instance().getMQTTServiceUrl());

            if(ConfigData.instance().getLastAlertMsg()){
                MQTTDeviceWrite.publish_alert();
            }

            Log.d(TAG, "getConfig?" + getConfig);
            // Applies the same rule as the indoor path: a parsed config refreshes the UI, and
            // otherwise the user is sent to login.
            if (getConfig) {
                refreshUI();
                Log.d("menu",ConfigData.instance().getOutsideMenuArray().toString());
            } else {
                leaveApp();
                relieveMask();
            }
        }

    }
}
