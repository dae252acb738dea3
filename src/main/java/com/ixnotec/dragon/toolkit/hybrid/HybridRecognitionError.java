/*
 * Collects the per-side failures of one hybrid recognition: a cloud recognizer error, an Elvis or
 * Vocon local recognizer error, and an interpretation exception for each side. Every field starts
 * null and is filled only by its setter, so a null getter means nothing of that kind was reported.
 * The setters are overloaded by argument type: passing an InterpretException records an
 * interpretation failure rather than a recognizer error.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.vocon.VoconError;

/** What went wrong on each side of a hybrid recognition: a recognizer error or an interpretation failure. */
public class HybridRecognitionError {
    private CloudRecognitionError _cloudError;
    private ElvisError _elvisError;
    private VoconError _voconError;
    private InterpretException _cloudInterpretException;
    private InterpretException _localInterpretException;

    public void setCloudError(CloudRecognitionError error) {
        _cloudError = error;
    }

    public void setCloudError(InterpretException e) {
        _cloudInterpretException = e;
    }

    public void setElvisError(ElvisError error) {
        _elvisError = error;
    }

    /**
     * Shares the local interpretation slot with setVoconError(InterpretException); whichever is
     * called last is what getLocalInterpretException returns.
     */
    public void setElvisError(InterpretException e) {
        _localInterpretException = e;
    }

    public void setVoconError(VoconError error) {
        _voconError = error;
    }

    public void setVoconError(InterpretException e) {
        _localInterpretException = e;
    }

    public CloudRecognitionError getCloudError() {
        return _cloudError;
    }

    public ElvisError getElvisError() {
        return _elvisError;
    }

    public VoconError getVoconError() {
        return _voconError;
    }

    public InterpretException getCloudInterpretException() {
        return _cloudInterpretException;
    }

    public InterpretException getLocalInterpretException() {
        return _localInterpretException;
    }
}
