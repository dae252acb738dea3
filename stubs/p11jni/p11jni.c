/*
 * Stand-in for the vendor's P11JNI library, which can't be had: the natives of
 * tw.com.norvato.Token that P11Manager and TokenRsaKey reach, handed on to a
 * PKCS#11 module (Token.initialize's path, e.g. Debian's softhsm2) through dlopen
 * and C_GetFunctionList. The Java object-class, user-type, session-flag and
 * mechanism numbers are the PKCS#11 values, so they are passed on as they are.
 * Login opens its own session (handle returned as the login handle); reads
 * without a login go through one session per slot kept open, so object handles
 * stay valid between calls.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdlib.h>
#include <p11-kit/pkcs11.h>

#define MAX_SLOTS 16

static void *module;
static CK_FUNCTION_LIST_PTR p11;
static CK_SLOT_ID openSlots[MAX_SLOTS];
static CK_SESSION_HANDLE openSessions[MAX_SLOTS];
static int openCount;

/* the login session, or else the slot's own read session */
static CK_SESSION_HANDLE session(jlong loginHandle, jint slotId)
{
    CK_SLOT_ID slot = (CK_SLOT_ID)(unsigned int)slotId;
    CK_SESSION_HANDLE s;
    int i;
    if (loginHandle != -1)
        return (CK_SESSION_HANDLE)loginHandle;
    for (i = 0; i < openCount; i++)
        if (openSlots[i] == slot)
            return openSessions[i];
    if (openCount == MAX_SLOTS || p11->C_OpenSession(slot, CKF_SERIAL_SESSION, NULL, NULL, &s) != CKR_OK)
        return CK_INVALID_HANDLE;
    openSlots[openCount] = slot;
    openSessions[openCount++] = s;
    return s;
}

static jbyteArray toBytes(JNIEnv *env, CK_BYTE_PTR data, CK_ULONG len)
{
    jbyteArray r = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, r, 0, (jsize)len, (jbyte *)data);
    return r;
}

static jintArray toInts(JNIEnv *env, CK_ULONG *values, CK_ULONG n)
{
    jintArray r = (*env)->NewIntArray(env, (jsize)n);
    CK_ULONG i;
    for (i = 0; i < n; i++) {
        jint v = (jint)values[i];
        (*env)->SetIntArrayRegion(env, r, (jsize)i, 1, &v);
    }
    return r;
}

static jbyteArray attribute(JNIEnv *env, CK_SESSION_HANDLE s, jint obj, CK_ATTRIBUTE_TYPE type)
{
    CK_ATTRIBUTE a = {type, NULL, 0};
    jbyteArray r = NULL;
    if (p11->C_GetAttributeValue(s, (CK_OBJECT_HANDLE)obj, &a, 1) != CKR_OK)
        return NULL;
    a.pValue = malloc(a.ulValueLen ? a.ulValueLen : 1);
    if (p11->C_GetAttributeValue(s, (CK_OBJECT_HANDLE)obj, &a, 1) == CKR_OK)
        r = toBytes(env, a.pValue, a.ulValueLen);
    free(a.pValue);
    return r;
}

/* sign (C_Sign) or decrypt (C_Decrypt) data with a key object */
static jbyteArray operate(JNIEnv *env, CK_SESSION_HANDLE s, jbyteArray in, jint obj, CK_MECHANISM_TYPE type, int sign)
{
    CK_MECHANISM mech = {type, NULL, 0};
    jsize len = (*env)->GetArrayLength(env, in);
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    CK_BYTE out[1024];
    CK_ULONG outLen = sizeof(out);
    CK_RV rv = sign ? p11->C_SignInit(s, &mech, (CK_OBJECT_HANDLE)obj) : p11->C_DecryptInit(s, &mech, (CK_OBJECT_HANDLE)obj);
    if (rv == CKR_OK)
        rv = sign ? p11->C_Sign(s, (CK_BYTE_PTR)data, len, out, &outLen) : p11->C_Decrypt(s, (CK_BYTE_PTR)data, len, out, &outLen);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return rv == CKR_OK ? toBytes(env, out, outLen) : NULL;
}

JNIEXPORT jlong JNICALL Java_tw_com_norvato_Token_nativeInitialize(JNIEnv *env, jclass cls, jstring filename)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    CK_C_GetFunctionList getFunctionList;
    module = dlopen(path, RTLD_NOW);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (module == NULL)
        return CKR_GENERAL_ERROR;
    getFunctionList = (CK_C_GetFunctionList)dlsym(module, "C_GetFunctionList");
    if (getFunctionList == NULL || getFunctionList(&p11) != CKR_OK)
        return CKR_GENERAL_ERROR;
    return (jlong)p11->C_Initialize(NULL);
}

JNIEXPORT jlong JNICALL Java_tw_com_norvato_Token_nativeCfinalize(JNIEnv *env, jclass cls)
{
    CK_RV rv = p11->C_Finalize(NULL);
    openCount = 0;
    return (jlong)rv;
}

JNIEXPORT jintArray JNICALL Java_tw_com_norvato_Token_nativeGetTokens(JNIEnv *env, jclass cls, jlong libraryHandle)
{
    CK_SLOT_ID slots[MAX_SLOTS];
    CK_ULONG n = MAX_SLOTS;
    if (p11->C_GetSlotList(CK_TRUE, slots, &n) != CKR_OK)
        n = 0;
    return toInts(env, slots, n);
}

/* returns the new session's handle, -1 on a failed login, -2 when the PIN is locked */
JNIEXPORT jlong JNICALL Java_tw_com_norvato_Token_nativeLogin(JNIEnv *env, jobject self, jlong sessionHandle,
        jint slotId, jbyteArray pin, jint userType, jint flags)
{
    CK_SESSION_HANDLE s;
    jsize len = (*env)->GetArrayLength(env, pin);
    jbyte *p = (*env)->GetByteArrayElements(env, pin, NULL);
    CK_RV rv = p11->C_OpenSession((CK_SLOT_ID)(unsigned int)slotId, (CK_FLAGS)flags, NULL, NULL, &s);
    if (rv == CKR_OK) {
        rv = p11->C_Login(s, (CK_USER_TYPE)userType, (CK_UTF8CHAR_PTR)p, len);
        if (rv == CKR_USER_ALREADY_LOGGED_IN) { /* another session of this application is logged in */
            p11->C_Logout(s);
            rv = p11->C_Login(s, (CK_USER_TYPE)userType, (CK_UTF8CHAR_PTR)p, len);
        }
        if (rv != CKR_OK)
            p11->C_CloseSession(s);
    }
    (*env)->ReleaseByteArrayElements(env, pin, p, JNI_ABORT);
    if (rv == CKR_OK)
        return (jlong)s;
    return rv == CKR_PIN_LOCKED ? -2 : -1;
}

JNIEXPORT jint JNICALL Java_tw_com_norvato_Token_nativeLogout(JNIEnv *env, jobject self, jlong sessionHandle, jlong loginHandle)
{
    CK_RV rv = p11->C_Logout((CK_SESSION_HANDLE)loginHandle);
    p11->C_CloseSession((CK_SESSION_HANDLE)loginHandle);
    return (jint)rv;
}

JNIEXPORT jintArray JNICALL Java_tw_com_norvato_Token_nativeFindObject(JNIEnv *env, jobject self, jlong loginHandle,
        jint slotId, jint objectClass, jbyteArray id)
{
    CK_OBJECT_CLASS cls = (CK_OBJECT_CLASS)objectClass;
    CK_SESSION_HANDLE s = session(loginHandle, slotId);
    jsize idLen = (*env)->GetArrayLength(env, id);
    jbyte *idBytes = (*env)->GetByteArrayElements(env, id, NULL);
    CK_ATTRIBUTE tmpl[] = {{CKA_CLASS, &cls, sizeof(cls)}, {CKA_ID, idBytes, (CK_ULONG)idLen}};
    CK_OBJECT_HANDLE found[64];
    CK_ULONG n = 0;
    if (p11->C_FindObjectsInit(s, tmpl, idLen > 0 ? 2 : 1) == CKR_OK) {
        if (p11->C_FindObjects(s, found, 64, &n) != CKR_OK)
            n = 0;
        p11->C_FindObjectsFinal(s);
    }
    (*env)->ReleaseByteArrayElements(env, id, idBytes, JNI_ABORT);
    return toInts(env, found, n);
}

JNIEXPORT jbyteArray JNICALL Java_tw_com_norvato_Token_nativeGetCert(JNIEnv *env, jobject self, jlong loginHandle,
        jint slotId, jint objHandle)
{
    return attribute(env, session(loginHandle, slotId), objHandle, CKA_VALUE);
}

JNIEXPORT jbyteArray JNICALL Java_tw_com_norvato_Token_nativeGetPublicKeyModulus(JNIEnv *env, jobject self,
        jlong loginHandle, jint slotId, jint objHandle)
{
    return attribute(env, session(loginHandle, slotId), objHandle, CKA_MODULUS);
}

JNIEXPORT jbyteArray JNICALL Java_tw_com_norvato_Token_nativeGetPublicKeyExponet(JNIEnv *env, jobject self,
        jlong loginHandle, jint slotId, jint objHandle)
{
    return attribute(env, session(loginHandle, slotId), objHandle, CKA_PUBLIC_EXPONENT);
}

/* PKCS#1 v1.5 signature of the given bytes (a DigestInfo, or raw data) */
JNIEXPORT jbyteArray JNICALL Java_tw_com_norvato_Token_nativeSign(JNIEnv *env, jobject self, jlong sessionHandle,
        jlong loginHandle, jbyteArray message, jint objHandle)
{
    return operate(env, (CK_SESSION_HANDLE)loginHandle, message, objHandle, CKM_RSA_PKCS, 1);
}

JNIEXPORT jbyteArray JNICALL Java_tw_com_norvato_Token_nativeDecrypt(JNIEnv *env, jobject self, jlong sessionHandle,
        jlong loginHandle, jbyteArray message, jint objHandle, jlong alg)
{
    return operate(env, (CK_SESSION_HANDLE)loginHandle, message, objHandle, (CK_MECHANISM_TYPE)alg, 0);
}

JNIEXPORT jlong JNICALL Java_tw_com_norvato_Token_nativeChangePIN(JNIEnv *env, jobject self, jlong sessionHandle,
        jlong loginHandle, jbyteArray oldPin, jbyteArray newPin)
{
    jsize oldLen = (*env)->GetArrayLength(env, oldPin), newLen = (*env)->GetArrayLength(env, newPin);
    jbyte *o = (*env)->GetByteArrayElements(env, oldPin, NULL), *n = (*env)->GetByteArrayElements(env, newPin, NULL);
    CK_RV rv = p11->C_SetPIN((CK_SESSION_HANDLE)loginHandle, (CK_UTF8CHAR_PTR)o, oldLen, (CK_UTF8CHAR_PTR)n, newLen);
    (*env)->ReleaseByteArrayElements(env, oldPin, o, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, newPin, n, JNI_ABORT);
    return (jlong)rv;
}
