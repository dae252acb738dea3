/*
 * Scales 16-bit PCM samples in place by a gain factor, clamping each product to the short range so
 * loud samples saturate instead of wrapping around.
 */
package com.norvato.tlsipsdk.communication;

public class AudioGain {
  public static void applyGain(short[] buffer, float gainFactor) {
    for (int i = 0; i < buffer.length; i++) {
      int amplifiedSample = (int) (buffer[i] * gainFactor);
      buffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, amplifiedSample));
    }
  }
}
