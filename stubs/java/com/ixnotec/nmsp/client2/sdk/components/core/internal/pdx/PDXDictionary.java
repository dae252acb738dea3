// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client2.sdk.components.core.internal.pdx;

import com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary;

/** The SDK's own dictionary type, as its MDS message callbacks hand it over. */
public interface PDXDictionary extends Dictionary {
}
