package com.norvato.tlsipsdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvato.tlsipsdk.session.SipController2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SdkResourcesTest {
    /** The SDK's own R (com.norvato.tlsipsdk.R): the busy tone job streams R.raw.busy_60 into the voice track. */
    @Test
    public void busyTonePlaysItsRawResource() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SipController2.init(context);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            SipController2.playBusyTone();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        byte[] tone;
        try (InputStream in = context.getResources().openRawResource(R.raw.busy_60)) {
            tone = in.readAllBytes();
        }
        // other tracks may be playing too: the tone's bytes must come through whole, in order
        String latin1 = "ISO-8859-1";
        assertTrue(new String(played.toByteArray(), latin1).contains(new String(tone, latin1)));
    }
}
