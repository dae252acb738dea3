/*
 * Callback that receives an energy level and whether speech was detected.
 */
package com.ixnotec.dragon.toolkit.audio;

public interface AudioEnergyListener {
    void onEnergyLevelAvailable(float energy, boolean isSpeechDetected);
}
