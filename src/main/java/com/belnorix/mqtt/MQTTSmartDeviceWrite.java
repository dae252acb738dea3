/*
 * Sends a write request for one service of a smart appliance over MQTT. publish takes the
 * appliance record, a service id and a value. It wraps the object from getData in a
 * "smart_appliance_write" message through the inherited getMessage and publishes it to the request
 * topic.
 */
package com.belnorix.mqtt;

import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTSmartDeviceWrite extends MQTTMsgArriveCallBack {

    private static final String TAG = "MQTTSmartDeviceWrite";

    public static void publish(ConfigData.SmartApplianceData sawp, String service_id, String value) {
        try {
            String message;

            message = MQTTSmartDeviceWrite.getMessage("smart_appliance_write", getData(sawp, service_id, value));
            MQTTHelper.instance().publish(getTopicReqToSc(), message);
            Log.d(TAG, message);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        super.deliveryComplete(iMqttDeliveryToken);
    }

    /**
     * Puts the appliance's tagid, type and desc beside the service_id and value being written. If
     * a put throws, the object is returned holding only the fields put before it.
     */
    public static JSONObject getData(ConfigData.SmartApplianceData sawp, String service_id, String value) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();

            jsonObject.put("tagid", sawp.tagid);
            jsonObject.put("type", sawp.type);
            jsonObject.put("service_id", service_id);
            jsonObject.put("value", value);
            jsonObject.put("desc", sawp.desc);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return jsonObject;
    }
}
