// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client2.sdk.components.resource.nmas;

import com.ixnotec.nmsp.client2.sdk.components.core.internal.pdx.PDXDictionary;

/** The nmsp.client generation's listener, with the MDS message callbacks added. */
public interface NMASResourceListener extends com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResourceListener {
    void sendMdsMessageStatus(int requestId, int statusCode);

    boolean receiveMdsMessageStatus(int statusCode, int numMDSDestinations, PDXDictionary pdxDictionary);
}
