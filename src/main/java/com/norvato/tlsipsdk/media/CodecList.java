/*
 * Static registry of one instance per supported codec, indexed by name and by RTP payload type.
 * Both maps are built once at class load from the current getName and getPayloadType values. Later
 * changes to a codec's name or payload type are not reflected in the lookups.
 */
package com.norvato.tlsipsdk.media;

import com.norvato.tlsipsdk.a.codec.IlbcCodec;
import com.norvato.tlsipsdk.a.codec.OpusCodec;
import com.norvato.tlsipsdk.a.codec.PcmaCodec;
import com.norvato.tlsipsdk.a.codec.PcmuCodec;
import com.norvato.tlsipsdk.a.codec.Vp8Codec;
import com.norvato.tlsipsdk.video.H264Settings;

import java.util.HashMap;
import java.util.Vector;

public class CodecList {
	private static String tag="SipSDK_CodecList";
	@SuppressWarnings("serial")
	private static final Vector<Codec> codecs = 
		new Vector<Codec>() {
		{
			add(new PcmaCodec());
			add(new PcmuCodec());
			add(new OpusCodec());
			add(new Vp8Codec());
			add(new IlbcCodec());
			add(new H264Settings());
		}
	};
	
	private final static HashMap<Integer, Codec> codecsByPayloadType;
	private final static HashMap<String, Codec> codecsByName;
	
	
	static {
		final int length = codecs.size();
		codecsByPayloadType = new HashMap<Integer, Codec>(length);
		codecsByName = new HashMap<String, Codec>(length);
		for (final Codec c : codecs) {
			// If two codecs share a name or payload type, the later one in the list replaces the
			// earlier one in that map.
			codecsByName.put(c.getName(), c);
			codecsByPayloadType.put(c.getPayloadType(), c);
		}
	}

	public static Codec getByPayloadType(final int payloadType) {
		return codecsByPayloadType.get(payloadType);
	}

	public static Codec getByName(final String name) {
		// The query is uppercased but the keys were stored as given, so only codecs registered
		// with uppercase names can match; a null name throws NullPointerException.
		return codecsByName.get(name.toUpperCase());
	}

}
