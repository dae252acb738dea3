/*
 * Turns each incoming push message that has a data payload into a system notification whose tap
 * opens a screen chosen by the message kind. onMessageReceived reads a title and a JSON string
 * from the message extras, sorts the JSON into an alert, an "Ann", "Mes" or "Car" item, or
 * "other", and builds the body text from its fields. It then asks isAppAlive whether MainActivity
 * is the base of a running task, picks the target activity, and passes the kind and ID both
 * through ConfigData and as intent extras. A notification payload is only logged.
 */
package com.belnorix;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.belnorix.access.AccessMainActivity;
import com.belnorix.infoservice.InfoServiceMainActivity;
import com.belnorix.temp.ConfigData;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private String TAG = "FirebaseMessaging";
    private String serviceString = NOTIFICATION_SERVICE;
    private String tickerString = "eHome pushed";
    /**
     * The service itself serves as the Context for system services, intents and PendingIntents.
     */
    private Context context = this;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title;
        String content = "";
        String handle = "";
        String ID = "";

        // The same channel ID goes to the builder and to the channel created below, so the
        // notification lands in that channel.
        String default_notification_channel_id = getString(R.string.default_notification_channel_id);

        // Check if message contains a data payload.
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Only a data payload leads to a notification; a message with just a notification payload
        // skips straight to the log at the end.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // mykey1 becomes the title and mykey2 the JSON that decides the kind. A missing mykey2
            // defaults to "", which fails parsing in the inner try and ends as kind "other" with
            // an empty body.
            title = remoteMessage.toIntent().getExtras().getString("mykey1");
            String pushkey = remoteMessage.toIntent().getExtras().getString("mykey2", "");
            Log.d(TAG, "Message data : " + title + "-" + pushkey);


            try {
                // The alert branch is picked by a substring test before parsing. For
                // {"func":"alert","data":{"tag_id":"t1","alert_msg":"Door open"}}, handle becomes
                // "alert" and alert_msg is put into the body. If func is anything else, handle and
                // content stay empty. A parse failure here goes to the outer catch, which leaves
                // handle "" for the default route.
                if (pushkey.contains("alert") && pushkey.contains("func")) {
                    JSONObject trys = new JSONObject(pushkey);
                    if (trys.getString("func").equals("alert")) {
                        handle = trys.getString("func");
                        JSONObject data = trys.getJSONObject("data");
                        String tag_id = data.getString("tag_id");
                        content = String.format("宅內設備，發生告警，告警內容為：%s",
                                trys.getJSONObject("data").getString("alert_msg"));
                    }
                } else {
                    // A payload that is not JSON, or lacks any field read below, throws here and
                    // becomes kind "other" with the raw string as body. A valid payload whose key
                    // is none of the three leaves handle and content empty.
                    try {
                        JSONObject trys = new JSONObject(pushkey);
                        if (trys.getString("key").equals("Ann")) {
                            handle = trys.getString("key");
                            ID = trys.getString("ID");
                            String content1 = trys.getString("content");
                            // The value is discarded, but the call still throws if "time" is
                            // missing, which sends the payload to the "other" case.
                            trys.getString("time");
                            content = String.format("您有一則未讀訊息，主旨:%s", content1);
                        } else if (trys.getString("key").equals("Mes")) {
                            handle = trys.getString("key");
                            ID = trys.getString("ID");
                            // Discarded too; a missing "content" field still routes the payload to
                            // "other".
                            trys.getString("content");
                            content = String.format("您有一則未讀留言，留言時間:%s", trys.getString("time"));
                        } else if (trys.getString("key").equals("Car")) {
                            handle = trys.getString("key");
                            ID = trys.getString("ID");
                            String content1 = trys.getString("content");
                            // ID "B12", content "進場" and time "10:00" give "車位B12進場，時間10:00".
                            content = String.format("車位%s%s，時間%s", ID, content1, trys.getString("time"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Other: " + e.getMessage());
                        handle = "other";
                        content = pushkey;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "alert & func: " + e.getMessage());
            }

            NotificationManager manager = (NotificationManager) context.getSystemService(serviceString); //NOTIFICATION_SERVICE
            // Used as the notification timestamp and, cut to int, as the PendingIntent request
            // code.
            long when = System.currentTimeMillis();
            Log.d(TAG, "Content:" + content);

            Intent intent;
            // With the app running, the kind picks the screen; without it, the tap always goes to
            // LoginActivity.
            if (isAppAlive(context, "com.belnorix", "com.belnorix.MainActivity")) {
                // An empty handle and "other" both fall to the default case.
                switch (handle) {
                    case "alert":
                        // Alerts open MainActivity and never touch ConfigData.
                        intent = new Intent(context, MainActivity.class);
                        break;
                    case "Ann":
                    case "Car":
                        ConfigData.setpushmsgkey(handle);
                        ConfigData.setpushmsgID(ID);
                        intent = new Intent(context, InfoServiceMainActivity.class);
                        // an entry with extras, so that TabBaseActivity.onStart takes the key and ID
                        intent.putExtra("TabBaseActivity.MSG_ENTER_TAB_INDEX", 0);
                        break;
                    case "Mes":
                        ConfigData.setpushmsgkey(handle);
                        ConfigData.setpushmsgID(ID);
                        intent = new Intent(context, AccessMainActivity.class);
                        break;
                    default:
                        ConfigData.setpushmsgkey(handle);
                        ConfigData.setpushmsgID(ID);
                        intent = new Intent(context, LoginActivity.class);
                        break;
                }
            } else {
                // The kind and ID are stored even though LoginActivity is the target, so they are
                // set before that screen starts; alerts again store nothing.
                if (!handle.equals("alert")) {
                    ConfigData.setpushmsgkey(handle);
                    ConfigData.setpushmsgID(ID);
                }
                intent = new Intent(context, LoginActivity.class);
            }
            // The notification carries its own key and ID, so its tap opens this message even
            // after a later one has replaced them in ConfigData.
            if (!handle.equals("alert")) {
                intent.putExtra("TabBaseActivity.MSG_KEY", handle);
                intent.putExtra("TabBaseActivity.MSG_ID", ID);
            }

            // A request code of its own keeps each notification's PendingIntent, and its extras,
            // apart from the others'.
            PendingIntent pi = PendingIntent.getActivity(context, (int) when
                    , intent, PendingIntent.FLAG_IMMUTABLE);

            // Auto-cancel removes the notification once it is tapped.
            Notification myNotication = new Notification.Builder(context
                    , default_notification_channel_id)
                    .setAutoCancel(true) //auto close
                    .setContentTitle(title) //main title
                    .setContentText(content) //body
                    .setSmallIcon(R.drawable.ic_mini) //notification icon
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini))
                    .setTicker(tickerString)
                    .setContentIntent(pi)
                    .setChannelId(default_notification_channel_id)
                    .setWhen(when)
                    .build();
            // Re-creating a channel with an existing ID only updates its name and keeps its
            // importance and user settings. Creating it before notify ensures the channel exists
            // when the notification is posted.
            NotificationChannel notificationChannl = new NotificationChannel(default_notification_channel_id
                    , "ehome notification", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(notificationChannl);
            // A fresh millisecond time cut to int gives each notification its own slot, so a new
            // one does not replace the last unless both fall in the same millisecond.
            int id = (int) System.currentTimeMillis();
            manager.notify(id, myNotication);
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Scans at most 100 tasks and returns true only when a task's base activity string contains
     * ActivityName and its package equals packageName. MainActivity sitting above another activity
     * in a task does not count.
     */
    private boolean isAppAlive(Context context, String packageName, String ActivityName) {
        List<ActivityManager.RunningTaskInfo> appList = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(100);

        for (ActivityManager.RunningTaskInfo info : appList) {
            Log.i("RunningTaskInfo", info.baseActivity.toString()
                    + " info.baseActivity.getPackageName()=" + info.baseActivity.getPackageName());
            if (info.baseActivity.toString().contains(ActivityName)
                    && info.baseActivity.getPackageName().equals(packageName)) {
                Log.i("NotificationLaunch"
                        , String.format("the %s is running, isAppAlive return true", packageName));
                return true;
            }
        }
        Log.i(TAG, "NotificationLaunch: "
                + String.format("the %s is not running, isAppAlive return false", packageName));
        return false;
    }

    /**
     * The new token is only logged; nothing here sends or stores it.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Get new token: " + token);
    }
}
