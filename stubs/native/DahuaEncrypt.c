/*
 * Stand-in for the vendor's DahuaEncrypt JNI library: the device checks that
 * com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper runs after login. Not the vendor's
 * scheme; it agrees with the stand-in DVR (standin.StandInDvr):
 * - DahuaMacValidate(mac): 1 when mac is 12 hex digits of a unicast, non-zero address.
 * - DahuaAuthorizationCheck(mac, random, backRandom): 1 when backRandom, sent by the device in its
 *   login reply, is the 16 hex digits of the 64-bit FNV-1a hash of "<mac>:<random>", random being the
 *   value the client sent in its login request.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>

#define FN(name) Java_com_mm_android_avnetsdk_protocolstack_NativeProtocolHelper_##name

static int valid_mac(const char *mac)
{
    int nonzero = 0;
    if (mac == NULL || strlen(mac) != 12)
        return 0;
    for (int i = 0; i < 12; i++) {
        if (!isxdigit((unsigned char) mac[i]))
            return 0;
        if (mac[i] != '0')
            nonzero = 1;
    }
    int first = 0;
    sscanf(mac, "%2x", &first);
    return nonzero && (first & 1) == 0;
}

static unsigned long long fnv1a(const char *s, unsigned long long h)
{
    for (; *s; s++) {
        h ^= (unsigned char) *s;
        h *= 0x100000001b3ULL;
    }
    return h;
}

JNIEXPORT jint JNICALL FN(DahuaEncryptInit)(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL FN(DahuaMacValidate)(JNIEnv *env, jclass cls, jstring jmac)
{
    if (jmac == NULL)
        return 0;
    const char *mac = (*env)->GetStringUTFChars(env, jmac, NULL);
    int ok = valid_mac(mac);
    (*env)->ReleaseStringUTFChars(env, jmac, mac);
    return ok;
}

JNIEXPORT jint JNICALL FN(DahuaAuthorizationCheck)(JNIEnv *env, jclass cls, jstring jmac, jstring jrandom, jstring jback)
{
    if (jmac == NULL || jrandom == NULL || jback == NULL)
        return 0;
    const char *mac = (*env)->GetStringUTFChars(env, jmac, NULL);
    const char *random = (*env)->GetStringUTFChars(env, jrandom, NULL);
    const char *back = (*env)->GetStringUTFChars(env, jback, NULL);
    int ok = 0;
    if (valid_mac(mac)) {
        char expected[17];
        unsigned long long h = fnv1a(mac, 0xcbf29ce484222325ULL);
        h = fnv1a(":", h);
        h = fnv1a(random, h);
        snprintf(expected, sizeof expected, "%016llx", h);
        ok = strcasecmp(expected, back) == 0;
    }
    (*env)->ReleaseStringUTFChars(env, jmac, mac);
    (*env)->ReleaseStringUTFChars(env, jrandom, random);
    (*env)->ReleaseStringUTFChars(env, jback, back);
    return ok;
}
