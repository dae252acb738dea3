/*
 * Declares a recognizer that runs one audio source through a local and a cloud recognizer under a
 * Scenario and reports to a Listener. Each startRecognition overload lets the caller supply more
 * of the pipeline: nothing, a local interpreter, or both interpreters plus the combiner that
 * merges their interpretations. The Listener learns the outcome as a HybridRecognitionResult or a
 * HybridRecognitionError.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;

/** Recognizes one audio source on the device and in the cloud at once. */
public abstract class HybridRecognizer {
    /** Start and end of speech as the local recognizer finds them, then the result or the error. */
    public interface Listener extends SpeechDetectionListener {
        void onResult(HybridRecognitionResult result);

        /**
         * The error object can carry failures from the cloud and the local side at once, so a
         * handler should check each of its getters.
         */
        void onError(HybridRecognitionError error);
    }

    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, Listener listener);

    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            RecognitionInterpreter<LocalRecognitionResult> localInterpreter, Listener listener);

    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            RecognitionInterpreter<LocalRecognitionResult> localInterpreter,
            RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter, InterpretedRecognitionCombiner combiner,
            Listener listener);

    public abstract void stopRecognition();

    public abstract void cancel();
}
