/*
 * Background service that brings up the intercom stack. onCreate initialises AppContextHelper,
 * runs the talk and dmsg_event setup on a separate SysInitThread, and sets the global Wi-Fi sleep
 * policy. onDestroy releases the helper, calls talk.exit and starts the service again. showTalk
 * opens TalkActivity once, with talk.mStatus set from talk.talk_mode.
 */
package com.ixdavo.v700;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

public class SmarthomeService extends Service {

    private String NOTIFICATION_CHANNEL_ID = "ehomeV2";

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.e("SmarthomeService", "------> Service onStart ...");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default implementation calls onStart, which only logs.
        return super.onStartCommand(intent, START_REDELIVER_INTENT, startId);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("SmarthomeService", "[onCreate] start");
        AppContextHelper.initAppContextHelper(this);
        new SysInitThread().start();

        ContentResolver content = getContentResolver();
        //WIFI keep connectivity always.
        int value = Settings.Global.getInt(content, "wifi_sleep_policy", 0);
        // Writes only when the value differs. Writing Settings.Global needs the
        // WRITE_SECURE_SETTINGS permission.
        if (value != 2)
            Settings.Global.putInt(content, "wifi_sleep_policy", 2);

        System.out.println("------> Service onCreate ...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppContextHelper.releaseAppContextHelper();
        talk.exit();
        System.out.println("------> Service onDestroy ...");

        // Starts the service again right after its own teardown.
        startService(new Intent(SmarthomeService.this, SmarthomeService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class SysInitThread extends Thread {
        @Override
        public void run() {
            super.run();
            // queryResult is set before talk.init and dmsg_event is initialised before
            // setup_event. setConfig runs last.
            talk.QueryResult queryResult = new talk.QueryResult();
            talk.queryResult = queryResult;
            talk.init();

            dmsg_event.init(SmarthomeService.this);
            dmsg_event.setup_event();
            talk.setConfig(SmarthomeService.this);
        }
    }

    public void stopNotification() {

        NotificationManager notifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancelAll();//取消所有的通知

    }
    public void showTalk() {

        // A non-null TalkActivity.intent means a talk screen has already been launched, so repeat
        // calls do nothing. Mode 0 sets status 1, and any other mode sets status 2.
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context.
        if (TalkActivity.intent == null) {
            Intent talk_intent = null;
            if (talk.talk_mode == 0) {
                talk.mStatus = 1;//CALLING = 1;
                talk_intent = new Intent(SmarthomeService.this, TalkActivity.class);
            } else if (talk.talk_mode == 1) {
                talk.mStatus = 2;//TALKING = 2;
                talk_intent = new Intent(SmarthomeService.this, TalkActivity.class);
            } else {
                talk.mStatus = 2;//TALKING = 2;
                talk_intent = new Intent(SmarthomeService.this, TalkActivity.class);
            }
            talk_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContextHelper.isVideoCalling = true;
            startActivity(talk_intent);
            TalkActivity.intent = talk_intent;
        }
    }
}
