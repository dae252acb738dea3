// Stand-in: the Speex encoder is native code of the vendor's engine, not in the tree and not to be had.
// It encodes nothing: it takes its source's PCM and passes no audio on, and closes when its source closes.
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

public class SpeexEncoderPipe extends SimplePipe<AudioChunk> {
    public SpeexEncoderPipe() {
    }

    public SpeexEncoderPipe(int vad, int complexity, int quality, int vbr, int vbrQuality, int dtx,
            int speechDetectionMs, int denoise, int agcLevel) {
    }

    @Override
    public AudioType getAudioType() {
        return AudioType.SPEEX_WB;
    }

    @Override
    protected AudioChunk processChunk(AudioChunk in) {
        Logger.warn(this, "Speex encoder not available");
        return null;
    }

    public void release() {
    }
}
