// Stand-in: the Vocalizer Automotive TTS engine is a native library of the vendor that is not in the
// tree and cannot be had. It finds no voice models and loads nothing, so the vocalizer reports
// every load as failed.
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.List;

class NativeVocalizerAutomotiveImpl implements NativeVocalizer {
    NativeVocalizerAutomotiveImpl(FileManager fileManager) {
    }

    @Override
    public void cancel() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void enableVocalizerVerboseLogging(boolean verboseEnabled) {
    }

    @Override
    public AudioType init(String model, String voice, int rate, int gender) {
        Logger.error(this, "Vocalizer Automotive engine not available");
        return null;
    }

    @Override
    public boolean speak(String text, boolean enforceTextAsDisplay, int rate, int pitch, int volume,
            int chunkSizeMillis, SpeakListener listener) {
        return false;
    }

    @Override
    public boolean loadResource(String name, String sgmFile) {
        return false;
    }

    @Override
    public void releaseResource(String name) {
    }

    @Override
    public boolean listAvailableModels(List<VocalizerModelJni> models) {
        return false;
    }
}
