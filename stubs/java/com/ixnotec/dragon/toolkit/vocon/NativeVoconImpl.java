// Stand-in: the VoCon recognition engine is a native library of the vendor that is not in the tree
// and cannot be had. Every start fails, which VoconRecognizerBase reports as VoconError.ENGINE_ERROR.
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.List;

class NativeVoconImpl {
    static final int EVENT_NONE = 0;
    static final int EVENT_START_OF_SPEECH = 1;
    static final int EVENT_END_OF_SPEECH = 2;

    NativeVoconImpl(FileManager fileManager) {
    }

    /** Loads the context files and starts recognizing. */
    boolean startRecognition(List<String> contextFiles) {
        Logger.error(this, "VoCon engine not available");
        return false;
    }

    boolean startSpeechDetection() {
        Logger.error(this, "VoCon engine not available");
        return false;
    }

    /** Takes audio; returns an EVENT_* code. */
    int processAudio(short[] audio) {
        return EVENT_NONE;
    }

    float getEnergyLevel() {
        return 0f;
    }

    /** Ends the recognition; its results, or null on failure. */
    List<VoconResult> stop(boolean cancel) {
        return null;
    }

    void release() {
    }
}
