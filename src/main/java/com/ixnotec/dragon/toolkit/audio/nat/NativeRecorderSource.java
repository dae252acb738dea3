/*
 * Pulls 16-bit samples from a native recorder into RecorderSource. Starting creates one recorder
 * and a Handler runnable that, every half buffer duration, reads and forwards each ready chunk
 * until none is left. Stopping drains what remains, then stops and releases the recorder and
 * reports the source closed.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * Records audio from a platform native audio input.
 */
/* package */class NativeRecorderSource extends RecorderSource<AudioChunk> {

    NativeRecorderSource(AudioType audioType, NativeAudio audio, NMTHandler handler) {
        super(audioType, handler);

        _audio = audio;
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        final boolean ret = (audioType.encoding == AudioType.Encoding.PCM_16 && audioType.frequency == 16000);

        return ret;
    }

    @Override
    protected boolean startRecordingInternal(AudioType audioType) {
        if (_recorder != null) {
            Logger.error(this, "Recorder already active");
            return false;
        }
        final NativeAudio.Recorder recorder = _audio.createRecorder(audioType.frequency);
        if (recorder == null) {
            return false;
        }
        _recorder = recorder;
        final int bufferSizeMs = recorder.getBufferSizeMs();
        final Handler handler = new Handler();
        final Runnable recorderPolledRunnable = new Runnable() {
            @Override
            public void run() {
                for (;;) {
                    // Comparing against the captured recorder lets a poll posted for an earlier
                    // session exit once stopRecording or a new start has replaced _recorder.
                    if (recorder != _recorder) {
                        // startRecording / stopRecording while executing
                        // handler.
                        break;
                    } else {
                        final AudioChunk chunk = _recorder.read();
                        if (chunk != null) {
                            if (!_started) {
                                _started = true;
                                handleStarted();
                            }
                            handleNewAudio(chunk);
                        }
                        if (chunk == null) {
                            if (_recording) {
                                // audio source should have a chunk available shortly
                            	handler.postDelayed(this, bufferSizeMs/2);
                            }
                            break;
                        }
                    }
                }
            }
        };
        
        _recorder.start();
        // The runnable runs later on this thread's Looper, so _recording is already set when the
        // first poll checks it.
        handler.postDelayed(recorderPolledRunnable, bufferSizeMs/2);
        _recording = true;
        return true;
    }

    @Override
    protected void stopRecordingInternal() {
        if (!_recording) return;
        // Reads until the recorder returns null, so samples captured before the stop are still
        // delivered before the source closes.
        for (;;) {
            final AudioChunk lastChunk = _recorder.read();
            if (lastChunk != null) {
                handleNewAudio(lastChunk);
            }
            if (lastChunk == null) {
                break;
            }
        }

        _recorder.stop();
        _recorder.release();
        // Clearing _recorder also makes any pending poll exit at its identity check.
        _recorder = null;
        _recording = false;
        handleSourceClosed();
    }

    private boolean _recording;
    private NativeAudio.Recorder _recorder;
    private boolean _started;

    private final NativeAudio _audio;

}
