/*
 * Requests the smart appliance list over MQTT and rebuilds the appliance data in ConfigData from
 * the reply. publish builds a "smart_appliance_list" message with the inherited getMessage and
 * sends it to the request topic. refreshArrivedMessage later parses a reply, empties three
 * ConfigData lists, and then adds one SmartApplianceData for each entry of the reply's data array.
 */
package com.belnorix.mqtt;

import android.content.Intent;
import android.util.Log;

import com.belnorix.temp.ConfigData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTSmartDeviceList extends MQTTMsgArriveCallBack {

    private static final String TAG = "MQTTSmartDeviceList";

    public static void publish() {
        try {
            String message;

            message = MQTTSmartDeviceList.getMessage("smart_appliance_list");
            Log.d(TAG, message);
            MQTTHelper.instance().publish(getTopicReqToSc(), message);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        super.deliveryComplete(iMqttDeliveryToken);
    }

    @Override
    public Intent messageArrived(String s, MqttMessage mqttMessage) throws Exception {
        super.messageArrived(s, mqttMessage);
        return null;
    }

    @Override
    public boolean refreshArrivedMessage(String s) throws JSONException {

        try {
            Map<String, String> serviceMap;
            JSONArray jsonServiceArray;
            JSONObject jsonService;

            JSONObject jsonObject = new JSONObject(s.toString());

            if (jsonObject.has("func"))
                if (!jsonObject.getString("func").equals("smart_appliance_list"))
                    return false;
            if (jsonObject.has("result"))
                if (jsonObject.getInt("result") != 200)
                    return false;
            if (!jsonObject.has("data"))
                return false;

            JSONArray jsonArray = jsonObject.getJSONArray("data");

             Log.d("MQTTSmartDeviceListArrive", jsonArray.toString());
              // The lists are emptied before the loop, so a parse error on a later entry returns
              // false with only the earlier entries added.
              ConfigData.instance().getSmartAirList().clear();
              ConfigData.instance().getSmartDehumList().clear();
              ConfigData.instance().getSmartWashingList().clear();

             for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                ConfigData.SmartApplianceData sawp = new ConfigData.SmartApplianceData();

                sawp.tagid = jsonObject.getString("tagid");
                sawp.type = jsonObject.getString("type");
                sawp.desc = jsonObject.getString("desc");
                // This is a substring test over the whole entry text; when the text has no "alive"
                // at all, the field defaults to "true".
                if (jsonObject.toString().contains("alive"))
                    sawp.alive = jsonObject.getString("alive");
                else
                    sawp.alive = "true";


                // Each appliance gets a fresh map, and a repeated service_id keeps its last value:
                // ids a=1 then a=2 leave a=2.
                serviceMap = new ConcurrentHashMap<String, String>();
                jsonServiceArray = jsonObject.getJSONArray("service");
                for (int j = 0; j < jsonServiceArray.length(); j++) {
                    jsonService = jsonServiceArray.getJSONObject(j);

                    serviceMap.put(jsonService.getString("service_id"), jsonService.getString("value"));
                }
                 sawp.service = serviceMap;

                ConfigData.instance().addSmartListData(sawp);

                // Entries whose type is "01" are also passed to setAirDeviceMap, with desc as the
                // key and the tagid as the value.
                if(jsonObject.getString("type").equals("01")) {
                    String tagId = sawp.tagid;
                    ConfigData.instance().setAirDeviceMap(jsonObject.getString("desc"), tagId);
                    Log.d("MQTTAirDeviceMap", jsonObject.getString("desc") + "/" + tagId);
                }
            }
        }catch (JSONException e){
            Log.e(TAG, e.getMessage());
            return false;
        }

        return true;
    }
}
