/*
 * An abstract TTS front end. createVocalizer builds a VocalizerImpl for an engine and a
 * FileManager. The abstract methods cover voice discovery, loading and releasing a voice, prosody
 * and chunk settings, per-request generation that returns a TtsAudioSource, and extra resources.
 * load and release come both with and without a listener.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

import java.util.List;

/** Local text to speech. Loading, generating and releasing run on a worker thread; listeners are called on the creating thread. */
public abstract class Vocalizer {
    public enum Engine { VOCALIZER_EXPRESSIVE, VOCALIZER_AUTOMOTIVE }

    public interface LoadListener {
        void onLoaded(Vocalizer vocalizer, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(Vocalizer vocalizer);
    }

    public interface ResourceLoadListener {
        void onLoaded(Vocalizer vocalizer, boolean success);
    }

    public interface ResourceReleaseListener {
        void onReleased(Vocalizer vocalizer);
    }

    /** The stages of one TTS request; prompt and context are the request's text and listener data. */
    public interface TtsListener {
        /**
         * Called from TtsAudioSource.start, before any audio.
         */
        void ttsGenerationStarted(String prompt, Object context, Vocalizer origin);

        /**
         * Called when the first chunk is queued; it is never called for a request that yields no
         * audio.
         */
        void ttsStreamingStarted(String prompt, Object context, Vocalizer origin);

        /**
         * Called once generation has ended and the reader has drained every queued chunk, and only
         * if streaming started.
         */
        void ttsStreamingFinished(String prompt, Object context, Vocalizer origin);

        /**
         * Called once per request; cancelled is true when generation ended without success, which
         * includes TtsAudioSource.cancel.
         */
        void ttsGenerationFinished(String prompt, Object context, Vocalizer origin, boolean cancelled);
    }

    /** A vocalizer on the given engine, with its voice files from fileManager. */
    public static Vocalizer createVocalizer(Engine engine, FileManager fileManager) {
        // Always a VocalizerImpl; the engine choice and the file manager are handed to it.
        return new VocalizerImpl(engine, fileManager);
    }

    public abstract List<VocalizerModelInfo> getAvailableModels();

    public abstract List<VocalizerModelInfo> getAvailableModels(int freqKhz);

    public abstract List<VocalizerVoice> getAvailableVoices(int freqKhz);

    public abstract List<VocalizerVoice> getAvailableVoices(int freqKhz, VocalizerLanguage lang);

    public abstract List<VocalizerLanguage> getAvailableLanguages(int freqKhz);

    public abstract void load(VocalizerConfig config, LoadListener listener);

    public abstract void load(VocalizerConfig config);

    public abstract void release(ReleaseListener listener);

    public abstract void release();

    public abstract void setTtsSpeed(int speed);

    public abstract void setTtsPitch(int pitch);

    public abstract void setTtsVolume(int volume);

    public abstract void setAudioChunkSize(int timeInMs);

    public abstract void setAudioChunkBufferCount(int count);

    /**
     * Returns the TtsAudioSource through which this request's chunks are read; its stages go to
     * listener along with listenerData.
     */
    public abstract TtsAudioSource generateTts(String text, TtsListener listener, Object listenerData);

    public abstract TtsAudioSource generateTts(Data.Dictionary param, TtsListener listener, Object listenerData);

    public abstract void cancelTts();

    public abstract void loadResource(String resourceFileName, String resourceMimeType, ResourceLoadListener listener);

    public abstract void releaseResource(String resourceFileName, ResourceReleaseListener listener);

    public abstract void enableVerboseAndroidLogging(boolean enable);

    public abstract AudioType getAudioType();
}
