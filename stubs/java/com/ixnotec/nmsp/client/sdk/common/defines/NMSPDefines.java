// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client.sdk.common.defines;

public final class NMSPDefines {
    /** Audio codecs of the gateway protocol. */
    public enum Codec {
        PCM_16_8K, PCM_16_16K, SPEEX_8K, SPEEX_16K, OPUS_8K, OPUS_16K, ULAW, MS_GSM_FR, AMR_00, AMR_01, AMR_02, AMR_03, AMR_04, AMR_05, AMR_06, AMR_07, MP3_8KBPS, MP3_16KBPS, MP3_24KBPS, MP3_32KBPS, MP3_40KBPS, MP3_48KBPS, MP3_56KBPS, MP3_64KBPS, MP3_80KBPS, MP3_96KBPS, MP3_112KBPS, MP3_128KBPS, MP3_144KBPS, MP3_160KBPS
    }

    private NMSPDefines() {
    }
}
