/*
 * Stand-in for the vendor library AndroidSDK, which no registry serves and which SdkG2018LIB2 loads
 * before g2018lib2. The Java side declares none of its natives here: every native of
 * SdkG2018LIB2 is in the stand-in g2018lib2 (g2018lib2.c), which reaches the stand-in device by
 * itself. This library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
