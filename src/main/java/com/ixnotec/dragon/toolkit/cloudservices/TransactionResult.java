/*
 * Pairs the result dictionary with the final flag that Transaction.State.queryResult worked out;
 * the listener also gets the same flag as a separate argument.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** A query result of a cloud command; the last one of a command is final. */
public class TransactionResult {
    private final Data.Dictionary _contents;
    private final boolean _final;

    public TransactionResult(Data.Dictionary contents, boolean isFinal) {
        _contents = contents;
        _final = isFinal;
    }

    public Data.Dictionary getContents() {
        return _contents;
    }

    public boolean isFinal() {
        return _final;
    }
}
