/*
 * Feeds RTP H.264 payloads to an Android MediaCodec decoder that renders onto a Surface.
 * decodePacket discards packets until an SPS or STAP-A packet arrives, which puts parameter sets
 * in band before any slice. SPS and STAP-A units are checked for resolution changes, which are
 * reported to listeners. Other packets are reassembled by the shared RtpH264Parser and queued only
 * once complete. feedBuffer queues one unit per call and then releases every ready output frame to
 * the surface. Each packet goes back to PacketPool once its payload has been copied.
 */
package com.norvato.tlsipsdk.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.norvato.tlsipsdk.communication.CallSession;
import com.norvato.tlsipsdk.communication.PacketPool;
import com.norvato.tlsipsdk.communication.RtpPacket;
import com.norvato.tlsipsdk.object.VideoState;
import com.norvato.tlsipsdk.session.SipController;
import com.norvato.tlsipsdk.session.SipController2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoDecoder {

    private final String mimeType = "video/avc";
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    private static final String CSD_0_KEY = "csd-0";
    private static final String CSD_1_KEY = "csd-1";
    private final String logTag = "VideoDecoder";
    private MediaCodec codec;
    MediaFormat format;
    private CallSession callSession;
    Surface surface;
    private boolean debug = false;

    /**
     * initDecoder runs before the timeouts are set, so for device models starting with "DMS" the
     * 10000 µs input wait applies only to later feedBuffer calls.
     */
    public VideoDecoder(CallSession callSession, Surface surface , int width , int height){
        this.callSession = callSession;
        this.surface = surface;
        initDecoder(width ,height);

        if (android.os.Build.MODEL.startsWith("DMS")) {
            inputTimeoutUs = 10000;
            outputTimeoutUs = 100;
        }
    }

    /**
     * The SPS and PPS become codec-specific data; ByteBuffer.wrap shares the arrays rather than
     * copying them.
     */
    private MediaFormat createFormat(byte[] sps, byte[] pps, int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setByteBuffer(CSD_0_KEY, ByteBuffer.wrap(sps));
        format.setByteBuffer(CSD_1_KEY, ByteBuffer.wrap(pps));

        return format;
    }
    /**
     * Setting codec to null lets a second release call do nothing.
     */
    public void release(){
        try {
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    boolean configured = false;
    RtpH264Parser parser = new RtpH264Parser();

    /**
     * The format carries only the size and no codec-specific data, so the decoder depends on SPS
     * and PPS arriving in the stream, which decodePacket's wait for type 7 or 24 provides.
     */
    public void initDecoder(int width , int height) {
        format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);


        try {
            codec = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        codec.configure(format, surface, null, 0);
        if (debug) Log.e(logTag, "webrtc MediaFormat.createVideoFormat: w:" + format.getInteger("width") + ",h:" + format.getInteger("height"));

        codec.start();

        configured = true;
    }

    /**
     * Waits up to inputTimeoutUs for an input slot. On IllegalStateException the codec is released
     * and rebuilt with the stored format and surface. A negative index drops the unit. After
     * queueing, with the latest RTP timestamp as presentation time, it drains output until
     * dequeueOutputBuffer returns a negative code, rendering each frame.
     */
    public void feedBuffer(NalUnit data) {
        try {
            int index = 0;
            try {
                index =codec.dequeueInputBuffer(inputTimeoutUs);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(logTag ,"mediaCodec.dequeueInputBuffer IllegalStateException "+e.getMessage());
                release();
                try {
                    codec= MediaCodec.createDecoderByType(MIME_TYPE);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                codec.configure(format,surface, null, 0);
                Log.e(logTag, "MediaFormat.createVideoFormat: w:" + format.getInteger("width") + ",h:" + format.getInteger("height"));
                codec.start();

            }
            if (index >= 0) {
                if (debug) Log.e(logTag,"Get queueInputBuffer!! index = " +index);

                inputBuffers = codec.getInputBuffers();
                inputBuffer = inputBuffers[index];
                ((Buffer) inputBuffer).clear();
                if (debug) Log.e(logTag, "decodeBuffer.size  = " + data.length);
                inputBuffer.put(data.data, 0, data.length);

                // The timestamp is the RTP value stored by decodePacket, passed unchanged.
                codec.queueInputBuffer(index, 0, data.length, timestamp, 0);
                inputCount++;

                int outIndex = codec.dequeueOutputBuffer(bufferInfo, outputTimeoutUs);
                while (outIndex >= 0) {
                    codec.releaseOutputBuffer(outIndex, true);
                    outIndex = codec.dequeueOutputBuffer(bufferInfo, outputTimeoutUs);
                }
            } else {
                if (debug) Log.e(logTag,"Get queueInputBuffer!! -111" + " index = " +index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    int inputCount = 0;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    ByteBuffer[] inputBuffers = null;
    ByteBuffer inputBuffer = null;
    long inputTimeoutUs = 100;
    long outputTimeoutUs = 100;
    /**
     * Aliases the parser's shared nalBuffer, so its contents change on the next parser.decode
     * call.
     */
    NalUnit pendingBuffer = null;
    long timestamp = 0;
    /**
     * Set to false on the first type 7 or type 24 packet and never set back to true by this code.
     */
    boolean waitingForConfig = true;
    boolean resetPending = false;
    public void decodePacket(RtpPacket packet) {

        int type = RtpH264Parser.getNalType(packet.getPayload());

        if (waitingForConfig) {
            if (type == 24 || type == 7) {
                waitingForConfig = false;
            } else {
                Log.e(logTag ,"skip First Frame not 7 or 24 , decode type  = " + type);
                PacketPool.recycle(packet);
                return;
            }
        }
        if (type == 7) {
            //SPS
            pendingBuffer = parser.decode(packet);
            //wrap data
            timestamp = packet.getTimestamp();
            PacketPool.recycle(packet);
            try {
                // Element 0 goes to setHeight and setVideoWidth, element 1 to setWidth and
                // setVideoHeight. A notification fires only when this pair differs from the stored
                // one. A parse failure is logged and the SPS is still fed.
                int[] spsArray =  H264SpsParser.parseResolution(pendingBuffer.data);
                if (spsArray != null) {
                    if (parser.getHeight() != spsArray[0] || parser.getWidth() != spsArray[1]) {
                        parser.setHeight(spsArray[0]);
                        parser.setWidth(spsArray[1]);

                        VideoState videoState = new VideoState();
                        videoState.setCallID(callSession.getCallInfo().getCallId());
                        videoState.setVideoNotify(true);
                        videoState.setVideoWidth(spsArray[0]);
                        videoState.setVideoHeight(spsArray[1]);

                        SipController2.sipClient.notifyVideoStateListeners(videoState);
                    }
                }
                Log.i(logTag, "H264 Width size : "+parser.getHeight() +" , H264 Height size : "+ parser.getWidth());
            } catch (Exception e) {
                Log.i(logTag ,"H264 getSizeFromSps error!!");
                e.printStackTrace();
            }

            //feed buffer
            feedBuffer(pendingBuffer);

        }
        else if (type == 24) {
            //STAP_A 分割成兩個buffer
            stapBuffers = parser.splitStapA(packet);
            timestamp = packet.getTimestamp();
            PacketPool.recycle(packet);
            // Both units are required; otherwise the packet, already recycled, is dropped with
            // nothing fed.
            if (stapBuffers[0] == null || stapBuffers[1] == null) {
                return;
            }
            // Only the first unit is parsed for resolution, on the assumption that it holds the
            // SPS.
            int[] spsArray =  H264SpsParser.parseResolution(stapBuffers[0].data);
            if (spsArray != null) {
                if (parser.getHeight() != spsArray[0] || parser.getWidth() != spsArray[1]) {
                    parser.setHeight(spsArray[0]);
                    parser.setWidth(spsArray[1]);

                    VideoState videoState = new VideoState();
                    videoState.setCallID(callSession.getCallInfo().getCallId());
                    videoState.setVideoNotify(true);
                    videoState.setVideoWidth(spsArray[0]);
                    videoState.setVideoHeight(spsArray[1]);

                    SipController2.sipClient.notifyVideoStateListeners(videoState);
                }
            }
            byte[] buf1 = Arrays.copyOfRange(stapBuffers[0].data, 0, stapBuffers[0].length);

            byte[] buf2 = Arrays.copyOfRange(stapBuffers[1].data, 0, stapBuffers[1].length);

            // Both units are queued one after the other with the same timestamp.
            feedBuffer(stapBuffers[0]);
            feedBuffer(stapBuffers[1]);
        } else {
            //other type
            pendingBuffer = parser.decode(packet);
            // Null means the unit is not complete yet; the parser has already copied the payload,
            // so the packet can go back to the pool.
            if (pendingBuffer == null) {
                PacketPool.recycle(packet);
                return;
            }

            //wrap data
            timestamp = packet.getTimestamp();
            PacketPool.recycle(packet);
            //feed buffer
            feedBuffer(pendingBuffer);
        }
    }

    /**
     * Replaces any existing codec with one configured from explicit SPS and PPS instead of relying
     * on in-band parameter sets.
     */
    public void initWithCsd(byte[] sps, byte[] pps, int width, int height) {
        release();
        try {
            codec = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        format = createFormat(sps, pps, width, height); // 自定義一個返回 MediaFormat 的函數
        codec.configure(format, surface, null, 0);
        if (debug) Log.e(logTag ,"webrtc MediaFormat.createVideoFormat: w:" + format.getInteger("width") + ",h:" + format.getInteger("height"));

        codec.start();

        configured = true;
    }
     /**
      * Replaced by each splitStapA call; entries are fresh units, not the parser's shared buffer.
      */
     NalUnit[] stapBuffers = new NalUnit[2];

}
