/*
 * Bundles what a text-to-speech transaction needs: the command name and settings, the name and
 * contents dictionary of the parameter that carries the text, and the audio type the caller
 * expects back. All values are fixed at construction and only read through getters.
 */
package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;

/** A cloud TTS request: the command, its settings, the text parameter and the audio type to get back. */
public class TtsSpec {
    private final String _command;
    private final Data.Dictionary _settings;
    private final String _ttsParamName;
    /**
     * The parameter's contents are kept as the dictionary passed in, separate from the
     * command-level settings.
     */
    private final Data.Dictionary _ttsParamData;
    private final AudioType _audioType;

    public TtsSpec(String command, Data.Dictionary settings, String ttsParamName, Data.Dictionary ttsParamData,
            AudioType audioType) {
        _command = command;
        _settings = settings;
        _ttsParamName = ttsParamName;
        _ttsParamData = ttsParamData;
        _audioType = audioType;
    }

    public String getCommand() {
        return _command;
    }

    public Data.Dictionary getSettings() {
        return _settings;
    }

    public String getTtsParamName() {
        return _ttsParamName;
    }

    public Data.Dictionary getTtsParamData() {
        return _ttsParamData;
    }

    public AudioType getAudioType() {
        return _audioType;
    }

    /** No time limit: the transaction waits for the audio to end. */
    public int getTimeout() {
        // Zero is returned for every spec, whatever it was built with.
        return 0;
    }
}
