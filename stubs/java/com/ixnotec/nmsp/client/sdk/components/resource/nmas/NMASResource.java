// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence;
import com.ixnotec.nmsp.client.sdk.components.general.NMSPAudioSink;
import com.ixnotec.nmsp.client.sdk.components.resource.common.ResourceException;

/** A gateway resource for NMAS commands, and the factory of their parameters and PDX values. */
public interface NMASResource {
    Command createCommand(PDXCommandListener listener, String commandName, String clientVersion, String language,
            String carrier, String model, Dictionary parameters, int flag) throws ResourceException;

    Dictionary createPDXDictionary();

    Sequence createPDXSequence();

    AudioParam createPDXAudioParam(String name);

    Parameter createPDXDictParam(String name, Dictionary value);

    Parameter createPDXTextParam(String name, String text);

    Parameter createPDXChoiceParam(String name, String choice);

    Parameter createPDXDataParam(String name, byte[] data);

    Parameter createPDXSeqStartParam(String name, Dictionary value);

    Parameter createPDXSeqChunkParam(String name, Dictionary value);

    Parameter createPDXSeqEndParam(String name, Dictionary value);

    Parameter createPDXTTSParam(String name, Dictionary value, NMSPAudioSink audioSink);
}
