/*
 * Queues text-to-speech requests and plays them one after another. Each request becomes a cloud
 * TTS transaction whose audio stream goes to a speaker sink, through a Speex decoder when the
 * audio is Speex-encoded. _vocalizer marks the request in flight, and callbacks compare it with
 * the vocalizer they captured so that calls from a replaced transaction are ignored. A request
 * starts at once only when nothing is in flight; otherwise it waits until the player of the
 * current one stops, which starts the next. A transaction error empties the whole queue and
 * reports every dropped request to the listener.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexDecoderPipe;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.LinkedList;

public class SKCloudVocalizer {

    /**
     * hasNext tells whether more requests follow this one, error is null after a normal finish,
     * and context is the object given to speakString.
     */
    public interface Listener {
        public void onSpeakingBegin(SKCloudVocalizer vocalizer, Object context);
        public void onSpeakingDone(SKCloudVocalizer vocalizer, boolean hasNext, TransactionError error, final Object context);
    }

    /**
     * Language and Voice wrap a plain string so that the two public speakString overloads differ
     * by type; the outer class reads the field directly.
     */
    public static final class Language {
        private final String _language;

        public Language(final String language) { this._language = language; }
    }

    public static final class Voice {
        private final String _voice;

        public Voice(final String voice) { this._voice = voice; }
    }

    /**
     * Pairs a spec with the caller's context, which is handed back in every listener call for that
     * request.
     */
    private static final class TtsRequest {
        final TtsSpec spec;
        final Object context;

        public TtsRequest(final TtsSpec ttsSpec, final Object context) {
            this.spec = ttsSpec;
            this.context = context;
        }
    }

    private final CloudServices _cloud;
    private final CloudConfig _config;
    private final Listener _listener;
    /**
     * Holds only requests not yet started, in order; the request being played has already been
     * removed.
     */
    private final LinkedList<TtsRequest> _ttsQueue;

    /**
     * Non-null while a request is in flight; its identity also tells callbacks whether they belong
     * to the current request.
     */
    private CloudVocalizer _vocalizer;
    private PlayerSink _player;
    private SpeexDecoderPipe _speexDecoder;

    SKCloudVocalizer(
            CloudServices cloud,
            CloudConfig config,
            Listener listener) {
        this._cloud = cloud;
        this._config = config;
        this._listener = listener;
        this._ttsQueue = new LinkedList<TtsRequest>();
    }

    public void speakString(String text, boolean isSsml, Language language, Object context) {
        // A null Language object fails here with a NullPointerException before the check runs.
        Checker.checkStringArgForNullOrEmpty("language", language._language);
        this.speakString(text, isSsml, language._language, null, context);
    }

    public void speakString(String text, boolean isSsml, Voice voice, Object context) {
        Checker.checkStringArgForNullOrEmpty("voice", voice._voice);
        this.speakString(text, isSsml, null, voice._voice, context);
    }

    /**
     * Only one of voice and language is sent: a non-null voice wins and tts_language is then
     * omitted. The audio type is fixed to SPEEX_WB, so the spec passes the codec check only when
     * the configured player codec equals it.
     */
    private void speakString(String text, boolean isSsml, String language, String voice, Object context) {
        Checker.checkStringArgForNullOrEmpty("text", text);

        Data.Dictionary inputDict = new Data.Dictionary();
        inputDict.put("tts_input", text);
        inputDict.put("tts_type", (isSsml ? "ssml" : "text"));

        Data.Dictionary paramsDict = new Data.Dictionary();
        if(voice != null) {
            paramsDict.put("tts_voice", voice);
        } else {
            paramsDict.put("tts_language", language);
        }

        this.speakString(new TtsSpec("NVC_TTS_CMD", paramsDict,
                "TEXT_TO_READ", inputDict, AudioType.SPEEX_WB), context);
    }

    public void speakString(TtsSpec ttsSpec, final Object context) {
        Checker.checkArgForNull("ttsSpec", ttsSpec);
        // Rejects a spec whose output type differs from the player codec in the cloud config.
        Checker.checkArgForCondition("ttsSpec", "have the same audio output type of the SpeechKit object",
                ttsSpec.getAudioType().equals(this._config.playerCodec));

        this._ttsQueue.add(new TtsRequest(ttsSpec, context));

        // If a request is in flight, this one waits in the queue until that request's player
        // stops.
        if (this._vocalizer == null) {
            this.startNext();
        }
    }

    public void cancel() {
        this.cleanup();
    }

    /**
     * Tears down playback only; neither the queue nor the _vocalizer field is changed here.
     */
    private void cleanup() {
        if (this._vocalizer != null) {
            this._vocalizer.cancel();
        }

        if (this._player != null) {
            this._player.disconnectAudioSource();
            this._player.stopPlaying();
            this._player = null;
        }

        if (this._speexDecoder != null) {
            this._speexDecoder.disconnectAudioSource();
            this._speexDecoder.release();
            this._speexDecoder = null;
        }
    }

    private void startNext() {
        // On an empty queue nothing starts, and _vocalizer stays as its caller left it.
        if (!this._ttsQueue.isEmpty()) {

            final CloudVocalizer vocalizer = new CloudVocalizer(this._cloud);
            this._vocalizer = vocalizer;

            final TtsRequest next = this._ttsQueue.remove();

            AudioSource<AudioChunk> audioSource = this._vocalizer.generateTts(
                next.spec, new CloudVocalizer.Listener() {

                    @Override
                    public void onProcessingStarted() {  }

                    @Override
                    public void onError(TransactionError error) {

                        if (_vocalizer != vocalizer) {
                            return;
                        }

                        _vocalizer = null;

                        // The queue is copied and cleared before the callbacks. Example: with two
                        // requests waiting, ntail is 2. The failed request is reported with
                        // hasNext true, the first waiting one with true (nleft 1), and the last
                        // with false (nleft 0).
                        final int ntail = _ttsQueue.size();
                        final ArrayList<TtsRequest> tail = new ArrayList<TtsRequest>(_ttsQueue);
                        _ttsQueue.clear();

                        // _vocalizer is already null here, so cleanup does not cancel the
                        // transaction that just failed.
                        cleanup();

                        if (_listener != null) {
                            int nleft = ntail;

                            _listener.onSpeakingDone(SKCloudVocalizer.this, (ntail > 0), error, next.context);
                            --nleft;

                            for (TtsRequest tts : tail) {
                                _listener.onSpeakingDone(SKCloudVocalizer.this, (nleft > 0), error, tts.context);
                                --nleft;
                            }
                        }
                    }

                    @Override
                    public void onSuccess() {  }

                });


            // The decoder goes between the source and the player, and the player takes its audio
            // type from the decoder output rather than from the source.
            if(next.spec.getAudioType().encoding == AudioType.Encoding.SPEEX) {
                this._speexDecoder = new SpeexDecoderPipe();
                this._speexDecoder.connectAudioSource(audioSource);

                this._player = new SpeakerPlayerSink(this._speexDecoder.getAudioType());
                this._player.connectAudioSource(this._speexDecoder);

            } else {
                this._player = new SpeakerPlayerSink(audioSource.getAudioType());
                this._player.connectAudioSource(audioSource);
            }
            this._player.startPlaying(new PlayerSink.Listener() {

                @Override
                public void onStarted(PlayerSink sink) {
                    if (vocalizer == _vocalizer && _listener != null) {
                        _listener.onSpeakingBegin(SKCloudVocalizer.this, next.context);
                    }
                }

                @Override
                public void onStopped(PlayerSink sink) {
                    if (vocalizer != _vocalizer) {
                        return;
                    }

                    // Cleared before cleanup so the finished transaction is not cancelled, and so
                    // startNext can set the next one.
                    _vocalizer = null;

                    cleanup();

                    if (_listener != null) {
                        // hasNext reflects the queue at this moment, after the current request was
                        // removed.
                        _listener.onSpeakingDone(SKCloudVocalizer.this, !_ttsQueue.isEmpty(), null, next.context);
                    }

                    startNext();
                }

            });
        }
    }

}
