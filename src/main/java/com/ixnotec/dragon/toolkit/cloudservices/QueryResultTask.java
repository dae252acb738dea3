/*
 * Delivers a command's query result to the transaction: run() takes the result held by the given
 * runnable, casts it to the QueryResult type of the SDK path selected by the owning context's
 * newCop() flag, converts it to a dictionary and passes it to the current state's queryResult.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.cloudservices.util.PdxConverter;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryResult;

class QueryResultTask implements Runnable {
    final CommandContextImpl$1PDXQueryResultReturnedRunnable runnable;
    QueryResultTask(CommandContextImpl$1PDXQueryResultReturnedRunnable cthis){
        runnable = cthis;
    }

    @Override
    public void run(){
        if(!runnable.this$0._config.newCop()) {
            runnable.this$0._tran.currentState().queryResult(PdxConverter.dictionaryFromPdx(
                    (QueryResult) runnable._result));
        } else {
            runnable.this$0._tran.currentState().queryResult(PdxConverter.dictionaryFromPdx(
                    (com.ixnotec.nmsp.client2.sdk.components.resource.nmas.QueryResult) runnable._result));
        }
    }
}
