/*
 * Holds the local result, the list of cloud results and any cloud error side by side, without
 * combining them. It passes a null combined result to HybridRecognitionResult, so getResult on
 * this type returns null and callers read the three getters instead. Construction fails unless a
 * local result or at least one cloud result is present.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

import java.util.List;

/** A hybrid result that keeps the raw local and cloud results, for the application to arbitrate. */
public class CompositeRecognitionResult extends HybridRecognitionResult {
    private final LocalRecognitionResult _localResult;
    private final List<CloudRecognitionResult> _cloudResults;
    private final CloudRecognitionError _cloudError;

    public CompositeRecognitionResult(LocalRecognitionResult localResult, List<CloudRecognitionResult> cloudResults,
            CloudRecognitionError cloudError, List<String> updateRequiredList) throws InterpretException {
        super(null, updateRequiredList);
        // A null local result together with a null or empty cloud list throws; one side alone is
        // enough, e.g. a null local result with one cloud result passes.
        if (localResult == null && (cloudResults == null || cloudResults.isEmpty())) {
            throw new InterpretException("Neither a local nor a cloud result");
        }
        _localResult = localResult;
        _cloudResults = cloudResults;
        _cloudError = cloudError;
    }

    public LocalRecognitionResult getLocalResult() {
        return _localResult;
    }

    public List<CloudRecognitionResult> getCloudResults() {
        return _cloudResults;
    }

    public CloudRecognitionError getCloudError() {
        return _cloudError;
    }
}
