/*
 * Collects what CloudRecognizer needs to start one transaction: the command name, its settings,
 * the name for the audio parameter, a timeout in milliseconds and an ordered list of extra
 * parameters. Everything is fixed at construction except the parameter list, which grows through
 * addParam.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.core.data.Data;

import java.util.ArrayList;
import java.util.List;

/** A cloud recognition request: the command, its settings, its parameters and the audio parameter's name. */
public class RecogSpec {
    private final String _command;
    private final Data.Dictionary _settings;
    private final String _audioParam;
    private final int _timeoutMs;
    private final List<Param> _params = new ArrayList<Param>();

    public RecogSpec(String command, Data.Dictionary settings, String audioParam, int timeoutMs) {
        _command = command;
        _settings = settings;
        _audioParam = audioParam;
        _timeoutMs = timeoutMs;
    }

    public void addParam(Param param) {
        _params.add(param);
    }

    public String getCommand() {
        return _command;
    }

    public Data.Dictionary getSettings() {
        return _settings;
    }

    public String getAudioParam() {
        return _audioParam;
    }

    public int getTimeout() {
        return _timeoutMs;
    }

    /**
     * Returns the live list rather than a copy, so later changes through it or through addParam
     * alter this spec.
     */
    public List<Param> getParams() {
        return _params;
    }
}
