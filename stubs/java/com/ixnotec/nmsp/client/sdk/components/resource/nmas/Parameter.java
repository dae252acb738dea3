// Stand-in: the vendor part this names is not in the tree and cannot be had; only the members the toolkit calls.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

public interface Parameter {
}
