/*
 * Sends one write to an appliance module on a background thread. getHttp starts a WriteThread,
 * which adds the token, dongle, type, service and value as query parameters and requests the URL
 * through HttpConnectionHelper. The response is only logged; nothing is parsed, stored or
 * broadcast, so callers get no result back.
 */
package com.belnorix.appliances;

import android.util.Log;

/**
 * 家电模块写操作的类
 */
public class HttpDeviceWrite {
    /**
     * Returns before the request is made.
     */
    public static void getHttp(String url,String token,String dongle,String type,String service,String value){
        WriteThread writeThread = new WriteThread(url,token,dongle,type,service,value);
        Thread thread = new Thread(writeThread);
        thread.start();
    }
    private static class WriteThread implements Runnable{
        private String url;
        private String accessToken;
        private String dongleId;
        private String typeId;
        private String serviceId;
        private String value;

        public WriteThread(String url, String accessToken, String dongleId, String typeId, String serviceId,String value) {
            this.url = url;
            this.accessToken = accessToken;
            this.dongleId = dongleId;
            this.typeId = typeId;
            this.serviceId = serviceId;
            this.value = value;
        }

        @Override
        public void run() {
            try {
                url = url +"?access_token="+accessToken;
                url = url +"&dongle_id="+dongleId;
                url = url +"&type_id="+typeId;
                url = url +"&service_id="+serviceId;
                // value is appended without URL encoding, like the other parameters.
                url = url +"&value="+value;
                Log.d("url", url );
                String settingsString = HttpConnectionHelper.connectTo(url);
                // A failed request gives null here, and nothing reports it to the caller beyond
                // the log.
                Log.d("WriteResult", settingsString);
            } catch (Exception e) {
                Log.e("eeee", "Error running write", e);
            }
        }
    }
}
