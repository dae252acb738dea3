/*
 * Checks that the busy-tone job plays the SDK's R.raw.busy_60 resource. The raw bytes are read
 * first as the reference. A ShadowAudioTrack listener records the opening bytes written to every
 * AudioTrack while playBusyTone runs. The test passes if any one track's recording contains the
 * whole tone in order.
 */
package com.norvato.tlsipsdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioTrack;

import com.norvato.tlsipsdk.session.SipController2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
        byte[] tone;
        try (InputStream in = context.getResources().openRawResource(R.raw.busy_60)) {
            // The reference bytes, compared later against what the tracks played.
            tone = in.readAllBytes();
        }
        // SipController2 is initialized with the context before the tone is played.
        SipController2.init(context);
        // what each track plays first (the tone repeats for 2 s, without pause under Robolectric)
        Map<AudioTrack, ByteArrayOutputStream> played = new ConcurrentHashMap<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            ByteArrayOutputStream out = played.computeIfAbsent(track, t -> new ByteArrayOutputStream());
            // Recording stops once a track holds at least two tone lengths, which bounds memory
            // while the tone repeats for 2 s.
            if (out.size() < 2 * tone.length)
                out.write(data, 0, data.length);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            SipController2.playBusyTone();
        } finally {
            // The listener registry is static, so it is cleared in finally to keep it from firing
            // in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        // other tracks may be playing too: one track's bytes hold the tone whole, in order
        assertTrue(played.values().stream().anyMatch(
                out -> new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains(new String(tone, StandardCharsets.ISO_8859_1))));
    }
}
