/*
 * Converts the error dictionary in the constructor, on the calling thread. It later hands the
 * dictionary to State.queryError, which ends the transaction with a QUERY error.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** Hands a query error (a PDX dictionary of either client generation) to the transaction, on the main thread. */
class CommandContextImpl$1PDXQueryErrorReturnedRunnable extends PdxCallbackRunnable {
    private final Data.Dictionary _dict;

    CommandContextImpl$1PDXQueryErrorReturnedRunnable(CommandContextImpl context, Object value) {
        super(context);
        _dict = dictionaryFromPdx(value);
    }

    @Override
    void deliver(Transaction.State state) {
        state.queryError(_dict);
    }
}
