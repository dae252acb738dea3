/*
 * Fetches MQTT connection credentials on a background thread and then starts the MQTT client.
 * AuthThread appends the token and fetches the response. parseToJson copies user_id and the mqtt
 * host, client_id, username and password into the shared IntelligentAuthData in ConfigData.
 * MQTTIntelligentHelper.init runs only after that parse returns.
 */
package com.belnorix.appliances;

import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义获取mqtt密钥的类
 */
public class HttpMqttAuth {
    public static void getHttp(String url,String token){
        AuthThread authThread = new AuthThread(url,token);
        Thread thread = new Thread(authThread);
        thread.start();
    }
    /**
     * When "msg" is not "OK." nothing is updated, yet the thread still goes on to
     * MQTTIntelligentHelper.init with whatever credentials were stored before.
     */
    public static void parseToJson(String string) throws JSONException {
        JSONObject jsonObject = new JSONObject(string.toString());
        String message = jsonObject.getString("msg");
        if(message.equals("OK.")){
            JSONObject string2 = jsonObject.getJSONObject("result");
            if(string2!=null){
                // All five values are read before any field is written, so a missing key throws
                // without leaving a partial update.
                String user_id = string2.getString("user_id");
                JSONObject object = string2.getJSONObject("mqtt");
                String host = object.getString("host");
                String client_id = object.getString("client_id");
                String username = object.getString("username");
                String password = object.getString("password");
                // The fields are set on the object ConfigData returns, and that object is then
                // passed back to setIntelligentAuthData.
                ConfigData.IntelligentAuthData intelligentAuthData = ConfigData.instance().getIntelligentAuthData();
                intelligentAuthData.user_id = user_id;
                intelligentAuthData.host = host;
                intelligentAuthData.client_id = client_id;
                intelligentAuthData.username = username;
                intelligentAuthData.password = password;
                ConfigData.instance().setIntelligentAuthData(intelligentAuthData);
            }
        }
    }
    private static class AuthThread implements Runnable{

        private String url;
        private String accessToken;

        public AuthThread(String url,String accessToken) {
            this.url = url;
            this.accessToken = accessToken;
        }

        @Override
        public void run() {
            try {
                // The token is appended without URL encoding.
                url = url +"?access_token="+accessToken;
                Log.d("url", url );
                String settingsString = HttpConnectionHelper.connectTo(url);
                // The response holds the MQTT credentials, so it is not logged.
                parseToJson(settingsString);
                // with the credentials, the section's MQTT client connects and subscribes to the reports
                MQTTIntelligentHelper.init(ConfigData.getContext(), MQTTIntelligentHelper.MQTTHOST);
            } catch (Exception e) {
                // A failure in the fetch or the parse skips MQTTIntelligentHelper.init, so the
                // MQTT client is not started on this run.
                Log.e("eeee", "Error running auth", e);
            }
        }
    }

}
