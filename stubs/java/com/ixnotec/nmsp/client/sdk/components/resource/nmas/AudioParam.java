// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

public interface AudioParam extends Parameter {
    /** Streams audio; a null buffer with last set ends the stream. */
    void addAudioBuf(byte[] buffer, int offset, int length, boolean last);
}
