package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;

import java.util.LinkedList;

/** The text to speak; the audio the cloud sends back comes out of getAudioSource(). */
public class TTSParam extends DictionaryParam {
    private final AudioType _audioType;
    private final Source _source = new Source();

    public TTSParam(String name, Data.Dictionary value, AudioType audioType) {
        super(name, value);
        _audioType = audioType;
    }

    public AudioSource<AudioChunk> getAudioSource() {
        return _source;
    }

    @Override
    protected void send(CommandContext context) throws Exception {
        context.sendTTSParam(getName(), getValue(), _source);
    }

    private final class Source extends AudioSource<AudioChunk> implements NMTAudioSink {
        private final LinkedList<AudioChunk> _chunks = new LinkedList<AudioChunk>();
        private boolean _closed;

        @Override
        public void addAudioBuf(byte[] buffer, int offset, int length, boolean last) {
            if (buffer != null && length > 0) {
                byte[] b = new byte[length];
                System.arraycopy(buffer, offset, b, 0, length);
                synchronized (this) {
                    _chunks.add(new AudioChunk(_audioType, b));
                }
                notifyChunksAvailable();
            }
            if (last) {
                _closed = true;
                notifySourceClosed();
            }
        }

        @Override
        public AudioType getAudioType() {
            return _audioType;
        }

        @Override
        public boolean isActive() {
            return !_closed || !isEmpty();
        }

        @Override
        protected synchronized AudioChunk getAudioChunk() {
            return _chunks.poll();
        }

        @Override
        public synchronized int getChunksAvailable() {
            return _chunks.size();
        }
    }
}
