// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client2.sdk.components.resource.nmas;

public interface PDXCommandListener {
    void PDXCommandEvent(short event);

    void PDXQueryErrorReturned(QueryError error);

    void PDXQueryResultReturned(QueryResult result);

    void PDXQueryRetryReturned(QueryRetry retry);
}
