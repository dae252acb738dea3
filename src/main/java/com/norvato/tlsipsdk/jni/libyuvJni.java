/*
 * Bridges Java to the native 'yuv' library, which is loaded once when the class is first
 * initialized. The public instance methods forward their arguments unchanged to private native
 * methods: an NV21-to-NV12 frame conversion that writes into a caller-supplied array, an encoder
 * resolution setter, and three getters that return strings produced natively. No state is kept on
 * the Java side, so every result comes from the native code.
 */
package com.norvato.tlsipsdk.jni;

import com.norvato.tlsipsdk.util.Log;

public class libyuvJni {
    // Loads the 'yuv' native library.
    static {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError, so
        // initializing this class fails and none of its methods can be used.
        System.loadLibrary("yuv");
    }

    public void debugPing(){
        Log.e("yuv","hihi");
    }

    /**
     *
     * @param srcyuvnv21 (InputSrc byte[], NV21 YUV format)
     * @param dstyuvnv12  (OutputDecode byte[], NV12 YUV format)
     * @param src_width  (InputSrc)
     * @param src_height  (InputSrc)
     * @param invert  (InputSrc)
     * @param rotationMode  (InputSrc)
     */
    public void convertNv21ToNv12(byte[] srcyuvnv21, byte[] dstyuvnv12 ,int src_width, int src_height, boolean invert, int rotationMode){
        // The native call returns nothing, so the converted frame exists only in dstyuvnv12, which
        // the caller must pass in already allocated.
        NV21ToNV12(  srcyuvnv21,  dstyuvnv12 , src_width,  src_height,   invert,  rotationMode);
    }

    public void configureEncoder(int videoWidth ,int videoHeight ){
        setEncoderResolution(videoWidth, videoHeight);
    }

    private native byte[] ConvertToI420(byte[] src_yuv, int src_width, int src_height, int rotationMode);
    private native byte[] ConvertToI420NegativeStride(byte[] src_yuv, int src_width, int src_height, int rotationMode);
    private native byte[] I420Rotate(byte[] src_yuv, int src_width, int src_height,int rotationMode );

    private native void NV21ToNV12(byte[] src_nv21, byte[] dst_nv12, int src_width, int src_height,boolean invert,int canvasWidth );
    private native byte[] I420ToARGB(byte[] src_i420, int width, int height);
    private native byte[] NV21rotate90toNV12(byte[] data, int imageWidth, int imageHeight,int canvasWidth );

    private native void setEncoderResolution(int videoWidth ,int videoHeight );
    private native String stringFromJNI();
    private native String getEcallEncryptKey();
    private native String getNorvatoEncryptKey();
    private native String getCs210EncryptKey();



    /**
     * Each key getter returns whatever string its native method produces, with no caching, so
     * every call goes through JNI.
     */
    public String getCs210Key(){
        return getCs210EncryptKey();
    }
    public String getEcallKey(){
        return getEcallEncryptKey();
    }
    public String getNorvatoKey(){
        return getNorvatoEncryptKey();
    }
}
