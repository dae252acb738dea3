/*
 * Reacts to phone-state broadcasts: when the phone rings or goes off hook it sets
 * SipController2.verboseLog and hangs up every SIP call through SipController2.sipClient, and when
 * the phone returns to idle it clears verboseLog. The state extra is read again for each
 * comparison, and a broadcast with any other state does nothing.
 */
package com.norvato.tlsipsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

public class MyCallReceiver extends BroadcastReceiver
{
    private String TAG = "SipSDK_MyCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "MyCallReceiver->onReceive()");
        // Only the ringing branch reads the incoming number, which is just logged after the SIP
        // calls are hung up.
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING))
        {
            SipController2.verboseLog = true;
            SipController2.sipClient.hangUpAllCalls();
            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // phone incoming processing...
            Log.d(TAG, "Call from:" + incomingNumber);
        }
        else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE))
        {
            // phone idle processing..
            SipController2.verboseLog = false;
            Log.d(TAG, "Detected EXTRA_STATE_IDLE event");
        }
        else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
        {
            // phone off hook processing ...
            SipController2.verboseLog = true;
            SipController2.sipClient.hangUpAllCalls();
            Log.d(TAG, "Detected call hangup event");
        }
    }
}
