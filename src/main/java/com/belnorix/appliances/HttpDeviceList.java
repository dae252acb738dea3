/*
 * Fetches the appliance device list on a background thread and stores it in ConfigData. getHttp
 * starts a ListThread, which appends the token as an access_token query parameter, fetches through
 * HttpConnectionHelper, parses the JSON and then broadcasts a list-refresh intent. Parsing adds
 * every device entry to ConfigData first and only afterwards asks
 * IntelligentAppliancesMainActivity.read for each device's state.
 */
package com.belnorix.appliances;

import android.content.Intent;
import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *获取智能家电设备列表的类
 */
public class HttpDeviceList {
    /**
     * Returns at once because the request runs on a new thread; callers learn it finished only
     * through the refresh broadcast.
     */
    public static void getHttp(String url,String token){
        ListThread listThread = new ListThread(url,token);
        Thread thread = new Thread(listThread);
        thread.start();
    }
    /**
     * Acts only when "msg" is exactly "OK."; a missing "msg", "result" or "device_list" key, or a
     * missing field in an entry, throws JSONException.
     */
    public static void parseToJson(String string) throws JSONException {
        // A null string from a failed fetch throws here, and the thread's catch logs it.
        JSONObject jsonObject = new JSONObject(string.toString());
        String message = jsonObject.getString("msg");
        if(message.equals("OK.")){
            JSONObject string2 = jsonObject.getJSONObject("result");
            if(string2!=null){
                JSONArray array = string2.getJSONArray("device_list");
                for(int i=0;i<array.length();i++){
                    JSONObject object = array.getJSONObject(i);
                    ConfigData.IntelligentListData intelligentListData = new ConfigData.IntelligentListData();
                    String dongle_id = object.getString("dongle_id");
                    String type_id = object.getString("type_id");
                    String time = object.getString("time");
                    intelligentListData.dongle_id = dongle_id;
                    intelligentListData.type_id = type_id;
                    intelligentListData.time = time;
                    ConfigData.instance().addIntelligentListData(intelligentListData);
                }
                // then each one's state, which the screens show when it lands (the whole list is in
                // first: the section makes its tabs from it)
                for(int i=0;i<array.length();i++)
                    IntelligentAppliancesMainActivity.read(array.getJSONObject(i).getString("dongle_id"), array.getJSONObject(i).getString("type_id"));
            }
        }
    }
    private static class ListThread implements Runnable{

        private String url;
        private String accessToken;

        public ListThread(String url,String accessToken) {
            this.url = url;
            this.accessToken = accessToken;
        }

        @Override
        public void run() {
            try {
                // The token is appended with "?" and no URL encoding, so url must not already
                // carry a query string.
                url = url +"?access_token="+accessToken;
                Log.d("url", url );
                String settingsString = HttpConnectionHelper.connectTo(url);
                // When the fetch failed, settingsString is null and the thread ends in the catch,
                // so no broadcast is sent.
                Log.d("ListResult", settingsString);
                parseToJson(settingsString);
                // Sent only after parsing succeeds, and delivered only to receivers that hold the
                // named permission.
                ConfigData.getContext().sendBroadcast(new Intent(IntelligentAppliancesControl.RECEIVER_DEVICELIST_REFRESH),
                        "com.belnorix.IN_APP_BROADCAST");
            } catch (Exception e) {
                Log.e("eeee", "Error running list", e);
            }
        }
    }

}
