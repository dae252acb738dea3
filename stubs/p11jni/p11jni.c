/*
 * Stand-in for the vendor's P11JNI library, which can't be had: the natives of
 * tw.com.norvato.Token that P11Manager and TokenRsaKey reach, handed on to a
 * PKCS#11 module (Token.initialize's path, e.g. Debian's softhsm2) through dlopen
 * and C_GetFunctionList. The Java object-class, user-type, session-flag and
 * mechanism numbers are the PKCS#11 values, so they are passed on as they are.
 * Login opens its own session (handle returned as the login handle); reads
 * without a login go through one session per slot kept open, so object handles
 * stay valid between calls. Changes (PIN, certificate objects) go through a read-write
 * session beside a read-only login. Personalisation has no PKCS#11 operation: it answers
 * CKR_FUNCTION_NOT_SUPPORTED, as a token without that function would.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>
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

/* a session that may change the token: the login's when it is read-write, else one opened beside it on
   its slot (the login holds for every session of the application); *opened is to be closed after */
static CK_SESSION_HANDLE writable(jlong loginHandle, CK_SESSION_HANDLE *opened)
{
    CK_SESSION_INFO info;
    *opened = CK_INVALID_HANDLE;
    if (p11->C_GetSessionInfo((CK_SESSION_HANDLE)loginHandle, &info) == CKR_OK && !(info.flags & CKF_RW_SESSION)
            && p11->C_OpenSession(info.slotID, CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, opened) == CKR_OK)
        return *opened;
    return (CK_SESSION_HANDLE)loginHandle;
}

static void closeOpened(CK_SESSION_HANDLE opened)
{
    if (opened != CK_INVALID_HANDLE)
        p11->C_CloseSession(opened);
}

/* a DER element's contents (enter), or the element after it */
static const unsigned char *der(const unsigned char *p, int enter)
{
    CK_ULONG len = p[1], n = p[1] & 0x7F, i;
    const unsigned char *body = p + 2 + ((len & 0x80) ? n : 0);
    if (len & 0x80)
        for (i = 0, len = 0; i < n; i++)
            len = len << 8 | p[2 + i];
    return enter ? body : body + len;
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
    CK_SESSION_HANDLE opened, s = writable(loginHandle, &opened);
    CK_RV rv = p11->C_SetPIN(s, (CK_UTF8CHAR_PTR)o, oldLen, (CK_UTF8CHAR_PTR)n, newLen);
    closeOpened(opened);
    (*env)->ReleaseByteArrayElements(env, oldPin, o, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, newPin, n, JNI_ABORT);
    return (jlong)rv;
}

/* the slots of the module at that path, with or without a token; it is initialised for the call
   unless it already is (the module that nativeInitialize loaded) */
JNIEXPORT jintArray JNICALL Java_tw_com_norvato_Token_nativeGetSlotIDs(JNIEnv *env, jclass cls, jstring filename)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    void *lib = dlopen(path, RTLD_NOW);
    CK_C_GetFunctionList getFunctionList;
    CK_FUNCTION_LIST_PTR f;
    CK_SLOT_ID slots[MAX_SLOTS];
    CK_ULONG n = 0;
    CK_RV init;
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (lib != NULL && (getFunctionList = (CK_C_GetFunctionList)dlsym(lib, "C_GetFunctionList")) != NULL
            && getFunctionList(&f) == CKR_OK) {
        init = f->C_Initialize(NULL);
        n = MAX_SLOTS;
        if (f->C_GetSlotList(CK_FALSE, slots, &n) != CKR_OK)
            n = 0;
        if (init == CKR_OK)
            f->C_Finalize(NULL);
    }
    if (lib != NULL)
        dlclose(lib);
    return toInts(env, slots, n);
}

/* the labels of the tokens present, in the order of nativeGetTokens, without their blank padding */
JNIEXPORT jobjectArray JNICALL Java_tw_com_norvato_Token_nativeGetSlotsDescript(JNIEnv *env, jclass cls)
{
    CK_SLOT_ID slots[MAX_SLOTS];
    CK_ULONG n = MAX_SLOTS, i;
    CK_TOKEN_INFO info;
    char label[sizeof(info.label) + 1];
    int end;
    jobjectArray r;
    if (p11->C_GetSlotList(CK_TRUE, slots, &n) != CKR_OK)
        n = 0;
    r = (*env)->NewObjectArray(env, (jsize)n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < n; i++) {
        if (p11->C_GetTokenInfo(slots[i], &info) != CKR_OK)
            continue;
        memcpy(label, info.label, sizeof(info.label));
        for (end = sizeof(info.label); end > 0 && label[end - 1] == ' '; end--)
            ;
        label[end] = 0;
        (*env)->SetObjectArrayElement(env, r, (jsize)i, (*env)->NewStringUTF(env, label));
    }
    return r;
}

/* 0 when the slot holds a token, 1 when it is empty, else the module's error */
JNIEXPORT jint JNICALL Java_tw_com_norvato_Token_nativeIsTokenPresent(JNIEnv *env, jobject self, jlong sessionHandle, jint slotId)
{
    CK_SLOT_INFO info;
    CK_RV rv = p11->C_GetSlotInfo((CK_SLOT_ID)(unsigned int)slotId, &info);
    if (rv != CKR_OK)
        return (jint)rv;
    return (info.flags & CKF_TOKEN_PRESENT) ? 0 : 1;
}

/* an X.509 certificate object on the token with the given id and label; subject and issuer are
   taken from the certificate, as PKCS#11 has them (DER names), and the issuer text and the
   certificate type that the caller gives have no attribute of their own, so they are not kept */
JNIEXPORT jlong JNICALL Java_tw_com_norvato_Token_nativeAddCert(JNIEnv *env, jobject self, jlong sessionHandle,
        jlong loginHandle, jbyteArray cert, jbyteArray id, jbyteArray label, jbyteArray issuerText, jbyteArray certType)
{
    CK_OBJECT_CLASS cls = CKO_CERTIFICATE;
    CK_CERTIFICATE_TYPE type = CKC_X_509;
    CK_BBOOL yes = CK_TRUE;
    jsize certLen = (*env)->GetArrayLength(env, cert), idLen = (*env)->GetArrayLength(env, id),
            labelLen = (*env)->GetArrayLength(env, label);
    jbyte *v = (*env)->GetByteArrayElements(env, cert, NULL), *i = (*env)->GetByteArrayElements(env, id, NULL),
            *l = (*env)->GetByteArrayElements(env, label, NULL);
    const unsigned char *issuer, *subject, *p = der(der((unsigned char *)v, 1), 1); /* Certificate, TBSCertificate */
    CK_SESSION_HANDLE opened, s;
    CK_OBJECT_HANDLE obj;
    CK_RV rv;
    if (*p == 0xA0) /* version */
        p = der(p, 0);
    p = der(der(p, 0), 0); /* serial number, signature algorithm */
    issuer = p;
    subject = der(der(issuer, 0), 0); /* validity between */
    {
        CK_ATTRIBUTE tmpl[] = {{CKA_CLASS, &cls, sizeof(cls)}, {CKA_CERTIFICATE_TYPE, &type, sizeof(type)},
                {CKA_TOKEN, &yes, sizeof(yes)}, {CKA_VALUE, v, (CK_ULONG)certLen},
                {CKA_SUBJECT, (void *)subject, (CK_ULONG)(der(subject, 0) - subject)},
                {CKA_ISSUER, (void *)issuer, (CK_ULONG)(der(issuer, 0) - issuer)},
                {CKA_ID, i, (CK_ULONG)idLen}, {CKA_LABEL, l, (CK_ULONG)labelLen}};
        s = writable(loginHandle, &opened);
        rv = p11->C_CreateObject(s, tmpl, sizeof(tmpl) / sizeof(tmpl[0]), &obj);
        closeOpened(opened);
    }
    (*env)->ReleaseByteArrayElements(env, cert, v, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, id, i, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, label, l, JNI_ABORT);
    return (jlong)rv;
}

JNIEXPORT jlong JNICALL Java_tw_com_norvato_Token_nativeDeleteCert(JNIEnv *env, jobject self, jlong sessionHandle,
        jlong loginHandle, jint objHandle)
{
    CK_SESSION_HANDLE opened, s = writable(loginHandle, &opened);
    CK_RV rv = p11->C_DestroyObject(s, (CK_OBJECT_HANDLE)(unsigned int)objHandle);
    closeOpened(opened);
    return (jlong)rv;
}

/* PKCS#11 has no personalisation: the token answers as one without that function */
JNIEXPORT jint JNICALL Java_tw_com_norvato_Token_nativePerso(JNIEnv *env, jobject self, jint slotId, jbyteArray data)
{
    return (jint)CKR_FUNCTION_NOT_SUPPORTED;
}
