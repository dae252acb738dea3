/*
 * Each NMSP callback builds a subclass, with any PDX conversion done in its constructor. When run,
 * the subclass posts a second runnable to the main thread handler. Only there does deliver reach
 * the transaction's State, so all state changes happen on one thread.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.cloudservices.util.PdxConverter;
import com.ixnotec.dragon.toolkit.core.data.Data;

/** Hands a callback of the NMSP thread to the transaction's current state, on the main thread. */
abstract class PdxCallbackRunnable implements Runnable {
    final CommandContextImpl this$0;

    PdxCallbackRunnable(CommandContextImpl context) {
        this$0 = context;
    }

    /** Runs on the main thread. */
    abstract void deliver(Transaction.State state);

    @Override
    public void run() {
        this$0._mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The state is looked up when the post runs on the main thread, not when the
                // callback arrived.
                deliver(this$0._tran.currentState());
            }
        });
    }

    /** Reads a PDX dictionary of the client generation that the configuration selects. */
    final Data.Dictionary dictionaryFromPdx(Object value) {
        // value must be the dictionary type of the configured generation, or the cast throws
        // ClassCastException.
        return this$0._config.newCop()
                ? PdxConverter.dictionaryFromPdx((com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary) value)
                : PdxConverter.dictionaryFromPdx((com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary) value);
    }
}
