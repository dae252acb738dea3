/*
 * Base for the MQTT request and reply classes: it builds JSON request envelopes, derives topic
 * names from the service URL in ConfigData, and turns an accepted arrival into an Intent.
 * Subclasses publish through the static getMessage helpers and override refreshArrivedMessage to
 * parse replies; the default accepts nothing. isConnect is one static flag shared by every
 * subclass.
 */
package com.belnorix.mqtt;

import android.content.Intent;
import android.util.Log;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTMsgArriveCallBack {

    private static final String TAG = "MQTTMsgArriveCallBack";
    /**
     * Sets isConnect on every arrival. It returns an Intent only when the subclass accepts the
     * message, with the class string as its action, e.g. "class
     * com.belnorix.mqtt.MQTTMailBox". It returns null on rejection or JSONException; other
     * exceptions propagate.
     */
    public Intent messageArrived(String topic, MqttMessage aMessage) throws Exception  {
        Intent result = null;
        try {
            isConnect=true;
            if (refreshArrivedMessage(aMessage.toString())) {
                result = new Intent();
                result.setAction(this.getClass().toString());
            }
            return result;
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return result;
        }

    }

    /**
     * Each topic is the service URL plus a fixed suffix, e.g. a URL of "X" gives "X/reqTo/sc". The
     * URL is read again on every call.
     */
    protected static final  String getTopicReqToSc() {
        return ConfigData.instance().getMQTTServiceUrl() + "/reqTo/sc";
    }

    protected static final  String getTopicDoorAlert() {
        return ConfigData.instance().getMQTTServiceUrl() + "/doorAlert";
    }

    protected static final String getTopicReqToApp() {
        return ConfigData.instance().getMQTTServiceUrl() + "/reqTo/app";
    }

    protected static final String getTopicGatewayReport() {
        return ConfigData.instance().getMQTTServiceUrl() + "/gateway/event/alert";
    }
    protected static final String getTopicAppReport() {
        return ConfigData.instance().getMQTTServiceUrl() + "/app/event/alert";
    }

    public boolean refreshArrivedMessage(String message) throws JSONException {
        //override this method for handling message.
        return false;
    }

    /**
     * With null data the envelope has no data key.
     */
    protected static String getMessage(String func) throws JSONException {
        return getMessage(func, (JSONObject)null);
    }

    protected static String getMessage(String func, JSONObject data) throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("func", func);
        msg.put("time", Utils.getCurrentTimeString());
        Log.d("ConfigData.isOutSide()",""+ConfigData.isOutSide());
        // When outside, this rewrites the shared MQTTHelper.REPLY_ID itself, so the prefix stays
        // for every later message from any class. Example: "A1" becomes "*Outdoor*A1", and the
        // next call sees "Outdoor" and leaves it. Nothing here removes the prefix when isOutSide
        // turns false.
        if(ConfigData.isOutSide()){
            if(MQTTHelper.REPLY_ID.contains("Outdoor")){
                msg.put("reply_id", MQTTHelper.REPLY_ID);
            }else{
                MQTTHelper.REPLY_ID="*Outdoor*"+MQTTHelper.REPLY_ID;
                msg.put("reply_id", MQTTHelper.REPLY_ID);
            }
        }else{
            msg.put("reply_id", MQTTHelper.REPLY_ID);
        }
        msg.put("seq", "1234");
        if (data != null)
            msg.put("data", data);

        return msg.toString();
    }

    /**
     * The int is sent as a string, e.g. 5 becomes "data":"5".
     */
    protected static String getMessage(String func, int data) throws JSONException {
        return getMessage(func, String.valueOf(data));
    }

    /**
     * Unlike the JSONObject form, this uses REPLY_ID as it stands, without the outdoor check, and
     * stores data as a JSON string.
     */
    protected static String getMessage(String func, String data) throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("func", func);
        msg.put("time", Utils.getCurrentTimeString());
        msg.put("reply_id", MQTTHelper.REPLY_ID);
        msg.put("seq", "1234");
        if (data != null)
            msg.put("data", data);

        return msg.toString();
    }
    /**
     * Set to true by messageArrived; nothing in this class sets it to false.
     */
    public static boolean isConnect;

    public void deliveryComplete(IMqttDeliveryToken arg0) {}
}
