/*
 * Java side of a native Opus codec loaded from the opus_jni library, kept as one shared instance.
 * Creating the class loads the library and opens the codec with the default field values. Encode
 * and Decode copy data through scratch buffers around the native calls, each offset by 12 bytes.
 * adjustBitrate closes the native state and opens it again, so encoding and decoding calls must
 * not run while it is reopening.
 */
package com.galvonex.codecs;

import com.norvato.tlsipsdk.util.Log;

public class Opus {
	private static final String TAG = "SipSDK_Codec_Opus";

    public static final int MODE_VOIP = 2048;
    public static final int MODE_AUDIO = 2049;
    public static final int MODE_LOW_DELAY = 2051;
    public static final int SAMPLING_RATE_8 = 8000;
    public static final int SAMPLING_RATE_12 = 12000;
    public static final int SAMPLING_RATE_16 = 16000;
    public static final int SAMPLING_RATE_24 = 24000;
    public static final int SAMPLING_RATE_48 = 48000;
    public static final int FRAME_SIZE_20 = 20; // 20 milliseconds
    public static final int FRAME_SIZE_40 = 40; // 40 milliseconds
    public static final int FRAME_SIZE_60 = 60; // 60 milliseconds
	
	/**
	 * These fields supply the arguments for the constructor's first native open call, and
	 * adjustBitrate reuses fec, dtx and cbr.
	 */
	public int    samplerate = 48000; 	  //      8000, 12000, 16000, 24000, 48000
	public float  frame_size = 0.0f;
	public int    mode       = MODE_AUDIO; 
	public int    framesize  = FRAME_SIZE_20;
	/**
	 * 8 * 64000 gives a starting value of 512000.
	 */
	public int    maxBitRate = 8 * 64000;
	public boolean fec       = false;
	public boolean dtx       = false;
	public boolean cbr       = false;

	
	 private native int open(int samplerate, int channels, int framesize_millisecond, int bitrate,  
	        		boolean fec, boolean dtx, boolean cbr);
	    
	    private native int encode(short[] in_pcm, int in_offset, byte[] encoded, int out_offset);
	    
	    private native int decode(byte[] in_opus, short[] out_pcm, int offset);
	    
	    private native void cleanup();
	    
	    private static final Opus INSTANCE;     

	    /**
	     * All failures, UnsatisfiedLinkError included, are caught here, so the instance always
	     * exists; if the library did not load, later native calls throw UnsatisfiedLinkError.
	     */
	    private Opus() {  
	         try{
	        	   Log.d(TAG, "Befor Load opus_jni lib.");
	               System.loadLibrary("opus_jni");
	               Log.d(TAG, "After Load opus_jni lib.");
	               // A nonzero result from the native open is only logged, and construction goes
	               // on.
	               int open_res = open(samplerate, mode, framesize, maxBitRate, fec, dtx, cbr);	               
	               Log.d(TAG, open_res != 0 ? "open opus fail.":"open opus success.");
	         }catch(Throwable t) {
	               t.printStackTrace();
	         }
	    }
	    
	    static {
	    	// Built in the static initializer, so the library loads the first time the class is
	    	// used.
	    	INSTANCE = new Opus();
	    }

	    public static Opus instance() {
	            return INSTANCE;
	    }
	    
	    public int Open(int _sampleRate, int _channelCount, int _frames, int _maxBitRate, boolean _fec, boolean _dtx, boolean _cbr) {
	        return open(_sampleRate, _channelCount, _frames, _maxBitRate, _fec, _dtx, _cbr);
	    }

	    /**
	     * Use this function for encoding pcm to opus and return opus
	     * @param PCMAudio pcm data to encode
	     * @return Opus data
	     */
	    public byte[] Encode(short[] PCMAudio) {
	        // The output buffer holds as many bytes as the input has samples; the input array
	        // length is also passed as the native output offset.
	        byte[] encoded = new byte[PCMAudio.length];
	        int encodedBytes = encode(PCMAudio, 0, encoded, PCMAudio.length);
	        byte[] tempBytes = new byte[encodedBytes];
	        // The result starts 12 bytes into the buffer. For example, if encode reports 80 bytes,
	        // encoded[12..91] becomes the returned 80-byte array.
	        System.arraycopy(encoded, 12, tempBytes, 0, encodedBytes);
	        return tempBytes;
	    }

	    /**
	     * Use this function for decoding opus to pcm and return pcm
	     * @param opusData Opus to decode
	     * @param  out_pcm pcm frame_size
	     * @return PCMaudio
	     */
	    public short[] Decode(byte[] opusData, int out_pcm) {
	        short[] PCMAudio = new short[out_pcm];
	        // Twelve leading zero bytes are added, so the payload sits at the same 12-byte offset
	        // that Encode reads from.
	        byte[] tempData = new byte[opusData.length+12];
	        System.arraycopy(opusData, 0, tempData, 12, opusData.length);
	        // The native return value is ignored, and the array comes back at its full out_pcm
	        // length whatever was decoded.
	        decode(tempData, PCMAudio, opusData.length);
	        return PCMAudio;
	    }

	    /**
	     * Releases the native codec state
	     */
	    public void Close() {
	        cleanup();
	    }
	    
	    public int adjustBitrate(int bitrate) {
	    	
			Log.d(TAG, "current bitrate: " + maxBitRate);
			Log.d(TAG, "adjustBitrate: " + bitrate);

	  	    maxBitRate = bitrate;
	  	    // The old native state is released before the new open; the return value is that
	  	    // open's result.
	  	    Close();
	  	    return Open(SAMPLING_RATE_48, MODE_AUDIO, 960, maxBitRate, fec, dtx, cbr);
	    }
}
