// Stand-in for the vendor intercom stack's event channel (dmsg_event, part of the native "talk"
// library that can't be had): only what the app calls. No events come, so nothing is set up.
package com.ixdavo.v700;

import android.content.Context;

public class dmsg_event {
    public static void init(Context context) {
    }

    public static void setup_event() {
    }
}
