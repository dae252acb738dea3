// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client.sdk.oem;

/** The SDK's message system on the platform; only its name tags the SDK's log. */
public class MessageSystemOEM {
}
