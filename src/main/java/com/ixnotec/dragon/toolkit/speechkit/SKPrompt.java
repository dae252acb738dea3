/*
 * Prompts are one-shot actions played around a recognition. start stores a listener and calls the
 * subclass's onStart. The subclass calls done when it has finished, which notifies that listener
 * once and clears it. cancel drops the listener before calling onCancel, so a done that arrives
 * after cancelling is silent. The subclasses play TTS or any audio source through the speaker,
 * vibrate for a fixed time tracked with a delayed Handler callback, or run other prompts in
 * sequence.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Vibrator;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

import junit.framework.Assert;

/**
 * Encapsulation of some sort of prompt that occurs at some point during the
 * speech recognition process. The nested classes provide the possible types
 * of prompts.
 */
abstract public class SKPrompt {

    interface Listener {
        void onFinished(SKPrompt prompt);
    }

    private Listener _listener;

    SKPrompt() { }

    final void start(Listener listener) {
        // Starting again while a listener is still set fails the assertion. A prompt started with
        // a null listener, or one whose done has fired, passes this check.
        Assert.assertNull(this._listener);
        this._listener = listener;
        this.onStart();
    }

    final void cancel() {
        // Clearing first means any done triggered by onCancel does not notify.
        this._listener = null;
        this.onCancel();
    }

    protected abstract void onStart();
    protected abstract void onCancel();

    /**
     * Meant to be called by subclasses in order to mark themselves as being done.
     */
    protected final void done() {
        // The listener is cleared after the callback, so each start notifies at most once.
        if (this._listener != null) {
            this._listener.onFinished(this);
            this._listener = null;
        }
    }

    static class VocalizerAudio extends SKPrompt {
        final private Vocalizer _vocalizer;
        final private String _text;
        private PlayerSink _player;

        VocalizerAudio(Vocalizer vocalizer, String text) {
            this._vocalizer = vocalizer;
            this._text = text;
        }

        @Override
        protected void onStart() {
            // Only the text is passed; the player's audio type follows whatever the generated
            // source reports.
            AudioSource<AudioChunk> source = this._vocalizer.generateTts(this._text, null, null);

            this._player = new SpeakerPlayerSink(source.getAudioType());
            this._player.connectAudioSource(source);
            this._player.startPlaying(new PlayerSink.Listener() {

                @Override
                public void onStarted(PlayerSink sink) {}

                @Override
                public void onStopped(PlayerSink sink) {
                    _player = null;
                    done();
                }

            });
        }

        @Override
        protected void onCancel() {
            // Cancelling only disconnects the source; the listener was already cleared, so no
            // finish is reported.
            if (this._player != null) {
                this._player.disconnectAudioSource();
                this._player = null;
            }
        }

    }

    /**
     * @category Prompt Factories
     */
    public static class MediaAudio extends SKPrompt {
        public MediaAudio(AssetFileDescriptor asset) {
        }

        @Override
        protected void onStart() {
            Logger.error(this, "Audio prompts not implemented");
            this.done();
        }

        @Override
        protected void onCancel() {
        }

    }

    /**
     * @category Prompt Factories
     */
    public static class SourceAudio extends SKPrompt {
        private final AudioSource<AudioChunk> _source;
        private PlayerSink _player;

        public SourceAudio(AudioSource<AudioChunk> source) {
            this._source = source;
        }

        @Override
        protected void onStart() {
            this._player = new SpeakerPlayerSink(this._source.getAudioType());
            this._player.connectAudioSource(this._source);
            this._player.startPlaying(new PlayerSink.Listener() {

                @Override
                public void onStarted(PlayerSink sink) {}

                @Override
                public void onStopped(PlayerSink sink) {
                    _player = null;
                    done();
                }

            });
        }

        @Override
        protected void onCancel() {
            if (this._player != null) {
                this._player.disconnectAudioSource();
                this._player = null;
            }
        }

    }

    /**
     * @category Prompt Factories
     */
    public static class Vibrate extends SKPrompt {

        private final int _duration;
        private Vibrator _vibrateService;
        private Handler _doneHandler;
        private Runnable _doneRunnable;

        public Vibrate(Context context, int duration) {
            // getSystemService may return null; onStart then finishes at once without vibrating.
            this._vibrateService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            this._duration = duration;
        }

        @Override
        protected void onStart() {
            if (this._vibrateService == null) {
                Logger.error(this, "Unable to get vibrator service");
                this.done();
                return;
            }

            // The same duration, in milliseconds, sets both the vibration and the delay, so done
            // fires when the vibration should end. The Handler is bound to the calling thread's
            // looper.
            this._vibrateService.vibrate(this._duration);

            this._doneHandler = new Handler();
            this._doneRunnable = new Runnable() {

                @Override
                public void run() {
                    _doneHandler = null;
                    _doneRunnable = null;
                    done();
                }

            };
            this._doneHandler.postDelayed(this._doneRunnable, this._duration);
        }

        @Override
        protected void onCancel() {
            // The service is dropped as well, so a later start of this instance takes the null
            // branch and finishes at once.
            if (this._vibrateService != null) {
                this._vibrateService.cancel();
                this._vibrateService = null;
            }

            if (this._doneHandler != null) {
                this._doneHandler.removeCallbacks(this._doneRunnable);
                this._doneHandler = null;
                this._doneRunnable = null;
            }
        }

    }

    /**
     * @category Prompt Factories
     */
    public static class Composite extends SKPrompt {
        /**
         * Sub-prompts are removed as they start, so a composite plays its list only once.
         */
        private final LinkedList<SKPrompt> _prompts;
        private SKPrompt _current;

        public Composite() {
            this._prompts = new LinkedList<SKPrompt>();
        }

        public void addPrompt(SKPrompt prompt) {
            this._prompts.add(prompt);
        }

        @Override
        protected void onStart() {
            // An empty composite finishes at once instead of calling remove on an empty list,
            // which would throw.
            if (this._prompts.isEmpty()) {
                Logger.warn(this, "Composite prompt is empty");
                this.done();
                return;
            }

            this.startNext();
        }

        @Override
        protected void onCancel() {
            // Clearing the list, and cancelling the current sub-prompt (which drops its listener),
            // stops the chain from continuing.
            this._prompts.clear();

            if (this._current != null) {
                this._current.cancel();
                this._current = null;
            }
        }

        private void startNext() {
           // Requires a non-empty list; both callers check this before calling.
           this._current = this._prompts.remove();
           this._current.start(new SKPrompt.Listener() {

                public void onFinished(SKPrompt sub) {
                    _current = null;
                    if (_prompts.isEmpty()) {
                        done();
                    } else {
                        startNext();
                    }
                }

           });
        }

    }

}
