// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

import java.util.Vector;

public interface NMASResourceListener {
    void PDXCommandCreated(String sessionId);

    void PDXCreateCommandFailed(short reason);

    void getParameterCompleted(short transactionId, Vector parameters, long requestId);

    void getParameterFailed(short transactionId, short reason, long requestId);

    void resourceUnloaded(short reason);

    void setParameterCompleted(short transactionId, Vector parameters, long requestId);

    void setParameterFailed(short transactionId, short reason, long requestId);

}
