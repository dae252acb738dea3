// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client2.sdk.components.resource.nmas;

/** A parameter made by NMASResource, to send with Command.sendParam. */
public interface Parameter {
}
