/*
 * Stand-in for the vendor's NativeProtocolHelper JNI library: the buffer parsers of
 * com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper. Not the vendor's layouts; the stand-in
 * DVR (standin.StandInDvr) writes these, all integers little-endian:
 * - time (DHTIME, 4 bytes): second bits 0-5, minute 6-11, hour 12-16, day 17-21, month 22-25,
 *   year - 2000 bits 26-31.
 * - record (24 bytes, struct types 4, 5 and 6): start time, end time, file size (KB), start cluster,
 *   then bytes drive, HInt, record type, important, card (channel), audio/video, alarm, reserved.
 * - video standard: one byte, 0 PAL, 1 NTSC. Record enable: one byte, bit 0 = newer record search.
 * - stream ability: a 32-bit mask, bit 0 main stream, bit i extra stream i.
 * - talk format (4 bytes each): encode type, bits per sample, samples per second (16 bits).
 * - capture, encode option and DSP lists: a count byte, then one entry each (no fields are read).
 */
#include <jni.h>
#include <string.h>

#define FN(name) Java_com_mm_android_avnetsdk_protocolstack_NativeProtocolHelper_##name
#define PKG "com/mm/android/avnetsdk/"
#define RECORD_SIZE 24

static unsigned int le32(const unsigned char *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned int) p[3] << 24;
}

static jobject new_object(JNIEnv *env, const char *name)
{
    jclass cls = (*env)->FindClass(env, name);
    if (cls == NULL)
        return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    return init == NULL ? NULL : (*env)->NewObject(env, cls, init);
}

static void set_int(JNIEnv *env, jobject o, const char *field, const char *sig, int value)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jfieldID id = (*env)->GetFieldID(env, cls, field, sig);
    if (id == NULL)
        return;
    if (sig[0] == 'B')
        (*env)->SetByteField(env, o, id, (jbyte) value);
    else
        (*env)->SetIntField(env, o, id, value);
}

/* The elements of a Java array (release them with JNI_ABORT), or NULL when the len bytes from offset
 * are not all there. */
static unsigned char *body(JNIEnv *env, jbyteArray buf, int offset, int len)
{
    if (buf == NULL || offset < 0 || len <= 0 || offset + len > (*env)->GetArrayLength(env, buf))
        return NULL;
    return (unsigned char *) (*env)->GetByteArrayElements(env, buf, NULL);
}

JNIEXPORT jint JNICALL FN(getStructSize)(JNIEnv *env, jclass cls, jint type)
{
    return (type >= 4 && type <= 6) ? RECORD_SIZE : 0;
}

JNIEXPORT jint JNICALL FN(getVideoStandard)(JNIEnv *env, jclass cls, jbyteArray buf, jint offset)
{
    unsigned char *p = body(env, buf, offset, 1);
    if (p == NULL)
        return -1;
    int standard = p[offset];
    (*env)->ReleaseByteArrayElements(env, buf, (jbyte *) p, JNI_ABORT);
    return standard;
}

static void set_time(JNIEnv *env, jobject o, const char *prefix, unsigned int t)
{
    static const char *parts[] = { "Year", "Month", "Day", "Hour", "Min", "Sec" };
    int values[] = { 2000 + (t >> 26), (t >> 22) & 0x0F, (t >> 17) & 0x1F, (t >> 12) & 0x1F, (t >> 6) & 0x3F, t & 0x3F };
    char name[16];
    for (int i = 0; i < 6; i++) {
        strcpy(name, prefix);
        strcat(name, parts[i]);
        set_int(env, o, name, "I", values[i]);
    }
}

/* Fills out[i] with the i-th record of the size bytes from offset, for as many as both hold. */
static void dir_info(JNIEnv *env, jbyteArray buf, jint offset, jint size, jobjectArray out)
{
    if (out == NULL)
        return;
    unsigned char *all = body(env, buf, offset, size);
    if (all == NULL)
        return;
    int count = size / RECORD_SIZE;
    if (count > (*env)->GetArrayLength(env, out))
        count = (*env)->GetArrayLength(env, out);
    for (int i = 0; i < count; i++) {
        const unsigned char *r = all + offset + i * RECORD_SIZE;
        jobject d = new_object(env, PKG "protocolstack/classstruct/DIRINFO2");
        if (d == NULL)
            break;
        set_time(env, d, "nS", le32(r));
        set_time(env, d, "nE", le32(r + 4));
        set_int(env, d, "nFileSize", "I", (int) le32(r + 8));
        set_int(env, d, "nStartCluster", "I", (int) le32(r + 12));
        set_int(env, d, "nDriveNo", "B", r[16]);
        set_int(env, d, "HInt", "B", r[17]);
        set_int(env, d, "RecType", "B", r[18]);
        set_int(env, d, "ImportantRecID", "B", r[19]);
        set_int(env, d, "nCardNo", "B", r[20]);
        set_int(env, d, "nAudioOrVideo", "B", r[21]);
        set_int(env, d, "alarm", "B", r[22]);
        (*env)->SetObjectArrayElement(env, out, i, d);
        (*env)->DeleteLocalRef(env, d);
    }
    (*env)->ReleaseByteArrayElements(env, buf, (jbyte *) all, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(getDirInfo)(JNIEnv *env, jclass cls, jbyteArray buf, jint offset, jint size, jobjectArray out)
{
    dir_info(env, buf, offset, size, out);
}

JNIEXPORT void JNICALL FN(getDirInfo3)(JNIEnv *env, jclass cls, jbyteArray buf, jint offset, jint size, jobjectArray out)
{
    dir_info(env, buf, offset, size, out);
}

JNIEXPORT jobject JNICALL FN(getRecordEnable)(JNIEnv *env, jclass cls, jbyteArray buf, jint offset)
{
    unsigned char *p = body(env, buf, offset, 1);
    if (p == NULL)
        return NULL;
    jobject r = new_object(env, PKG "protocolstack/classstruct/RecordEnable");
    if (r != NULL)
        set_int(env, r, "isSupportNewA5Query", "I", p[offset] & 1);
    (*env)->ReleaseByteArrayElements(env, buf, (jbyte *) p, JNI_ABORT);
    return r;
}

/* An array of as many new objects of class name as the count byte at offset says. */
static jobjectArray counted_list(JNIEnv *env, jbyteArray buf, int offset, const char *name)
{
    jclass cls = (*env)->FindClass(env, name);
    if (cls == NULL)
        return NULL;
    unsigned char *p = body(env, buf, offset, 1);
    int count = p == NULL ? 0 : p[offset];
    if (p != NULL)
        (*env)->ReleaseByteArrayElements(env, buf, (jbyte *) p, JNI_ABORT);
    jobjectArray out = (*env)->NewObjectArray(env, count, cls, NULL);
    for (int i = 0; out != NULL && i < count; i++) {
        jobject o = new_object(env, name);
        (*env)->SetObjectArrayElement(env, out, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return out;
}

JNIEXPORT jobjectArray JNICALL FN(getAssiOption)(JNIEnv *env, jclass cls, jbyteArray buf, jint channel, jint start)
{
    return counted_list(env, buf, start, PKG "protocolstack/classstruct/ClassEncodeOption");
}

JNIEXPORT void JNICALL FN(setAssiOption)(JNIEnv *env, jclass cls, jbyteArray data, jobjectArray options, jint size)
{
    if (data == NULL || (*env)->GetArrayLength(env, data) < 1)
        return;
    int count = options == NULL ? 0 : (*env)->GetArrayLength(env, options);
    jbyte b = (jbyte) (size < count ? size : count);
    (*env)->SetByteArrayRegion(env, data, 0, 1, &b);
}

JNIEXPORT jobjectArray JNICALL FN(getPreCapture)(JNIEnv *env, jclass cls, jbyteArray buf, jint len)
{
    return counted_list(env, buf, 0, PKG "protocolstack/classstruct/ClassPrevideoCapture");
}

JNIEXPORT jint JNICALL FN(getEncodeCap)(JNIEnv *env, jclass cls, jbyteArray flag)
{
    unsigned char *p = body(env, flag, 0, 4);
    if (p == NULL)
        return 0;
    int mask = (int) le32(p);
    (*env)->ReleaseByteArrayElements(env, flag, (jbyte *) p, JNI_ABORT);
    return mask;
}

JNIEXPORT jobject JNICALL FN(getDevDspCap)(JNIEnv *env, jclass cls, jbyteArray buf, jint channel)
{
    return new_object(env, PKG "protocolstack/classstruct/ClassDevDspCap");
}

JNIEXPORT jint JNICALL FN(getTalkFormat)(JNIEnv *env, jclass cls, jbyteArray buf, jint offset, jint len, jobjectArray formats, jint max)
{
    unsigned char *all = body(env, buf, offset, len);
    if (all == NULL || formats == NULL)
        return 0;
    int count = len / 4;
    if (count > max)
        count = max;
    if (count > (*env)->GetArrayLength(env, formats))
        count = (*env)->GetArrayLength(env, formats);
    for (int i = 0; i < count; i++) {
        const unsigned char *f = all + offset + 4 * i;
        jobject o = (*env)->GetObjectArrayElement(env, formats, i);
        if (o == NULL) {
            count = i;
            break;
        }
        set_int(env, o, "nEncodeType", "I", f[0]);
        set_int(env, o, "nBitsPerSample", "I", f[1]);
        set_int(env, o, "nSamplesPerSecond", "I", f[2] | f[3] << 8);
        (*env)->DeleteLocalRef(env, o);
    }
    (*env)->ReleaseByteArrayElements(env, buf, (jbyte *) all, JNI_ABORT);
    return count;
}

static void dhtime(JNIEnv *env, jbyteArray data, int y, int mo, int d, int h, int mi, int s)
{
    if (data == NULL || (*env)->GetArrayLength(env, data) < 4)
        return;
    unsigned int t = (unsigned int) (y - 2000) << 26 | (mo & 0x0F) << 22 | (d & 0x1F) << 17 | (h & 0x1F) << 12 | (mi & 0x3F) << 6 | (s & 0x3F);
    jbyte b[4] = { (jbyte) t, (jbyte) (t >> 8), (jbyte) (t >> 16), (jbyte) (t >> 24) };
    (*env)->SetByteArrayRegion(env, data, 0, 4, b);
}

JNIEXPORT void JNICALL FN(getDHTIMEBuffer)(JNIEnv *env, jclass cls, jbyteArray data, jint y, jint mo, jint d, jint h, jint mi, jint s)
{
    dhtime(env, data, y, mo, d, h, mi, s);
}

JNIEXPORT void JNICALL FN(getDHTIMEBuffer2)(JNIEnv *env, jclass cls, jbyteArray data, jint y, jint mo, jint d, jint h, jint mi, jint s)
{
    dhtime(env, data, y, mo, d, h, mi, s);
}

JNIEXPORT jint JNICALL FN(getExtStream)(JNIEnv *env, jclass cls, jbyteArray buf, jintArray ext)
{
    unsigned char *p = body(env, buf, 0, 4);
    if (p == NULL)
        return 0;
    unsigned int mask = le32(p);
    (*env)->ReleaseByteArrayElements(env, buf, (jbyte *) p, JNI_ABORT);
    if (ext != NULL) {
        int n = (*env)->GetArrayLength(env, ext);
        for (int i = 0; i < n && i < 31; i++) {
            jint has = (mask >> (i + 1)) & 1;
            (*env)->SetIntArrayRegion(env, ext, i, 1, &has);
        }
    }
    return (jint) mask;
}
