/*
 * Stand-in for the native library "yuv" (com.norvato.tlsipsdk.jni.libyuvJni), which can't be had:
 * only the natives the SDK reaches on its paths. NV21ToNV12 turns a camera preview frame (NV21:
 * Y plane, then V/U pairs) into the encoder's NV12 (Y plane, then U/V pairs), rotated clockwise by
 * 0, 90, 180 or 270 degrees and mirrored when invert is set; setEncoderResolution keeps the size
 * the encoder was configured with. The three key getters answer an empty string: the keys are the
 * vendor's and none is made up here.
 */
#include <jni.h>

static int encoderWidth, encoderHeight;

/* Source position (sx, sy) of destination pixel (dx, dy) in a w x h image rotated by rot. */
static void source(int dx, int dy, int w, int h, int rot, int invert, int *sx, int *sy) {
    int dw = (rot == 90 || rot == 270) ? h : w;
    if (invert) dx = dw - 1 - dx;
    switch (rot) {
    case 90:  *sx = dy;         *sy = h - 1 - dx; break;
    case 180: *sx = w - 1 - dx; *sy = h - 1 - dy; break;
    case 270: *sx = w - 1 - dy; *sy = dx;         break;
    default:  *sx = dx;         *sy = dy;         break;
    }
}

JNIEXPORT void JNICALL Java_com_norvato_tlsipsdk_jni_libyuvJni_NV21ToNV12(JNIEnv *env, jobject self,
        jbyteArray srcArray, jbyteArray dstArray, jint w, jint h, jboolean invert, jint rot) {
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, srcArray) < w * h * 3 / 2
            || (*env)->GetArrayLength(env, dstArray) < w * h * 3 / 2) return;
    jbyte *src = (*env)->GetByteArrayElements(env, srcArray, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, dstArray, NULL);
    int dw = (rot == 90 || rot == 270) ? h : w, dh = (rot == 90 || rot == 270) ? w : h;
    int sx, sy;
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++) {
            source(x, y, w, h, rot, invert, &sx, &sy);
            dst[y * dw + x] = src[sy * w + sx];
        }
    jbyte *srcVu = src + w * h, *dstUv = dst + w * h;
    for (int y = 0; y < dh / 2; y++)
        for (int x = 0; x < dw / 2; x++) {
            source(x, y, w / 2, h / 2, rot, invert, &sx, &sy);
            dstUv[y * dw + 2 * x] = srcVu[sy * w + 2 * sx + 1];
            dstUv[y * dw + 2 * x + 1] = srcVu[sy * w + 2 * sx];
        }
    (*env)->ReleaseByteArrayElements(env, srcArray, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dstArray, dst, 0);
}

JNIEXPORT void JNICALL Java_com_norvato_tlsipsdk_jni_libyuvJni_setEncoderResolution(JNIEnv *env, jobject self,
        jint width, jint height) {
    encoderWidth = width;
    encoderHeight = height;
}

JNIEXPORT jstring JNICALL Java_com_norvato_tlsipsdk_jni_libyuvJni_getEcallEncryptKey(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_norvato_tlsipsdk_jni_libyuvJni_getNorvatoEncryptKey(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_norvato_tlsipsdk_jni_libyuvJni_getCs210EncryptKey(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}
