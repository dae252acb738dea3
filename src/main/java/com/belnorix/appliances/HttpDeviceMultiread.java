/*
 * Reads one appliance module's state on a background thread and stores it in ConfigData by
 * appliance type. getHttp starts a MultireadThread, which builds the query from the token and the
 * dongle, type and service ids, fetches through HttpConnectionHelper, parses the result and then
 * broadcasts a refresh intent. The parser turns the "values" array, entries of hex strings keyed
 * by service_id, into an air conditioner, fan or dehumidifier data object chosen by type_id "01",
 * "0f" or "04".
 */
package com.belnorix.appliances;

import android.content.Intent;
import android.util.Log;

import com.belnorix.temp.ConfigData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *获取智能家电远程模块的状态信息
 */
public class HttpDeviceMultiread {
    /**
     * service is sent only as the service_id parameter; the parser reads whatever entries come
     * back, whichever service was asked for.
     */
    public static void getHttp(String url,String token,String dongle,String type,String service){
        MultireadThread multireadThread = new MultireadThread(url,token,dongle,type,service);
        Thread thread = new Thread(multireadThread);
        thread.start();
    }
    /**
     * Each call builds a new data object and stores it for dongle, so fields whose service_id is
     * absent from the response keep the object's initial values, and any other type_id stores
     * nothing.
     */
    public static void parseToJson(String string,String type,String dongle) throws JSONException {
        String type_id = type;
        String dongle_id = dongle;

        JSONObject jsonObject = new JSONObject(string.toString());
        String message = jsonObject.getString("msg");
        if(message.equals("OK.")){
            JSONObject string2 = jsonObject.getJSONObject("result");
            Log.d("type_id",type_id);//根据type_id不同分别解析然后分别存储bean类
            if(string2!=null){
                JSONArray array = string2.getJSONArray("values");
                // type_id is compared case-sensitively, so "0F" matches no branch.
                if(type_id.equals("01")){
                    ConfigData.IntelligentAirData intelligentAirData = new ConfigData.IntelligentAirData();
                    for(int i=0;i<array.length();i++){
                        JSONObject object = array.getJSONObject(i);
                        String service_id = object.getString("service_id");
                        String value_string = object.getString("value");

                        switch (service_id){
                            case "00":
                                // Any value other than exactly "0000" counts as on, for example
                                // "0001" or "00ff".
                                if(value_string.equals("0000")){
                                    intelligentAirData.onoff = false;//空调开关 true为开
                                }else {
                                    intelligentAirData.onoff = true;
                                }
                                break;
                            case "01":
                                // Maps "00ff" to mode 0; without this, the byte cast below would
                                // turn 0xff into -1.
                                if(value_string.equals("00ff")){
                                    value_string = "0000";
                                }
                                // The value is parsed as hex and keeps its low byte, so values
                                // above "007f" become negative.
                                intelligentAirData.mode = (byte) Integer.parseInt(value_string,16);//空调模式
                                break;
                            case "02":
                                // For example, "0003" gives speed 3.
                                intelligentAirData.speed = (byte) Integer.parseInt(value_string,16);//空调风速
                                break;
                            case "03":
                                // Replaces "ffff" with "001e", so airTemp becomes 30 rather than
                                // the -1 the byte cast would give.
                                if(value_string.equals("ffff")){
                                    value_string = "001e";
                                }
                                intelligentAirData.airTemp = (byte) Integer.parseInt(value_string,16);//当前设置温度
                                break;
                            case "04":
                                // For example, "001a" gives 26, while "00c8" wraps to -56 through
                                // the byte cast.
                                intelligentAirData.indoorTemp = (byte) Integer.parseInt(value_string,16);//环境实时温度
                                break;
                        }
                    }
                    // Replaces any earlier entry for this dongle_id, even when the values array
                    // was empty.
                    ConfigData.instance().setAirMap(dongle_id,intelligentAirData);
                    Log.d("airlength",ConfigData.instance().getIntelligentAirList().size()+"");
                }else if(type_id.equals("0f")){
                    ConfigData.IntelligentFanData intelligentFanData = new ConfigData.IntelligentFanData();
                    for(int i=0;i<array.length();i++){
                        JSONObject object = array.getJSONObject(i);
                        String service_id = object.getString("service_id");
                        String value_string = object.getString("value");
                        switch (service_id){
                            case "00":
                                if(value_string.equals("0000")){
                                    intelligentFanData.onoff = false;//风扇开关 true为开
                                }else {
                                    intelligentFanData.onoff = true;
                                }
                                break;
                            case "01":
                                // Same mapping as for the air conditioner: "00ff" becomes mode 0
                                // instead of -1.
                                if(value_string.equals("00ff")){
                                    value_string = "0000";
                                }
                                intelligentFanData.mode = (byte) Integer.parseInt(value_string,16);//风扇模式
                                break;
                            case "02":
                                intelligentFanData.speed = (byte) Integer.parseInt(value_string,16);//风速
                                break;
                            case "03":
                                intelligentFanData.indoorTemp = (byte) Integer.parseInt(value_string,16);//环境实时温度
                                break;
                        }
                    }
                    ConfigData.instance().setFanMap(dongle_id,intelligentFanData);
                }else if(type_id.equals("04")){
                    ConfigData.IntelligentDehumData intelligentDehumData = new ConfigData.IntelligentDehumData();
                    for(int i=0;i<array.length();i++){
                        JSONObject object = array.getJSONObject(i);
                        String service_id = object.getString("service_id");
                        String value_string = object.getString("value");
                        switch (service_id){
                            case "00":
                                if(value_string.equals("0000")){
                                    intelligentDehumData.onoff = false;//除湿机开关 true为开
                                }else {
                                    intelligentDehumData.onoff = true;
                                }
                                break;
                            case "01":
                                if(value_string.equals("00ff")){
                                    value_string = "0000";
                                }
                                intelligentDehumData.mode = (byte) Integer.parseInt(value_string,16);//除湿机模式
                                break;
                            case "02":
                                // For example, "0008" gives a time of 8.
                                intelligentDehumData.time = (byte) Integer.parseInt(value_string,16);//定时
                                break;
                        }
                    }
                    ConfigData.instance().setDehumMap(dongle_id,intelligentDehumData);
                }
            }
        }
    }
    private static class MultireadThread implements Runnable{
        private String url;
        private String accessToken;
        private String dongleId;
        private String typeId;
        private String serviceId;

        public MultireadThread(String url, String accessToken, String dongleId, String typeId, String serviceId) {
            this.url = url;
            this.accessToken = accessToken;
            this.dongleId = dongleId;
            this.typeId = typeId;
            this.serviceId = serviceId;
        }

        @Override
        public void run() {
            try {
                // Ids are appended with no URL encoding, so they must already be query-safe and
                // url must carry no query string of its own.
                url = url +"?access_token="+accessToken;
                url = url +"&dongle_id="+dongleId;
                url = url +"&type_id="+typeId;
                url = url +"&service_id="+serviceId;

                Log.d("url", url );
                String settingsString = HttpConnectionHelper.connectTo(url);
                String type = typeId;
                String dongle = dongleId;
                // A failed fetch leaves settingsString null, and the thread then ends in the catch
                // without a broadcast.
                Log.d("MultiResult", settingsString);
                // The broadcast below follows only a successful parse; any type other than "01" or
                // "0f" sends the dehumidifier refresh, including types the parser ignores.
                parseToJson(settingsString,type,dongle);
                // the screens redraw from it, as on a report
                ConfigData.getContext().sendBroadcast(new Intent("01".equals(type) ? IntelligentAppliancesAirFragment.RECEIVER_AIRDATA_REFRESH
                        : "0f".equals(type) ? IntelligentAppliancesFanFragment.RECEIVER_FANDATA_REFRESH
                        : IntelligentAppliancesDehumidifierFragment.RECEIVER_DEHUMDATA_REFRESH), "com.belnorix.IN_APP_BROADCAST");
            } catch (Exception e) {
                Log.e("eeee", "Error running multiread", e);
            }
        }
    }
}
