/*
 * Converts the retry dictionary in the constructor. It later hands it to State.queryRetry, which
 * ends the transaction with a RETRY error carrying the server's code, text and prompt.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** Hands a retry request (a PDX dictionary of either client generation) to the transaction, on the main thread. */
class CommandContextImpl$1PDXQueryRetryReturnedRunnable extends PdxCallbackRunnable {
    private final Data.Dictionary _dict;

    CommandContextImpl$1PDXQueryRetryReturnedRunnable(CommandContextImpl context, Object value) {
        super(context);
        _dict = dictionaryFromPdx(value);
    }

    @Override
    void deliver(Transaction.State state) {
        state.queryRetry(_dict);
    }
}
