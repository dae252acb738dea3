/*
 * Unlike the other callbacks, keeps the raw result unconverted. It posts a QueryResultTask given
 * this object, whose fields are visible within the package.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/** Hands a query result from the NMSP thread to QueryResultTask, on the main thread. */
class CommandContextImpl$1PDXQueryResultReturnedRunnable implements Runnable {
    final CommandContextImpl this$0;
    final Object _result;

    CommandContextImpl$1PDXQueryResultReturnedRunnable(CommandContextImpl context, Object result) {
        this$0 = context;
        _result = result;
    }

    @Override
    public void run() {
        this$0._mainThreadHandler.post(new QueryResultTask(this));
    }
}
