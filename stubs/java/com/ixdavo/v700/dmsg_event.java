// Stand-in for the vendor intercom stack's event channel (dmsg_event, part of the native "talk"
// library that can't be had): only what the app calls. It asks the management server (see talk)
// every 500 ms for a call ringing this room, and shows each one as the stack does.
package com.ixdavo.v700;

import android.content.Context;

import org.json.JSONObject;

public class dmsg_event {
    private static volatile Thread sEvents;

    public static void init(Context context) {
        talk.sContext = context.getApplicationContext();
    }

    public static void setup_event() {
        Thread events = new Thread(() -> {
            while (sEvents == Thread.currentThread()) {
                JSONObject call = talk.post("/talk/event", null);
                if (call != null && call.has("from")) {
                    talk.talk_mode = 0;
                    AppContextHelper.showTalk();
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "dmsg_event");
        events.setDaemon(true);
        sEvents = events;
        events.start();
    }

    /** The stack exits: no more events. */
    static void stop() {
        Thread events = sEvents;
        sEvents = null;
        if (events != null) {
            events.interrupt();
        }
    }
}
