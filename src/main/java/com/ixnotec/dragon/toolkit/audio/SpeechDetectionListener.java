/*
 * Callbacks for when speech is first heard and when it is judged to be over.
 */
package com.ixnotec.dragon.toolkit.audio;

public interface SpeechDetectionListener {
    void onStartOfSpeech();

    void onEndOfSpeech();
}
