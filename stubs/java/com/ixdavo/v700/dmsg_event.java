// Stand-in for the vendor intercom stack's event channel (dmsg_event, part of the native "talk"
// library that can't be had): only what the app calls. It asks the management server (see talk)
// every 500 ms what the far end did to this room's calls, and tells the app as the stack does: a
// call ringing the room shows the call screen, the answer of a call out starts the call
// (TalkActivity.playing), a hang-up at the far end ends it (TalkActivity.stop).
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
                String state = call == null ? "" : call.optString("state");
                if (state.equals("ringing")) {
                    talk.talk_mode = 0;
                    AppContextHelper.showTalk();
                } else if (state.equals("talking")) {
                    TalkActivity.playing();
                } else if (state.equals("ended")) {
                    TalkActivity.stop();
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
