/*
 * Publishes a relieve_gateway_alert request with {"relieveAlert": true} to the reqTo/app topic
 * rather than reqTo/sc. Replies fall to the base refreshArrivedMessage, which rejects them.
 */
package com.belnorix.mqtt;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTRelieveAlertGateway extends MQTTMsgArriveCallBack {

    private static final String TAG ="MQTTRelieveAlertGateway";
    static boolean relieveAlert = false;

    public static void publish() {
        try {
            String msg = getMessage("relieve_gateway_alert", getData(true));
            MQTTHelper.instance().publish(getTopicReqToApp(), msg);
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken arg0) {
        super.deliveryComplete(arg0);
    }


    /**
     * Returns this class's own static flag, which starts false and is separate from the other
     * relieve classes.
     */
    public static boolean getrelieveAlert (){

        return relieveAlert;
    }

    /**
     * Returns null if building fails, and the request is then sent without data.
     */
    public static JSONObject getData(boolean getrelieveAlert) {
        JSONObject data = null;
        try {
            data = new JSONObject();
            data.put("relieveAlert", getrelieveAlert);
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return data;
    }
}
