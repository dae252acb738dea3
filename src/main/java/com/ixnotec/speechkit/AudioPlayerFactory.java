package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.FileNotFoundException;
import java.util.LinkedList;

/** Makes AudioPlayers that play on the speaker. */
public class AudioPlayerFactory {
    private static final AudioPlayerFactory INSTANCE = new AudioPlayerFactory();

    public static AudioPlayerFactory instance() {
        return INSTANCE;
    }

    public AudioPlayer buildAudioPlayer() {
        return new SpeakerAudioPlayer();
    }

    private static final class SpeakerAudioPlayer implements AudioPlayer {
        private final LinkedList<Audio> _queue = new LinkedList<Audio>();
        private Listener _listener;
        private boolean _started;
        private Audio _current;

        @Override
        public void setListener(Listener listener) {
            _listener = listener;
        }

        @Override
        public void enqueue(Audio audio) {
            _queue.add(audio);
            playNext();
        }

        @Override
        public void play() {
            _started = true;
            playNext();
        }

        private void playNext() {
            if (!_started || _current != null || _queue.isEmpty()) return;
            final Audio audio = _queue.removeFirst();
            final BurstFileRecorderSource source;
            try {
                source = audio.getBurstFileRecorderSource();
            } catch (FileNotFoundException e) {
                Logger.error(this, "Audio not found: " + e.getMessage());
                playNext();
                return;
            }
            _current = audio;
            SpeakerPlayerSink sink = new SpeakerPlayerSink(source.getAudioType());
            sink.connectAudioSource(source);
            source.startRecording();
            sink.startPlaying(new PlayerSink.Listener() {
                @Override
                public void onStarted(PlayerSink s) {
                    if (_listener != null) _listener.onBeginPlaying(SpeakerAudioPlayer.this, audio);
                }

                @Override
                public void onStopped(PlayerSink s) {
                    s.disconnectAudioSource();
                    _current = null;
                    if (_listener != null) _listener.onFinishedPlaying(SpeakerAudioPlayer.this, audio);
                    playNext();
                }
            });
        }
    }
}
