/*
 * Lists NONE and the echo, noise and beam combinations as named presets.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

public enum SseTuningType {
    NONE, BEAM_FORMING, ECHO_AND_BEAM, ECHO_AND_NOISE, ECHO_CANCEL, ECHO_NOISE_BEAM, NOISE_AND_BEAM, NOISE_SUPPRESS
}
