// Stand-in: the Speex decoder is native code of the vendor's engine, not in the tree and not to be had.
// It decodes nothing: it passes no audio on, and closes when its source closes.
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

public class SpeexDecoderPipe extends SimplePipe<AudioChunk> {
    @Override
    public AudioType getAudioType() {
        return AudioType.PCM_16k;
    }

    @Override
    protected AudioChunk processChunk(AudioChunk in) {
        Logger.warn(this, "Speex decoder not available");
        return null;
    }

    public void release() {
    }
}
