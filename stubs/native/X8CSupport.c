/*
 * Stand-in for the X8 reader vendor's native library libX8CSupport.so (not to be had), with the
 * two JNI entry points that com.alrilor.x8.ble.lib.JniTool declares. dcDes runs DES (8-byte key)
 * or 3DES (16-byte key K1 K2 K1, or 24-byte key) in ECB over the whole 8-byte blocks of srcData,
 * through OpenSSL's libcrypto; type 1 encrypts, any other type decrypts.
 */
#include <jni.h>
#include <string.h>
#include <openssl/des.h>

static jbyteArray getArr(JNIEnv *env, jobject holder, jfieldID *fid) {
    jclass cls = (*env)->GetObjectClass(env, holder);
    *fid = (*env)->GetFieldID(env, cls, "byteArr", "[B");
    return (jbyteArray) (*env)->GetObjectField(env, holder, *fid);
}

JNIEXPORT void JNICALL Java_com_alrilor_x8_ble_lib_JniTool_dcDes(JNIEnv *env, jclass clazz,
        jobject desKey, jobject srcData, jbyte resDataLen, jobject ndecard, jbyte ntype) {
    jfieldID fid;
    jbyteArray keyArr = getArr(env, desKey, &fid);
    jbyteArray srcArr = getArr(env, srcData, &fid);
    jbyteArray outArr = getArr(env, ndecard, &fid);
    if (keyArr == NULL || srcArr == NULL) return;
    int len = (unsigned char) resDataLen;
    int srcLen = (*env)->GetArrayLength(env, srcArr);
    if (len > srcLen) len = srcLen;
    if (outArr == NULL || (*env)->GetArrayLength(env, outArr) < len) {
        outArr = (*env)->NewByteArray(env, len);
        (*env)->SetObjectField(env, ndecard, fid, outArr);
    }

    unsigned char key[24];
    int keyLen = (*env)->GetArrayLength(env, keyArr);
    if (keyLen < 8) return;
    (*env)->GetByteArrayRegion(env, keyArr, 0, keyLen >= 24 ? 24 : keyLen >= 16 ? 16 : 8, (jbyte *) key);
    DES_key_schedule k1, k2, k3;
    DES_set_key_unchecked((const_DES_cblock *) key, &k1);
    if (keyLen >= 16) DES_set_key_unchecked((const_DES_cblock *) (key + 8), &k2);
    if (keyLen >= 24) DES_set_key_unchecked((const_DES_cblock *) (key + 16), &k3);
    else k3 = k1;

    unsigned char buf[256];
    (*env)->GetByteArrayRegion(env, srcArr, 0, len, (jbyte *) buf);
    int enc = ntype == 1 ? DES_ENCRYPT : DES_DECRYPT;
    for (int off = 0; off + 8 <= len; off += 8) {
        DES_cblock *block = (DES_cblock *) (buf + off);
        if (keyLen >= 16) DES_ecb3_encrypt((const_DES_cblock *) block, block, &k1, &k2, &k3, enc);
        else DES_ecb_encrypt((const_DES_cblock *) block, block, &k1, enc);
    }
    (*env)->SetByteArrayRegion(env, outArr, 0, len, (jbyte *) buf);
}

JNIEXPORT jlong JNICALL Java_com_alrilor_x8_ble_lib_JniTool_InitIds(JNIEnv *env, jclass clazz) {
    return 0;
}
