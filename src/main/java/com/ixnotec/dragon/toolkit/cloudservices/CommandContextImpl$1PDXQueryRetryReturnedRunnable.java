package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.cloudservices.util.PdxConverter;
import com.ixnotec.dragon.toolkit.core.data.Data;

/** Hands a retry request (a PDX dictionary of either client generation) to the transaction, on the main thread. */
class CommandContextImpl$1PDXQueryRetryReturnedRunnable implements Runnable {
    final CommandContextImpl this$0;
    private final Object _value;

    CommandContextImpl$1PDXQueryRetryReturnedRunnable(CommandContextImpl context, Object value) {
        this$0 = context;
        _value = value;
    }

    @Override
    public void run() {
        final Data.Dictionary dict = this$0._config.newCop()
                ? PdxConverter.dictionaryFromPdx((com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary) _value)
                : PdxConverter.dictionaryFromPdx((com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary) _value);
        this$0._mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                this$0._tran.currentState().queryRetry(dict);
            }
        });
    }
}
