/*
 * Carries one interpreted recognition and the list of slots needing updates. The public
 * constructor asks the given combiner to merge the local and cloud interpretations and keeps what
 * it returns. A subclass can instead hand a result straight to the protected constructor.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;

import java.util.Collections;
import java.util.List;

/** The combined result of a local and a cloud recognition. */
public class HybridRecognitionResult {
    private final InterpretedRecognition _result;
    private final List<String> _updateRequiredList;

    public HybridRecognitionResult(InterpretedRecognition localResult, InterpretedRecognition cloudResult,
            InterpretedRecognitionCombiner combiner, List<String> updateRequiredList) throws InterpretException {
        // An InterpretException from combine propagates, so no result object exists when combining
        // fails.
        this(combiner.combine(localResult, cloudResult), updateRequiredList);
    }

    protected HybridRecognitionResult(InterpretedRecognition result, List<String> updateRequiredList) {
        _result = result;
        // A null list becomes an immutable empty list, so getUpdateRequiredList never returns
        // null.
        _updateRequiredList = updateRequiredList == null ? Collections.<String>emptyList() : updateRequiredList;
    }

    public InterpretedRecognition getResult() {
        return _result;
    }

    /** Word slots whose content the cloud says is out of date. */
    public List<String> getUpdateRequiredList() {
        return _updateRequiredList;
    }
}
