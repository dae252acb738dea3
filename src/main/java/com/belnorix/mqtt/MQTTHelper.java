/*
 * Keeps one shared set of MQTT connections, separately for the indoor and the outdoor side. Each
 * side has one publishing client plus one subscribing client per topic slot. init stores the
 * context, URL and TLS/auth flags, registers the message handlers, stops the helper threads and
 * drops the current side's clients. It then reconnects and starts a watchdog thread. Incoming
 * messages reach messageArrived, which updates ConfigData for a few topics itself, then passes the
 * message to every registered handler and broadcasts any Intent they return. publish, subsribe and
 * disconnect all work on the ClientData chosen by ConfigData's current side, so a side change
 * between calls switches which clients they touch.
 */
package com.belnorix.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.belnorix.common.layout.DoorAlertMaskActivity;
import com.belnorix.common.layout.WarningMaskActivity;
import com.belnorix.common.util.AuthUtility;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class MQTTHelper implements MqttCallback {
    /**
     * Bounds how many one-second waits publish makes for a delivery token; it is not used to retry
     * connections anywhere in this class.
     */
    private static final int RECONNECT_TIMES = 5;
    private static final String TAG = "MQTTHelper";
    /**
     * Indexes into mClients; only these two sides exist, so CLIENT_TYPE_SIZE is 2.
     */
    private static final int CLIENT_INDOOR = 0;
    private static final int CLIENT_OUTDOOR = 1;
    /**
     * Used by reconnect as the subscription slot for the mailbox topic, filling index 4 between
     * ALIVE (3) and DOORALERT (5).
     */
    private static final int CLIENT_MAILBOX = 4;
    /**
     * Subscription slot indexes into ClientData.subsribe. Each topic gets its own MqttClient at
     * its index, so the slot also decides which client a later subsribe call reuses.
     */
    private static final int CLIENT_SUBSRIBE_REPLYTO = 0;
    private static final int CLIENT_SUBSRIBE_STATUS = 1;
    private static final int CLIENT_SUBSRIBE_ALERT = 2;
    private static final int CLIENT_SUBSRIBE_ALIVE = 3;
    private static final int CLIENT_SUBSRIBE_DOORALERT = 5;
    private static final int CLIENT_SUBSRIBE_GATEWAY = 6;
    private static final int CLIENT_SUBSRIBE_GATEWAYALERT = 7;
    private static final int CLIENT_SUBSRIBE_EMERGENCYALERT = 8;
    private static final int CLIENT_SUBSRIBE_REPLYTOVOICE = 9;
    /**
     * Regenerated on every reconnect as "android_" plus the current millis. It is used both in the
     * reply topic and as the prefix of the publish client id, so it must be set before either is
     * built.
     */
    public static String REPLY_ID;
    /**
     * Reads the belnorix.host system property at class load and falls back to the fixed address
     * when the property is absent.
     */
    public static String INDOOR_IP =   System.getProperty("belnorix.host", "192.168.100.201");
    /**
     * Read once from ConfigData when the class is initialised; later changes to the community IP
     * do not reach this field or OUTDOOR_URL.
     */
    public static String OUTDOOR_IP =  ConfigData.instance().getCommunityIP();
    /**
     * Built from the IP fields at class initialisation, so each URL keeps the value the IP had at
     * that moment: plain TCP on port 1883.
     */
    public static final String INDOOR_URL  = "tcp://" + MQTTHelper.INDOOR_IP + ":1883";
    public static final String OUTDOOR_URL = "tcp://" + MQTTHelper.OUTDOOR_IP + ":1883";

    /**
     * Cloud endpoints: plain TCP on 1883 and SSL on 8883; the SSL scheme matches the TLS options
     * that subsribe and connectPublish build when mUseTls is set.
     */
    public static final String CLOUD_INSECURE_URL = "tcp://broker.example:1883";
    public static final String CLOUD_SECURE_URL = "ssl://broker.example:8883";
    /**
     * Ten slots, indexes 0 to 9, because the highest slot index is REPLYTOVOICE = 9.
     */
    private static final int CLIENT_SUBSRIBE_SIZE = CLIENT_SUBSRIBE_REPLYTOVOICE+1;
    private static final int CLIENT_TYPE_SIZE = CLIENT_OUTDOOR + 1;
    /**
     * Created eagerly when the class loads; it has no context or URL until init runs, and
     * messageArrived returns early while mContext is still null.
     */
    private static MQTTHelper sInstance = new MQTTHelper();
    /**
     * Holds one side's clients. The slot array is allocated up front, so code indexes it directly
     * and only has to null-check the individual clients.
     */
    private class ClientData {//避免特判初始化
        public MqttClient publish;
        public MqttClient[] subsribe = new MqttClient[CLIENT_SUBSRIBE_SIZE];

        /**
         * Reports true only when the publish client and all ten slot clients exist and are
         * connected. A slot that was never created, for example because its subsribe call threw
         * before construction, makes the whole side count as disconnected.
         */
        boolean isConnected() {
            if (publish==null)
                return false;
            boolean ret = publish.isConnected();
            for (int i = 0; i < CLIENT_SUBSRIBE_SIZE; i++) {
                if (subsribe[i]==null)
                    return false;
                ret&= subsribe[i].isConnected();
            }
            return ret;
        }
    }
    /**
     * Filled lazily by getMqttClient(SideType); entries stay null until a side is first asked for.
     */
    private ClientData[] mClients = new ClientData[CLIENT_TYPE_SIZE];




    /**
     * Countdown thread started by startCountDownReconnect when reconnect fails; stopReconnect
     * interrupts it and clears the field.
     */
    private Thread mReconnectThread;
    /**
     * Watchdog thread from Watchconnect; stopWatchconnect interrupts it and clears the field.
     */
    private Thread mWatchThread;
    private Context mContext;
    /**
     * Used whenever a new MqttClient is created. Existing clients keep their old URL until
     * disconnect clears them, and disconnect clears only the current side.
     */
    private String mUrl;
    private boolean mUseTls = false;
    private boolean mUseAuth = false;
    private Properties props = new Properties();
    /**
     * Handlers keyed by class, so registering the same class again replaces the earlier instance
     * rather than adding a second one.
     */
    private Map<Class<?>, MQTTMsgArriveCallBack> mMapInterface = new HashMap<>();


    private MQTTHelper() {
    }


    /**
     * The order matters. Handlers are registered before reconnect, so messages arriving during
     * subscription find them. Both threads are stopped before disconnect, so the watchdog cannot
     * reconnect in the middle of the teardown. disconnect nulls the current side's clients, so
     * reconnect builds fresh ones with the new URL and options. The method is synchronized on the
     * class, so overlapping init calls run one after another.
     */
    public static synchronized void init(Context context, String url, boolean useTls, boolean useAuth) {
        sInstance.setContext(context);
        sInstance.setUrl(url);
        sInstance.setUseTls(useTls);
        sInstance.setUseAuth(useAuth);
        // Re-registering puts fresh handler instances over the existing entries; handlers
        // registered under other classes stay in the map.
        sInstance.registAllmessageArrive();
        sInstance.stopWatchconnect();
        sInstance.stopReconnect();
        sInstance.disconnect();
        sInstance.reconnect();
        sInstance.Watchconnect();
        Log.d(TAG, "watch");

    }
    /**
     * Called by reconnect after every subscription succeeds, to request the initial lists. One
     * device-read request is sent per gas detector, indexed 0 to size-1.
     */
    public void initPublish(){
        MQTTScenarioList.publish();
        MQTTDeviceList.publish();
        MQTTSecurityList.publish();
        MQTTScenarioScheduleList.publish();
        if (ConfigData.instance().getGasDetectList().size() > 0) {
            for (int i = 0; i < ConfigData.instance().getGasDetectList().size(); i++){
                MQTTDeviceRead.publish(ConfigData.instance().getGasDetectData(i).tagId, ConfigData.instance().getGasDetectData(i).tagType);
            }
        }
        MQTTSmartDeviceList.publish();
    }
    public static MQTTHelper instance() {
        return sInstance;
    }

    private void setContext(Context context) {
        mContext = context;
    }

    private void setUrl(String url) {
        mUrl = url;
    }

    private void setUseTls(boolean useTls) {
        mUseTls = useTls;
    }

    private void setUseAuth(boolean useAuth) {
        mUseAuth = useAuth;
    }

    /**
     * Returns null when no handler is registered for the class.
     */
    public MQTTMsgArriveCallBack getInterface(Class<?> cl) {
        return mMapInterface.get(cl);
    }

    public void regist(Class<?> cl, MQTTMsgArriveCallBack mqttMsgCallBack) {
        mMapInterface.put(cl, mqttMsgCallBack);
    }
    public void unregist(Class<?> cl) {
        mMapInterface.remove(cl);
    }
    /**
     * After this, messageArrived still does its built-in ConfigData updates but forwards messages
     * to no handler.
     */
    public void unregistAll() {
        Log.d(TAG, "unregistall");
        mMapInterface.clear();
    }

    /**
     * Returns false for an empty topic or any exception, and true once the message is handed to
     * the client. With no network it returns true without sending anything. A null topic throws a
     * NullPointerException, because the isEmpty check sits outside the try.
     */
    public boolean publish(String topic, String payload) {
        if (topic.isEmpty()){
            return false;
        }
        if(!Utils.isConnection(mContext)){
            return true;//等待中
        }
        try {
            // The boolean result is ignored. If the connection failed, getTopic or publish below
            // throws and the method returns false through the catch.
            connectPublish();
            MqttTopic mqTopic = getMqttClient().publish.getTopic(topic);
            // getBytes uses the platform default charset, so the payload is encoded in whatever
            // that charset is.
            MqttMessage mqMessage = new MqttMessage(payload.getBytes());
            mqMessage.setQos(1);
            // QoS 1 asks the broker for at least one delivery, so receivers may see duplicates.
            MqttDeliveryToken deliveryToken = mqTopic.publish(mqMessage);
            // Waits at most five one-second periods. A slow broker makes the call block for about
            // five seconds and still return true even if the token never completed.
            for (int i = 0; i < RECONNECT_TIMES && !deliveryToken.isComplete(); i++) {
                deliveryToken.waitForCompletion(1000);
            }
            return true;
        }catch (Exception e){
            Log.e(TAG,e.getMessage());
        }
        return false;
    }
    /**
     * Lazily creates, connects and subscribes the client for one slot, at QoS 1. Returns false on
     * any exception, including a type outside 0 to 9, which raises an
     * ArrayIndexOutOfBoundsException inside the try.
     */
    public boolean subsribe(String topic, int type) {
        if (topic.isEmpty()){
            return false;
        }

        try {
            SecureRandom random = new SecureRandom();
            random.setSeed(System.currentTimeMillis());
            // nextInt(1000000) already yields 0 to 999999, so abs leaves it unchanged.
            int randomID = Math.abs(random.nextInt(1000000));
            // Builds the client id as UID_random_ then the type followed directly by the millis,
            // with no separator between them. For example, type 3 at millis 1234 ends in "_31234".
            String configData = ConfigData.getUID() + "_" + randomID + "_" + type + System.currentTimeMillis();

            // The id is only used when the slot is empty; a client that already exists keeps the
            // id it was created with.
            if(getMqttClient().subsribe[type] == null)
                getMqttClient().subsribe[type] = new MqttClient(mUrl, configData, new MemoryPersistence());

            // A client that is still connected skips option building and just subscribes again to
            // the given topic.
            if(getMqttClient().subsribe[type].isConnected() == false){

                MqttConnectOptions options = new MqttConnectOptions();

                if (mUseTls) {
                    // Initialising with a null KeyStore makes the factory use the platform's
                    // default trust store. Anything other than exactly one X509TrustManager
                    // throws, and the method returns false.
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init((KeyStore) null);
                    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                    if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                        throw new IllegalStateException("Unexpected default trust managers:");
                    }
                    X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, new TrustManager[]{trustManager}, null);

                    if (mUseAuth) {
                        options.setUserName(AuthUtility.getCloudMqttUsername());
                        options.setPassword(AuthUtility.getCloudMqttPassword().toCharArray());
                    }
                    // The 60-second connect timeout and 30-second keep-alive are set only on the
                    // TLS path; the plain path keeps Paho's defaults.
                    options.setConnectionTimeout(60);
                    options.setKeepAliveInterval(30);
                    // cleanSession false asks the broker to keep session state for this client id,
                    // but that only helps while the same client object, and so the same id, is
                    // reused.
                    options.setCleanSession(false);
                    options.setSocketFactory(sslContext.getSocketFactory());
                } else {
                    if (mUseAuth) {
                        options.setUserName(AuthUtility.getCloudMqttUsername());
                        options.setPassword(AuthUtility.getCloudMqttPassword().toCharArray());
                    }
                    options.setCleanSession(false);
                }

                // Every slot client reports to this object, so a drop or a message on any of the
                // ten subscriptions comes through connectionLost or messageArrived. The publish
                // client gets no callback here.
                getMqttClient().subsribe[type].setCallback(this);

                getMqttClient().subsribe[type].connect(options);
            }
            getMqttClient().subsribe[type].subscribe(topic,1);
        }
        catch (MqttPersistenceException e){
            Log.e(TAG,e.getMessage());
            return false;
        }
        catch(MqttException e){
            // MqttException details go to stdout as well as the log; the reason code is the most
            // useful field when a broker refuses a connection.
            System.out.println("reason "+e.getReasonCode());
            System.out.println("msg "+e.getMessage());
            System.out.println("loc "+e.getLocalizedMessage());
            System.out.println("cause "+e.getCause());
            System.out.println("excep "+e);
            Log.e(TAG,e.getMessage());
            return false;
        }
        catch(Exception e){
            Log.e(TAG,e.getMessage());
            return false;
        }

        return true;

    }
    /**
     * Runs on Paho's callback thread for whichever slot client dropped. It marks the state
     * disconnected, broadcasts the change, then reconnects synchronously on that same thread.
     * Several slot clients losing the link can each trigger this.
     */
    @Override
    public void connectionLost(Throwable cause) {
        ConfigData.instance().setIsMQTTConnected(false);
        MQTTHelper.instance().notifyConnectChanged();
       reconnect();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Only logs the token with newlines stripped; delivery results are otherwise not acted on.
        try {
            System.out.println(" deliveryComplete  IMqttDeliveryToken.toString()"+token.toString().replace("\n",""));
        }
        catch(Exception e){
            Log.e(TAG,e.getMessage());
        }
    }

    /**
     * The payload is parsed as JSON before any topic test. A non-JSON payload throws into the
     * catch, so all built-in handling is skipped, but the handler loop after the try still runs
     * for that message.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        if (mContext == null)
            return;
        try {
            Log.d(TAG, "mqRec||Topic: " + topic);
            JSONObject object = new JSONObject(message.toString());

            // Only on the indoor side does a doorAlert message close the door-alert mask; outside,
            // the message goes only to the handlers.
            if(!ConfigData.isOutSide() && topic.contains("doorAlert")) {
                relieveMask();
            }

            /*執行下放應警*/
            if (topic.contains("reqTo/app") && message.toString().contains("relieve_gateway_alert")) {
                // Matched by substring on both topic and payload. The gateway and emergency checks
                // are independent, so a payload containing both markers triggers both clean-ups.
                relieveWarningMask();
                ConfigData.instance().removeAlertData();
                ConfigData.instance().removeGatewayAlertData();
            }

            /*執行緊急按鈕警報*/
            if (topic.contains("reqTo/app") && message.toString().contains("relieve_emergency_alert")) {
                relieveWarningMask();
                ConfigData.instance().removeAlertData();
                ConfigData.instance().removeEmergencyAlertData();
            }

            // getString("func") throws when the key is missing, which jumps to the catch and skips
            // the device_report and VoiceRec checks for that message. The && keeps other topics
            // from reaching this call.
            if (topic.contains("sc/status") && object.getString("func").equals("smart_appliance_report")) {
                JSONArray allDeviceArray = object.getJSONArray("data");
                JSONObject perDeviceObj;
                for (int i = 0; i < allDeviceArray.length(); i++) {
                    perDeviceObj = allDeviceArray.getJSONObject(i);
                    String deviceTpye = perDeviceObj.getString("type");
                    String deviceTagid = perDeviceObj.getString("tagid");
                    String status;
                    // Presence of "alive" is tested on the device object's serialized text rather
                    // than by key. A device without it is treated as alive, stored as "true".
                    if (perDeviceObj.toString().contains("alive")){
                        status = perDeviceObj.getString("alive");//可能沒開
                    } else {
                        status = "true";
                    }

                    JSONArray allServiceArray = perDeviceObj.getJSONArray("service");
                    JSONObject serviceObj;

                    if (deviceTpye.equals("01")) {//空調
                        // If the returned index is outside the list, get throws and the rest of
                        // this message's built-in processing is abandoned.
                        int smartAirIndex = ConfigData.instance().findSmartAirIndex(deviceTagid);
                        ConfigData.instance().getSmartAirList().get(smartAirIndex).alive = status;

                        for (int j = 0; j < allServiceArray.length(); j++) {
                            serviceObj = allServiceArray.getJSONObject(j);
                            String service_id = serviceObj.getString("service_id");
                            String value = serviceObj.getString("value");
                            // service maps are keyed by service_id, so a repeated id in one report
                            // overwrites the earlier value.
                            ConfigData.instance().getSmartAirList().get(smartAirIndex).service.put(service_id, value);
                        }
                        smartAirDataRefresh();

                    } else if (deviceTpye.equals("04")) {//除濕
                        int smartDehumIndex = ConfigData.instance().findSmartDehumIndex(deviceTagid);
                        ConfigData.instance().getSmartDehumList().get(smartDehumIndex).alive = status;

                        for (int j = 0; j < allServiceArray.length(); j++) {
                            serviceObj = allServiceArray.getJSONObject(j);
                            String service_id = serviceObj.getString("service_id");
                            String value = serviceObj.getString("value");
                            ConfigData.instance().getSmartDehumList().get(smartDehumIndex).service.put(service_id, value);
                        }
                        smartDehumDataRefresh();
                    } else if (deviceTpye.equals("03")) {//洗衣
                        int smartWashingIndex = ConfigData.instance().findSmartWashingIndex(deviceTagid);
                        ConfigData.instance().getSmartWashingList().get(smartWashingIndex).alive = status;

                        for (int j = 0; j < allServiceArray.length(); j++) {
                            serviceObj = allServiceArray.getJSONObject(j);
                            String service_id = serviceObj.getString("service_id");
                            String value = serviceObj.getString("value");
                            ConfigData.instance().getSmartWashingList().get(smartWashingIndex).service.put(service_id, value);
                        }
                        smartWashingDataRefresh();
                    }
                }
            }

            // Updates only the first detector whose tagId matches and writes the whole security
            // data back. The refresh broadcast goes out even when no detector matched.
            if (topic.contains("sc/status") && object.getString("func").equals("device_report")) {
                JSONObject deviceObj = object.getJSONObject("data");
                String tagId = deviceObj.getString("tag_id");
                ConfigData.SecurityData secData = ConfigData.instance().getSecurityData();
                for (int i = 0; i < secData.detectList.size(); i++) {
                    if (secData.detectList.get(i).tagId.equals(tagId)) {
                        secData.detectList.get(i).value = deviceObj.getInt("value");
                        break;
                    }
                }
                ConfigData.instance().setSecurityData(secData);
                securityDeviceRefresh();
            }

            if (topic.contains("replyTo/VoiceRec")) {
                Log.d("replyTo/VoiceRec", "YYY");
                String mTime = object.getString("time");
                // Takes characters 5 and 6, which is the MM part of a "yyyy-MM..." timestamp.
                // Shorter strings throw and end the built-in handling.
                String month = mTime.substring(5, 7);
                JSONObject dataObj = object.getJSONObject("data");
                String tagId = dataObj.getString("tag_id");
                JSONArray valueArr = dataObj.getJSONArray("value");
                JSONObject perValueObj;
                for (int i = 0; i < valueArr.length(); i++) {
                    perValueObj = valueArr.getJSONObject(i);
                    String mMonth = perValueObj.getString("x").substring(5, 7);
                    String mUnit = perValueObj.getString("y2");
                    // Each value entry whose month equals the message's month sends its own
                    // broadcast, so several matching entries produce several broadcasts.
                    if (mMonth.equals(month)) {
                        String model = ConfigData.instance().getDeviceEnvSense().get(tagId).desc;
                        sendVoiceDataToMain(model, mUnit);
                    }
                }
            }

        }catch (Exception e){
            Log.e(TAG,e.getMessage());
        }


        // Every handler sees every message and signals interest by returning a non-null Intent. An
        // exception from one handler is logged without stopping the others. HashMap iteration
        // order is unspecified, so handler order is too.
        for (MQTTMsgArriveCallBack t : mMapInterface.values()) {
            Intent intent = null;
            try {
                intent = t.messageArrived(topic, message);
            }
            catch(Exception e){
                Log.e(TAG,e.getMessage());
            }
            // Broadcasts are sent with the app's permission string, so only receivers holding that
            // permission get them.
            if (intent != null)
                mContext.sendBroadcast(intent,"com.belnorix.IN_APP_BROADCAST");
        }

    }


    /**
     * Registers 34 handler instances, one per message class, each under its own class as the key.
     */
    public void registAllmessageArrive() {
        regist(MQTTDeviceWrite.class, new MQTTDeviceWrite());
        regist(MQTTSecurityList.class, new MQTTSecurityList());
        regist(MQTTSecurityDetectSet.class, new MQTTSecurityDetectSet());
        regist(MQTTSecurityCountdownSet.class, new MQTTSecurityCountdownSet());
        regist(MQTTSecurityAlerttimeSet.class, new MQTTSecurityAlerttimeSet());
        regist(MQTTDeviceRead.class, new MQTTDeviceRead());
        regist(MQTTSecurityPasswordSet.class, new MQTTSecurityPasswordSet());
        regist(MQTTSecurityOnOff.class, new MQTTSecurityOnOff());
        regist(MQTTSecurityScenarioList.class, new MQTTSecurityScenarioList());
        regist(MQTTDeviceList.class, new MQTTDeviceList());
        regist(MQTTAlert.class, new MQTTAlert());
        regist(MQTTServiceList.class, new MQTTServiceList());
        regist(MQTTLinkInteraction.class, new MQTTLinkInteraction());
        regist(MQTTMeterHistoryQuery.class, new MQTTMeterHistoryQuery());
        regist(MQTTScenarioScheduleList.class, new MQTTScenarioScheduleList());
        regist(MQTTScenarioScheduleSet.class, new MQTTScenarioScheduleSet());
        regist(MQTTRelieveAlert.class, new MQTTRelieveAlert());
        regist(MQTTMailBox.class, new MQTTMailBox());
        regist(MQTTMeterQuery.class, new MQTTMeterQuery());
        regist(MQTTScenarioConfigSet.class, new MQTTScenarioConfigSet());
        regist(MQTTGasAlertTime.class, new MQTTGasAlertTime());
        regist(MQTTGasFireOnOff.class, new MQTTGasFireOnOff());
        regist(MQTTGasDetectOnOff.class, new MQTTGasDetectOnOff());
        regist(MQTTGasCountdownSet.class, new MQTTGasCountdownSet());
        regist(MQTTRelieveGfAlert.class, new MQTTRelieveGfAlert());
        regist(MQTTDoorAlert.class, new MQTTDoorAlert());
        regist(MQTTAlertGateway.class, new MQTTAlertGateway());
        regist(MQTTRelieveAlertGateway.class, new MQTTRelieveAlertGateway());
        regist(MQTTAlertEmergency.class, new MQTTAlertEmergency());
        regist(MQTTRelieveAlertEmergency.class, new MQTTRelieveAlertEmergency());
        regist(MQTTSmartDeviceList.class, new MQTTSmartDeviceList());
        regist(MQTTSmartDeviceWrite.class, new MQTTSmartDeviceWrite());
        regist(MQTTMeterQueryForVoice.class, new MQTTMeterQueryForVoice());
        regist(MQTTCallTaxi.class, new MQTTCallTaxi());
    }

    protected static final String getreplyTo() {
        if (ConfigData.instance() == null)
            return "";

        String mTopic;
        if (ConfigData.isOutSide()) {
            mTopic = ConfigData.instance().getMQTTServiceUrl() + "/replyTo/*Outdoor*" + REPLY_ID;
        } else {
            mTopic = ConfigData.instance().getMQTTServiceUrl() + "/replyTo/" + REPLY_ID;
        }
        Log.d(TAG, "getreplyTo: " + mTopic);
        return mTopic;
    }

    /**
     * Like the other topic getters, this returns an empty string when ConfigData has no instance,
     * and subsribe then returns false for that slot.
     */
    protected static final String getStatus() {
        if (ConfigData.instance() == null)
            return "";
        return ConfigData.instance().getMQTTServiceUrl() + "/sc/status";
    }

    protected static final String getAlert() {
        if (ConfigData.instance() == null)
            return "";
        return ConfigData.instance().getMQTTServiceUrl() + "/sc/event/alert";
    }

    protected static final String getKeepAlive() {
        if (ConfigData.instance() == null)
            return "";
        return ConfigData.instance().getMQTTServiceUrl() + "/sc/event/keepalive";
    }

    protected static final String getMailBox() {
        if (ConfigData.instance() == null)
            return "";
        return ConfigData.instance().getMQTTServiceUrl() + "/mailbox";
    }
    protected static final String getDoorAlert() {
        if (ConfigData.instance() == null)
            return "";
        return ConfigData.instance().getMQTTServiceUrl() + "/doorAlert";

    }

    protected static final String getGatewayAlert() {
        if (ConfigData.instance() == null)
            return "";
        return ConfigData.instance().getMQTTServiceUrl() + "/gateway/event/alert";

    }

    /**
     * reconnect subscribes this topic in the CLIENT_SUBSRIBE_GATEWAY slot, and messageArrived
     * checks it for relieve markers.
     */
    protected static final String reqToApp() {
        if (ConfigData.instance() == null)
            return "";
        return ConfigData.instance().getMQTTServiceUrl() + "/reqTo/app";

    }
    protected static final String getEmergencyAlert() {
        if (ConfigData.instance() == null)
            return "";
        return ConfigData.instance().getMQTTServiceUrl() + "/app/event/alert";
    }

    protected static final String getReplyToVoice() {
        if (ConfigData.instance() == null)
            return "";
        return ConfigData.instance().getMQTTServiceUrl() + "/replyTo/VoiceRec";
    }

    /**
     * The context may not be an Activity, so NEW_TASK is needed to start one from it.
     * REORDER_TO_FRONT brings an existing mask instance forward instead of stacking a new one.
     */
    public void notifyAlert(String desc, String date, boolean isDeviceDisaster) {
        Intent intent = new Intent(mContext, WarningMaskActivity.class);
        intent.putExtra("WarningMaskActivity.KEY_WARNING_DESC", desc);
        intent.putExtra("WarningMaskActivity.KEY_WARNING_DATE", date);
        intent.putExtra("WarningMaskActivity.KEY_WARNING_PDISABLE", isDeviceDisaster);
        Log.d(TAG, "isDeviceDisaster: " + desc + " " + date + " " + String.valueOf(isDeviceDisaster));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mContext.startActivity(intent);

    }

    public void callDoorAlertMask() {
        Intent intent = new Intent(mContext, DoorAlertMaskActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mContext.startActivity(intent);
        Log.d(TAG, "callDoorAlertMask");
    }

    /**
     * Asks an open door-alert mask to close through a permission-protected broadcast action.
     */
    private void relieveMask() {
        Intent intent = new Intent();
        intent.setAction("DoorAlertMaskActivity.END_DOORBELL_MASK");
        mContext.sendBroadcast(intent,"com.belnorix.IN_APP_BROADCAST");
    }

    private void relieveWarningMask() {
        Intent intent = new Intent();
        intent.setAction("WarningMaskActivity.KEY_CLOSE_MASK");
        mContext.sendBroadcast(intent,"com.belnorix.IN_APP_BROADCAST");
    }

    private void securityDeviceRefresh() {
        Intent intent = new Intent();
        intent.setAction("SecuritySetupSecurityOnEquipFragment.RECEIVE_DEVICE_REPORT");
        Log.d(TAG, "securityDeviceRefresh");
        mContext.sendBroadcast(intent,"com.belnorix.IN_APP_BROADCAST");
    }

    /**
     * The publish client is created only when none exists, with REPLY_ID plus millis as its id.
     * Errors while building options are logged, and the connect still goes ahead with whatever
     * options were set. Only an MqttException returns false; other runtime exceptions propagate to
     * the caller.
     */
    public boolean connectPublish() {
        try {
            String configData = REPLY_ID + System.currentTimeMillis();
            if(getMqttClient().publish == null) {
                getMqttClient().publish = new MqttClient(mUrl, configData, new MemoryPersistence());

            }
            MqttConnectOptions conOptions = new MqttConnectOptions();
            // Runs exactly once because of the break after the try, which lets an option-building
            // error fall through to the connect below.
            while (true) {
                try {
                    if (mUseTls) {

                        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        trustManagerFactory.init((KeyStore)null);
                        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                            throw new IllegalStateException("Unexpected default trust managers:");
                        }
                        X509TrustManager trustManager = (X509TrustManager)trustManagers[0];
                        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                        sslContext.init(null, new TrustManager[]{trustManager}, null);

                        if (mUseAuth) {
                            conOptions.setUserName(AuthUtility.getCloudMqttUsername());
                            conOptions.setPassword(AuthUtility.getCloudMqttPassword().toCharArray());
                        }
                        conOptions.setConnectionTimeout(60);
                        conOptions.setKeepAliveInterval(30);
                        conOptions.setCleanSession(false);
                        conOptions.setSocketFactory(sslContext.getSocketFactory());
                    } else {

                        if (mUseAuth) {
                            conOptions.setUserName(AuthUtility.getCloudMqttUsername());
                            conOptions.setPassword(AuthUtility.getCloudMqttPassword().toCharArray());
                        }
                        conOptions.setCleanSession(false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "conOptions" + e.getMessage());
                }
                break;
            }

            // A publish client that is already connected is left as is, so repeated publish calls
            // do not reconnect it.
            if (!getMqttClient().publish.isConnected()){
                getMqttClient().publish.connect(conOptions);
            }
            return true;
        } catch (MqttException e) {
            Log.e(TAG, "connectPublish: " + e.getMessage());
            return false;
        }
    }

    public void notifyConnectChanged() {
        Intent intent = new Intent();
        // Class.toString yields "class " plus the full class name, so receivers must register for
        // exactly that string as the action.
        intent.setAction(MQTTSecurityOnOff.class.toString());
        mContext.sendBroadcast(intent,"com.belnorix.IN_APP_BROADCAST");
    }

    /**
     * Affects only the side returned by getMqttClient. If closing the publish client throws, the
     * null assignment is skipped and that client object stays in place. The slot array is replaced
     * regardless, dropping every subscribing client.
     */
    public void disconnect() {
        if(getMqttClient().publish != null){
            try {
                if(getMqttClient().publish.isConnected()){
                    getMqttClient().publish.disconnect();
                }
                getMqttClient().publish.close();
                getMqttClient().publish=null;
            } catch (MqttException e) {
                Log.e(TAG,e.getMessage());
            }
        }

        if(getMqttClient().subsribe != null){
            for(MqttClient client:getMqttClient().subsribe){
                if(client!=null){
                    try {
                        if(client.isConnected()){
                            client.disconnect();
                        }
                        client.close();
                    } catch (MqttException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }
        Log.d(TAG,"xdisconnect");
        getMqttClient().subsribe = new MqttClient[CLIENT_SUBSRIBE_SIZE];
    }

    /**
     * A fresh REPLY_ID on each attempt means the reply topic and publish client id change every
     * time. On success it marks the connection, broadcasts the change and sends the initial
     * queries; otherwise it starts the countdown thread. For example, if only slot 3 fails, the
     * other nine are still subscribed and the result is false.
     */
    public void reconnect() {
        try {
            REPLY_ID = "android_" + System.currentTimeMillis();
            // non-short-circuit '&' so every subscription is attempted
            if(sInstance.connectPublish() & sInstance.subsribe(getreplyTo(),CLIENT_SUBSRIBE_REPLYTO)
                    & sInstance.subsribe(getStatus(),CLIENT_SUBSRIBE_STATUS) & sInstance.subsribe(getAlert(),CLIENT_SUBSRIBE_ALERT)
                    & sInstance.subsribe(getKeepAlive(),CLIENT_SUBSRIBE_ALIVE) & sInstance.subsribe(getMailBox(),CLIENT_MAILBOX)
                    & sInstance.subsribe(getDoorAlert(),CLIENT_SUBSRIBE_DOORALERT)
                    & sInstance.subsribe(reqToApp(),CLIENT_SUBSRIBE_GATEWAY)
                    & sInstance.subsribe(getGatewayAlert(),CLIENT_SUBSRIBE_GATEWAYALERT)
                    & sInstance.subsribe(getEmergencyAlert(),CLIENT_SUBSRIBE_EMERGENCYALERT)
                    & sInstance.subsribe(getReplyToVoice(), CLIENT_SUBSRIBE_REPLYTOVOICE)
                    ) {

                ConfigData.instance().setIsMQTTConnected(true);
                notifyConnectChanged();
                initPublish();

            } else {

                // One second is the delay passed to the countdown thread.
                long delay = 1000;
                startCountDownReconnect(delay);
            }
        }catch (Exception e){
            Log.d(TAG,"reConnect die: "+e.getMessage());
        }
    }

    /**
     * Chooses the side from ConfigData.getCurSide(), while getCurrentMqttClient goes by isOutSide;
     * these two ways of choosing a side coexist in this class.
     */
    public ClientData getMqttClient(){
        return getMqttClient(ConfigData.instance().getCurSide());
    }

    public ClientData getCurrentMqttClient(){
        if (ConfigData.isOutSide()) {
            return getMqttClient(ConfigData.SideType.outSide);
        }
        else{
            return getMqttClient(ConfigData.SideType.inSide);
        }
    }

    /**
     * Creates the ClientData on first use. Any side other than inSide, including the default
     * branch, maps to the outdoor slot.
     */
    public ClientData getMqttClient(ConfigData.SideType type){
        ClientData data;
        switch(type){
            case inSide:
                if (mClients[CLIENT_INDOOR]==null)
                    mClients[CLIENT_INDOOR] = new ClientData();
                data = mClients[CLIENT_INDOOR];
                break;
            case outSide:
            default:
                if (mClients[CLIENT_OUTDOOR]==null)
                    mClients[CLIENT_OUTDOOR] = new ClientData();
                data = mClients[CLIENT_OUTDOOR];
                break;
        }
        return data;
    }

    public void stopReconnect() {
        if (mReconnectThread != null) {
            // Interrupting ends the countdown thread's sleep early; the field is cleared so a
            // later call starts a new thread.
            mReconnectThread.interrupt();
            mReconnectThread = null;
        }
    }
    public void stopWatchconnect() {
        try{
            if (mWatchThread != null) {
                mWatchThread.interrupt();
                mWatchThread = null;
                Log.d(TAG, "Stop Watch");
            }
        }
        catch(Exception e){
            Log.d(TAG, "stopWatchconnect: " + e.getMessage());
        }
    }

    /**
     * Every 180000 ms (three minutes) it checks the current side and reconnects on this thread if
     * needed. An interrupt during the sleep ends the thread. If the interrupt arrives while
     * reconnect is running, the flag makes the next sleep throw at once, so the thread still
     * exits. Other exceptions are logged and the loop continues.
     */
    public void Watchconnect() {
        try {
            stopWatchconnect();
            mWatchThread = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            while (true) {
                                sleep(180000);
                                if (!isConnected()) {
                                    reconnect();
                                    Log.d(TAG, "reConnect");
                                }
                            }
                        } catch (InterruptedException e) {
                            // interrupted by stopWatchconnect
                            return;
                        } catch (Exception e) {
                            Log.e(TAG, "");
                        }
                    }
                }
            };
            mWatchThread.start();
        }
        catch(Exception e){
            Log.e(TAG,"Watchconnect: "+e.getMessage());
        }
    }

    /**
     * Replaces any earlier countdown thread with a new one whose body sleeps one second.
     */
    public void startCountDownReconnect(long delayMillis) {
        stopReconnect();
        mReconnectThread = new Thread() {
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        };
        mReconnectThread.start();
    }

    /**
     * Uses getCurrentMqttClient, so the answer concerns the side chosen by ConfigData.isOutSide().
     */
    public boolean isConnected(){
        return getCurrentMqttClient().isConnected();
    }

    /**
     * Broadcasts once per air-conditioner entry in a report, after its services are stored, so the
     * fragment reads the updated list.
     */
    private void smartAirDataRefresh(){
        Intent intent = new Intent();
        intent.setAction("SmartApplianceAirFragment.RECEIVER_AIRDATA_REFRESH");
        Log.d(TAG, "smartAirDataRefresh");
        mContext.sendBroadcast(intent,"com.belnorix.IN_APP_BROADCAST");
    }
    private void smartDehumDataRefresh(){
        Intent intent = new Intent();
        intent.setAction("SmartApplianceDehumFragment.RECEIVER_DEHUMDATA_REFRESH");
        Log.d(TAG, "smartDehumDataRefresh");
        mContext.sendBroadcast(intent,"com.belnorix.IN_APP_BROADCAST");
    }
    private void smartWashingDataRefresh(){
        Intent intent = new Intent();
        intent.setAction("SmartApplianceWashingFragment.RECEIVER_WASHINGDATA_REFRESH");
        Log.d(TAG, "smartWashingDataRefresh");
        mContext.sendBroadcast(intent, "com.belnorix.IN_APP_BROADCAST");
    }

    /**
     * The "model" extra joins the Build brand and model with no separator, while "desc" carries
     * the sensor description taken from ConfigData.
     */
    private void sendVoiceDataToMain(String model, String mUnit){
        Intent intent = new Intent();
        intent.setAction("MainPage1Fragment.RECEIVE_VOICEDATA");
        intent.putExtra("desc", model);
        intent.putExtra("y2",mUnit);
        String brand = Build.BRAND;
        String deviceName = Build.MODEL;
        intent.putExtra("model",brand + deviceName);
        Log.d(TAG, "sendVoiceDataToMain");
        mContext.sendBroadcast(intent, "com.belnorix.IN_APP_BROADCAST");


    }

    /**
     * Fills props with Paho's com.ibm.ssl keys naming TLSv1.2, a JKS trust store file and a PKCS12
     * key store file.
     */
    private void setProperty() {
        props.setProperty("com.ibm.ssl.protocol", "TLSv1.2");
        props.setProperty("com.ibm.ssl.trustStore", "CA.jks");
        props.setProperty("com.ibm.ssl.keyStorePassword", "<KEYSTORE_PASSWORD>");
        props.setProperty("com.ibm.ssl.keyStore", "client.p12");
        props.setProperty("com.ibm.ssl.keyStoreType", "PKCS12");
    }
}
