/*
 * Stand-in for the vendor library g2018lib2 (the G2018 "S3" SDK), which no registry serves: every
 * native that eu.dallevo.android.g2018lib2.SdkG2018LIB2 declares. Not the vendor's code: each call
 * is a small HTTP GET to the stand-in device (stubs/java/standin/G2018Route.java) at the ip:port
 * given at login, which keeps the users, channels, streams, records, PTZ and alarms. Handles are
 * > 0 (0 when the login is refused); stream ids are > 0 (-1 on failure); the other calls return 0
 * or -1. Alarms and play times come back to Java from native threads, through
 * SdkG2018LIB2.staticAlarmCallback and PLAY_TIME_CB.play_time_cb. Video is not decoded: the
 * Surface is left as it is.
 */
#include "g2018_device.h"

#define FN(name) Java_eu_dallevo_android_g2018lib2_SdkG2018LIB2_##name
#define MAX_PLAYS 64

typedef struct {
    volatile int run;
    pthread_t thread;
    int handle;
    jclass cls;
    jmethodID callback;
} alarm_t;

typedef struct {
    volatile int run;
    pthread_t thread;
    int handle;
    int stream;
    int channel;
    jobject callback;
} play_t;

/* Each thread owns its record; the tables only point at the running ones. */
static alarm_t *alarms[MAX_LOGINS];
static play_t *plays[MAX_PLAYS];
static pthread_mutex_t threads_lock = PTHREAD_MUTEX_INITIALIZER;

/* Sleeps ms milliseconds, or less once *run is 0. */
static void nap(volatile int *run, int ms) {
    for (; ms > 0 && *run; ms -= 50) usleep(50000);
}

/* Asks the device for alarms and hands each to SdkG2018LIB2.staticAlarmCallback(handle, json). */
static void *alarm_loop(void *arg) {
    alarm_t *a = arg;
    JNIEnv *env;
    char *body = malloc(BODY_MAX);
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    while (a->run) {
        nap(&a->run, 300);
        while (a->run && dev_call(a->handle, "alarm/next", body, BODY_MAX, NULL) == 200) {
            jstring json = (*env)->NewStringUTF(env, body);
            (*env)->CallStaticVoidMethod(env, a->cls, a->callback, a->handle, json);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            (*env)->DeleteLocalRef(env, json);
        }
    }
    free(body);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Reports the playback position every 500 ms to the PLAY_TIME_CB: (channel, paused, time). */
static void *play_loop(void *arg) {
    play_t *p = arg;
    JNIEnv *env;
    char url[64], body[256], time[64];
    jmethodID callback;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p->callback), "play_time_cb", "(IILjava/lang/String;)V");
    if (callback == NULL) {
        (*env)->ExceptionClear(env);
        p->run = 0;
    }
    snprintf(url, sizeof url, "playback/pos?stream_id=%d", p->stream);
    while (p->run) {
        nap(&p->run, 500);
        if (p->run && dev_call(p->handle, url, body, sizeof body, NULL) == 200 && kv_str(body, "time", time, sizeof time) == 0) {
            jstring text = (*env)->NewStringUTF(env, time);
            (*env)->CallVoidMethod(env, p->callback, callback, p->channel, (jint) kv_int(body, "paused", 0), text);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            (*env)->DeleteLocalRef(env, text);
        }
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Ends a thread's loop and waits for it; a thread that ends itself (from a callback) is detached. */
static void end_thread(volatile int *run, pthread_t thread) {
    *run = 0;
    if (pthread_equal(thread, pthread_self())) pthread_detach(thread);
    else pthread_join(thread, NULL);
}

static int stop_alarm(JNIEnv *env, int handle) {
    alarm_t *a;
    if (handle < 1 || handle > MAX_LOGINS) return -1;
    pthread_mutex_lock(&threads_lock);
    a = alarms[handle - 1];
    alarms[handle - 1] = NULL;
    pthread_mutex_unlock(&threads_lock);
    if (a == NULL) return -1;
    end_thread(&a->run, a->thread);
    (*env)->DeleteGlobalRef(env, a->cls);
    if (!pthread_equal(a->thread, pthread_self())) free(a);
    return dev_code(handle, "alarm/stop");
}

/* Stops the playback of that stream (stream 0: every playback of the handle). */
static int stop_plays(JNIEnv *env, int handle, int stream) {
    int i, found = 0;
    char url[64];
    for (i = 0; i < MAX_PLAYS; i++) {
        play_t *p;
        pthread_mutex_lock(&threads_lock);
        p = plays[i];
        if (p != NULL && p->handle == handle && (stream == 0 || p->stream == stream)) plays[i] = NULL;
        else p = NULL;
        pthread_mutex_unlock(&threads_lock);
        if (p == NULL) continue;
        found = 1;
        if (p->callback != NULL) {
            end_thread(&p->run, p->thread);
            (*env)->DeleteGlobalRef(env, p->callback);
        }
        snprintf(url, sizeof url, "playback/stop?stream_id=%d", p->stream);
        dev_code(handle, url);
        if (p->callback == NULL || !pthread_equal(p->thread, pthread_self())) free(p);
    }
    return found ? 0 : -1;
}

/* GET path?a=..&b=.. with the given int parameters; 0 or -1. */
static int call_ints(int handle, const char *path, const char *k1, long v1, const char *k2, long v2, const char *k3, long v3) {
    char url[URL_MAX];
    snprintf(url, sizeof url, "%s", path);
    if (k1) url_int(url, k1, v1);
    if (k2) url_int(url, k2, v2);
    if (k3) url_int(url, k3, v3);
    return dev_code(handle, url);
}

/* ---- lifecycle and connection ---- */

JNIEXPORT jint JNICALL FN(nativeSdksDevInit)(JNIEnv *env, jclass cls, jstring conf) {
    return 0;
}

JNIEXPORT void JNICALL FN(nativeSdksDevQuit)(JNIEnv *env, jclass cls) {
    int h;
    for (h = 1; h <= MAX_LOGINS; h++) {
        login_t login;
        if (login_get(h, &login) != 0) continue;
        stop_alarm(env, h);
        stop_plays(env, h, 0);
        login_close(h);
    }
}

JNIEXPORT void JNICALL FN(nativeSdksFreeResult)(JNIEnv *env, jclass cls, jobject result) {
    /* Results are Java objects here, freed by the JVM. */
}

JNIEXPORT jint JNICALL FN(nativeSdksDevConn)(JNIEnv *env, jclass cls, jstring ip, jshort port, jstring user, jstring pwd, jobject data) {
    char host[256], u[256], p[256];
    jstr(env, ip, host, sizeof host);
    jstr(env, user, u, sizeof u);
    jstr(env, pwd, p, sizeof p);
    /* The port arrives as a Java short: read back as unsigned, so 37777 (-27759) is 37777 again. */
    return login_open(host, (unsigned short) port, u, p);
}

JNIEXPORT void JNICALL FN(nativeSdksDevConnClose)(JNIEnv *env, jclass cls, jint handle) {
    stop_alarm(env, handle);
    stop_plays(env, handle, 0);
    login_close(handle);
}

JNIEXPORT jint JNICALL FN(nativeSdksDevGetConSta)(JNIEnv *env, jclass cls, jint handle) {
    return dev_code(handle, "status");
}

/* ---- live ---- */

JNIEXPORT jint JNICALL FN(nativeSdksMdLiveStart)(JNIEnv *env, jclass cls, jint handle, jint channel, jint type, jboolean audio, jobject surface) {
    char url[URL_MAX] = "live/start", body[256];
    url_int(url, "channel", channel);
    url_int(url, "stream", type);
    url_int(url, "audio", audio ? 1 : 0);
    return dev_call(handle, url, body, sizeof body, NULL) == 200 ? (jint) kv_int(body, "stream_id", -1) : -1;
}

JNIEXPORT jint JNICALL FN(nativeSdksMdLiveStop)(JNIEnv *env, jclass cls, jint handle, jint stream) {
    return call_ints(handle, "live/stop", "stream_id", stream, NULL, 0, NULL, 0);
}

JNIEXPORT jint JNICALL FN(nativeSdksMdChgStream)(JNIEnv *env, jclass cls, jint handle, jint stream, jint type) {
    return call_ints(handle, "live/stream", "stream_id", stream, "stream", type, NULL, 0);
}

JNIEXPORT jint JNICALL FN(nativeSdksMdAudioStart)(JNIEnv *env, jclass cls, jint handle, jint stream) {
    return call_ints(handle, "audio", "stream_id", stream, "on", 1, NULL, 0);
}

JNIEXPORT jint JNICALL FN(nativeSdksMdAudioStop)(JNIEnv *env, jclass cls, jint handle, jint stream) {
    return call_ints(handle, "audio", "stream_id", stream, "on", 0, NULL, 0);
}

JNIEXPORT jstring JNICALL FN(nativeSdksGetVideoParam)(JNIEnv *env, jclass cls, jint handle, jint channel) {
    char url[URL_MAX] = "videoparam";
    url_int(url, "channel", channel);
    return dev_text(env, handle, url);
}

JNIEXPORT jint JNICALL FN(nativeSdksSetVideoParam)(JNIEnv *env, jclass cls, jint handle, jstring json) {
    char url[URL_MAX] = "videoparam/set", value[4096];
    jstr(env, json, value, sizeof value);
    url_add(url, "value", value);
    return dev_code(handle, url);
}

/* ---- records and playback ---- */

JNIEXPORT jstring JNICALL FN(nativeSdksDevPbDateList)(JNIEnv *env, jclass cls, jint handle, jint channel, jstring start, jstring stop) {
    char url[URL_MAX] = "dates", text[64];
    url_int(url, "channel", channel);
    jstr(env, start, text, sizeof text);
    url_add(url, "start", text);
    jstr(env, stop, text, sizeof text);
    url_add(url, "stop", text);
    return dev_text(env, handle, url);
}

JNIEXPORT jstring JNICALL FN(nativeSdksDevPbGetRecList)(JNIEnv *env, jclass cls, jint handle, jint channel, jstring date) {
    char url[URL_MAX] = "records", text[64];
    url_int(url, "channel", channel);
    jstr(env, date, text, sizeof text);
    url_add(url, "date", text);
    return dev_text(env, handle, url);
}

JNIEXPORT jstring JNICALL FN(nativeSdksDevPbChnsInDate)(JNIEnv *env, jclass cls, jint handle, jstring date) {
    char url[URL_MAX] = "chnsindate", text[64];
    jstr(env, date, text, sizeof text);
    url_add(url, "date", text);
    return dev_text(env, handle, url);
}

JNIEXPORT jint JNICALL FN(nativeSdksMdPbStart)(JNIEnv *env, jclass cls, jint handle, jint channel, jint type, jstring time,
        jboolean audio, jobject surface, jobject callback) {
    char url[URL_MAX] = "playback/start", text[64], body[256];
    int stream, i;
    url_int(url, "channel", channel);
    url_int(url, "stream", type);
    jstr(env, time, text, sizeof text);
    url_add(url, "time", text);
    url_int(url, "audio", audio ? 1 : 0);
    if (dev_call(handle, url, body, sizeof body, NULL) != 200 || (stream = (int) kv_int(body, "stream_id", -1)) <= 0) return -1;
    pthread_mutex_lock(&threads_lock);
    for (i = 0; i < MAX_PLAYS && plays[i] != NULL; i++);
    if (i < MAX_PLAYS) {
        play_t *p = calloc(1, sizeof *p);
        p->handle = handle;
        p->stream = stream;
        p->channel = channel;
        p->callback = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
        p->run = 1;
        if (callback) pthread_create(&p->thread, NULL, play_loop, p);
        plays[i] = p;
    }
    pthread_mutex_unlock(&threads_lock);
    return stream;
}

JNIEXPORT jint JNICALL FN(nativeSdksMdPbStop)(JNIEnv *env, jclass cls, jint handle, jint stream) {
    return stop_plays(env, handle, stream);
}

JNIEXPORT jint JNICALL FN(nativeSdksMdPbPause)(JNIEnv *env, jclass cls, jint handle, jint stream) {
    return call_ints(handle, "playback/pause", "stream_id", stream, NULL, 0, NULL, 0);
}

JNIEXPORT jint JNICALL FN(nativeSdksMdPbResume)(JNIEnv *env, jclass cls, jint handle, jint stream) {
    return call_ints(handle, "playback/resume", "stream_id", stream, NULL, 0, NULL, 0);
}

JNIEXPORT jint JNICALL FN(nativeSdksMdPbSeek)(JNIEnv *env, jclass cls, jint handle, jint stream, jstring hex) {
    char url[URL_MAX] = "playback/seek", text[64];
    url_int(url, "stream_id", stream);
    jstr(env, hex, text, sizeof text);
    url_add(url, "offset", text);
    return dev_code(handle, url);
}

JNIEXPORT jstring JNICALL FN(nativeSdksGetPbVideoParam)(JNIEnv *env, jclass cls, jint handle) {
    return dev_text(env, handle, "playback/param");
}

/* ---- device information ---- */

JNIEXPORT jobject JNICALL FN(nativeSdksDevGetGeneralInfo)(JNIEnv *env, jclass cls, jint handle) {
    static const char *keys[] = {"dev_id", "dev_name", "dev_ip", "dev_mac", "dev_man_name", "dev_man_id",
                                 "prod_model", "dev_sn", "sw_info", "hw_info"};
    char body[4096], value[256];
    jvalue args[12];
    jclass info;
    jobject result;
    int i;
    if (dev_call(handle, "info", body, sizeof body, NULL) != 200) return NULL;
    info = (*env)->FindClass(env, "eu/dallevo/android/g2018lib2/lib/DevGeneralInfo");
    if (info == NULL) return NULL;
    for (i = 0; i < 10; i++) {
        kv_str(body, keys[i], value, sizeof value);
        args[i].l = (*env)->NewStringUTF(env, value);
    }
    args[10].s = (jshort) kv_int(body, "dev_type", 0);
    args[11].s = (jshort) kv_int(body, "dev_port", 0);
    result = (*env)->NewObjectA(env, info, (*env)->GetMethodID(env, info,
            "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
                      "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;SS)V"), args);
    return result;
}

JNIEXPORT jobject JNICALL FN(nativeSdksDevGetHwCap)(JNIEnv *env, jclass cls, jint handle) {
    static const char *keys[] = {"chn_num", "audio_in_num", "sound_type", "audio_out_num", "alarm_in_num", "alarm_out_num",
                                 "rs485_num", "rs232_Num", "netcard_num", "usb_num", "sd_num", "hd_num", "is_wifi", "is_poe",
                                 "is_ir", "is_pir", "is_bnc", "is_ptz", "is_wifi_hot", "resv"};
    char body[4096];
    jvalue args[20];
    jclass caps;
    int i;
    if (dev_call(handle, "caps", body, sizeof body, NULL) != 200) return NULL;
    caps = (*env)->FindClass(env, "eu/dallevo/android/g2018lib2/lib/DevHwCapabilities");
    if (caps == NULL) return NULL;
    for (i = 0; i < 20; i++) args[i].i = (jint) kv_int(body, keys[i], 0);
    return (*env)->NewObjectA(env, caps, (*env)->GetMethodID(env, caps, "<init>", "(IIIIIIIIIIIIIIIIIIII)V"), args);
}

JNIEXPORT jstring JNICALL FN(nativeSdksDevGetDevName)(JNIEnv *env, jclass cls, jint handle) {
    char body[4096], name[256];
    if (dev_call(handle, "info", body, sizeof body, NULL) != 200 || kv_str(body, "dev_name", name, sizeof name) != 0) return NULL;
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL FN(nativeSdksDevGetDevTime)(JNIEnv *env, jclass cls, jint handle) {
    return dev_text(env, handle, "time");
}

JNIEXPORT jstring JNICALL FN(nativeSdksDevGetChnInfo)(JNIEnv *env, jclass cls, jint handle) {
    return dev_text(env, handle, "channels");
}

/* ---- PTZ: op is the ordinal of PTZ_OPERATION ---- */

JNIEXPORT jint JNICALL FN(nativeSdksDevOpenPtz)(JNIEnv *env, jclass cls, jint handle) {
    return dev_code(handle, "ptz/open");
}

JNIEXPORT jint JNICALL FN(nativeSdksDevClosePtz)(JNIEnv *env, jclass cls, jint handle) {
    return dev_code(handle, "ptz/close");
}

JNIEXPORT jint JNICALL FN(nativeSdksDevPtzStop)(JNIEnv *env, jclass cls, jint handle, jint channel) {
    return call_ints(handle, "ptz", "channel", channel, "op", 0, NULL, 0);
}

JNIEXPORT jint JNICALL FN(nativeSdksDevPtzRotate)(JNIEnv *env, jclass cls, jint handle, jint channel, jint op, jint speed) {
    return call_ints(handle, "ptz", "channel", channel, "op", op, "speed", speed);
}

JNIEXPORT jint JNICALL FN(nativeSdksDevPtzZoom)(JNIEnv *env, jclass cls, jint handle, jint channel, jint op, jint speed) {
    return call_ints(handle, "ptz", "channel", channel, "op", op, "speed", speed);
}

JNIEXPORT jint JNICALL FN(nativeSdksDevPtzFocus)(JNIEnv *env, jclass cls, jint handle, jint channel, jint op) {
    return call_ints(handle, "ptz", "channel", channel, "op", op, "speed", 1);
}

JNIEXPORT jint JNICALL FN(nativeSdksDevPtzPreset)(JNIEnv *env, jclass cls, jint handle, jint channel, jint point, jint op) {
    return call_ints(handle, "ptz", "channel", channel, "op", op, "point", point);
}

JNIEXPORT jint JNICALL FN(nativeSdksDevPtzThreeDimensionalPos)(JNIEnv *env, jclass cls, jint handle, jint channel, jint x, jint y, jint z) {
    char url[URL_MAX] = "ptz/pos";
    url_int(url, "channel", channel);
    url_int(url, "x", x);
    url_int(url, "y", y);
    url_int(url, "z", z);
    return dev_code(handle, url);
}

/* ---- alarms ---- */

JNIEXPORT jint JNICALL FN(nativeSdksDevStartAlarm)(JNIEnv *env, jclass cls, jint handle) {
    alarm_t *a;
    if (handle < 1 || handle > MAX_LOGINS) return -1;
    /* A new start replaces the reception already running for the handle. */
    stop_alarm(env, handle);
    if (dev_code(handle, "alarm/start") != 0) return -1;
    a = calloc(1, sizeof *a);
    a->handle = handle;
    a->cls = (*env)->NewGlobalRef(env, cls);
    a->callback = (*env)->GetStaticMethodID(env, cls, "staticAlarmCallback", "(ILjava/lang/String;)V");
    a->run = 1;
    pthread_mutex_lock(&threads_lock);
    alarms[handle - 1] = a;
    pthread_create(&a->thread, NULL, alarm_loop, a);
    pthread_mutex_unlock(&threads_lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeSdksDevStopAlarm)(JNIEnv *env, jclass cls, jint handle) {
    return stop_alarm(env, handle);
}

JNIEXPORT jint JNICALL FN(nativeSdksDevManualAlarmout)(JNIEnv *env, jclass cls, jint handle, jint channel, jint out, jint status) {
    return call_ints(handle, "alarmout", "channel", channel, "out", out, "status", status);
}
