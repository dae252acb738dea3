package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;

import java.util.List;

/** On-device recognition with the VoCon engine; listeners are called on the creating thread. */
public abstract class VoconRecognizer {
    /** One result per context recognized, or an error. */
    public interface ResultListener {
        void onResult(VoconResult result);

        void onError(VoconError error);
    }

    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, List<VoconContext> contexts,
            SpeechDetectionListener speechListener, AudioEnergyListener energyListener, ResultListener resultListener);

    /** Only reports start and end of speech. */
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, SpeechDetectionListener speechListener);

    /** Stops taking audio; results of what was heard still come. */
    public abstract void stopListening();

    public abstract void cancelRecognition();

    public abstract void release();
}
