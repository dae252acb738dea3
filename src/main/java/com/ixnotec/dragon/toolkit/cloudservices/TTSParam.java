/*
 * Sends a text dictionary as a TTS parameter and passes its own Source as the sink. The audio the
 * command delivers is therefore queued in the same object that getAudioSource hands to readers.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.QueuedAudioSource;
import com.ixnotec.dragon.toolkit.core.data.Data;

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

    private final class Source extends QueuedAudioSource<AudioChunk> implements NMTAudioSink {
        @Override
        public void addAudioBuf(byte[] buffer, int offset, int length, boolean last) {
            if (buffer != null && length > 0) {
                // Copies the given slice into a fresh array, so the chunk does not share buffer
                // with the caller.
                byte[] b = new byte[length];
                System.arraycopy(buffer, offset, b, 0, length);
                addChunk(new AudioChunk(_audioType, b));
                notifyChunksAvailable();
            }
            // A last call closes the source even with no audio; e.g. a null buffer with last true
            // only closes.
            if (last) {
                setClosed(true);
                notifySourceClosed();
            }
        }

        @Override
        public AudioType getAudioType() {
            return _audioType;
        }
    }
}
