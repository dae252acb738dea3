// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

public interface Command {
    void sendParam(Parameter param);

    void end();
}
