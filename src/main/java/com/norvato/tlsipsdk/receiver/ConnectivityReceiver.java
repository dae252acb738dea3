/*
 * Reacts to connectivity broadcasts by comparing the current network with what SipController2 last
 * recorded and, on a change, showing a toast and restarting it. onReceive passes the context to
 * updateNetworkState, which walks every network from ConnectivityManager: Wi-Fi entries drive the
 * SSID and active-network checks, and mobile entries set the returned flag. History lives in the
 * static SipController2.wifiSsid and the static lastActive, so separate receiver instances share
 * it.
 */
package com.norvato.tlsipsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.api.variablefilter;
import com.norvato.tlsipsdk.R;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

/**
 * On every connectivity broadcast, walks all networks and restarts SipController2 when the Wi-Fi
 * SSID changes or cannot be read, or, while Wi-Fi is not connected, when the active network
 * changes.
 */
public class ConnectivityReceiver extends BroadcastReceiver
{
    private String TAG = "SipSDK_ConnectivityReceiver";

    private Context context;
    private boolean enabled = false;
    // the active network at the last restart for Wi-Fi not connected; null while Wi-Fi is connected
    private static String lastActive = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        updateNetworkState(context);
    }

    /**
     * Returns the connected state of the last mobile entry in the list, or false when there is
     * none; the Wi-Fi handling works only through side effects.
     */
    private boolean updateNetworkState(Context context)
    {
        boolean netFlag = false;
        NetworkInfo[] networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
        for (NetworkInfo info : networkInfo)
        {
            if (info.getTypeName().equalsIgnoreCase("WIFI"))
            {
                if (info.isConnected())
                {
                    // Connected Wi-Fi resets lastActive, so the next not-connected Wi-Fi entry
                    // always differs from it and restarts.
                    lastActive = null;
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // A null BSSID means no access point is reported; that path clears wifiSsid
                    // and restarts.
                    if (wifiInfo.getBSSID() != null)
                    {
                        String ssid = variablefilter.string_filter(wifiInfo.getSSID());
                        // There is no restart while SipController2.wifiSsid is null. The new
                        // SSID is stored before restartProgram so the restarted code sees it.
                        if ((SipController2.wifiSsid != null) && (!ssid.equals(SipController2.wifiSsid)))
                        {
                            SipController2.showShortToast(context.getResources().getString(R.string.connectivityreceiver_ssid_changed_detected));
                            Log.d(TAG, "偵測到Wifi SSID改變了");
                            SipController2.wifiSsid = ssid;
                            SipController2.restartProgram(context);
                        }
                        String signal = "WiFi信號強度 (ssid=" + ssid + ") = " + WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5) + " 格  ";
                    }
                    else
                    {
                        Log.v(TAG, "偵測不到Wifi SSID");
                        SipController2.showShortToast(context.getResources().getString(R.string.connectivityreceiver_ssid_not_detected));
                        // With wifiSsid null, a later connected broadcast with a readable SSID
                        // does not restart, because of the null check above.
                        SipController2.wifiSsid = null;
                        SipController2.restartProgram(context);
                    }
                }
                else
                {
                    // Runs for every Wi-Fi entry that is not connected; the toast and restart
                    // happen only when the active network changed since the last broadcast.
                    Log.v(TAG, "define.currentWifiSSID=" + SipController2.wifiSsid);
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String newSsid = null;
                    if (wifiInfo.getBSSID() != null)
                    {
                        newSsid = variablefilter.string_filter(wifiInfo.getSSID());
                    }
                    NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // The active network is reduced to type, state and extra info in one string,
                    // with an empty string when there is none; a connected mobile network without
                    // extra info gives MOBILECONNECTEDnull.
                    String now = (active == null) ? "" : active.getTypeName() + active.getState() + active.getExtraInfo();
                    if (!now.equals(lastActive))
                    {
                        lastActive = now;
                        Log.v(TAG, "偵測到Wifi網路連線異動");
                        SipController2.showShortToast(context.getResources().getString(R.string.connectivityreceiver_ssid_changed_detected));
                        // Takes the SSID WifiManager still reports, or null when it reports no
                        // BSSID.
                        SipController2.wifiSsid = newSsid;
                        SipController2.restartProgram(context);
                    }
                }
            }
            // Checked for each entry, apart from the Wi-Fi branch above.
            if (info.getTypeName().equalsIgnoreCase("MOBILE"))
            {
                if (info.isConnected())
                {
                    netFlag = true;
                    Log.v("a", "Mobile Connected : " + info.getExtraInfo());
                }
                else
                {
                    netFlag = false;
                    Log.v("a", "Mobile DisConnected");
                }
            }
        }
        return netFlag;
    }
}
