/*
 * Stand-in for the vendor library g2018 (the G2018 "S2" SDK), which no registry serves: the natives
 * of its Java binding com.example.demo.sdks (stubs/java) and SdkG2018.nativeSdkJsonCrtl. Not the
 * vendor's code: each device call is a small HTTP GET to the stand-in device
 * (stubs/java/standin/G2018Route.java) at the ip:port given to connect. The video views are kept
 * here (stream, viewport, frames drawn); no video is decoded and nothing is drawn into GL.
 */
#include "g2018_device.h"

#define SDKS(name) Java_com_example_demo_sdks_##name
#define MAX_VIEWS 64

typedef struct {
    int on;
    int handle;
    int stream;
    int width;
    int height;
    long frames;
} view_t;

static view_t views[MAX_VIEWS];
static pthread_mutex_t views_lock = PTHREAD_MUTEX_INITIALIZER;

/* The open view of that stream, or NULL; call with views_lock held. */
static view_t *view_find(int handle, int stream) {
    int i;
    for (i = 0; i < MAX_VIEWS; i++) {
        if (views[i].on && views[i].handle == handle && views[i].stream == stream) return &views[i];
    }
    return NULL;
}

/* GET path with the channel and stream (0 main, 1 sub: the device counts 1 main, 2 sub). */
static int stream_call(int handle, const char *path, int channel, int sub, const char *time, char *body, size_t max) {
    char url[URL_MAX];
    snprintf(url, sizeof url, "%s", path);
    url_int(url, "channel", channel);
    url_int(url, "stream", sub + 1);
    if (time) url_add(url, "time", time);
    return dev_call(handle, url, body, max, NULL);
}

static int stream_open(int handle, const char *path, int channel, int sub, const char *time) {
    char body[256];
    if (stream_call(handle, path, channel, sub, time, body, sizeof body) != 200) return -1;
    return (int) kv_int(body, "stream_id", -1);
}

static int stream_code(int handle, const char *path, int channel, int sub) {
    char body[256];
    return stream_call(handle, path, channel, sub, NULL, body, sizeof body) == 200 ? 0 : -1;
}

JNIEXPORT jint JNICALL SDKS(connect)(JNIEnv *env, jobject self, jstring ip, jint port, jstring user, jstring password) {
    char host[256], u[256], p[256];
    int handle;
    jstr(env, ip, host, sizeof host);
    jstr(env, user, u, sizeof u);
    jstr(env, password, p, sizeof p);
    handle = login_open(host, port, u, p);
    return handle > 0 ? handle : -1;
}

JNIEXPORT jint JNICALL SDKS(disconnect)(JNIEnv *env, jobject self, jint handle) {
    int i;
    pthread_mutex_lock(&views_lock);
    for (i = 0; i < MAX_VIEWS; i++) {
        if (views[i].handle == handle) views[i].on = 0;
    }
    pthread_mutex_unlock(&views_lock);
    return login_close(handle);
}

JNIEXPORT jint JNICALL SDKS(openLiveStream)(JNIEnv *env, jobject self, jint handle, jint channel, jint sub) {
    return stream_open(handle, "live/start", channel, sub, NULL);
}

JNIEXPORT jint JNICALL SDKS(closeLiveStream)(JNIEnv *env, jobject self, jint handle, jint channel, jint sub) {
    return stream_code(handle, "live/stop", channel, sub);
}

JNIEXPORT jint JNICALL SDKS(openPlayback)(JNIEnv *env, jobject self, jint handle, jint channel, jint sub, jstring start, jstring end) {
    char time[64];
    jstr(env, start, time, sizeof time);
    return stream_open(handle, "playback/start", channel, sub, time);
}

JNIEXPORT jint JNICALL SDKS(closePlayback)(JNIEnv *env, jobject self, jint handle, jint channel, jint sub) {
    return stream_code(handle, "playback/stop", channel, sub);
}

JNIEXPORT jint JNICALL SDKS(pausePlayback)(JNIEnv *env, jobject self, jint handle, jint channel, jint sub) {
    return stream_code(handle, "playback/toggle", channel, sub);
}

JNIEXPORT jint JNICALL SDKS(openView)(JNIEnv *env, jobject self, jint view, jint handle, jint stream) {
    login_t login;
    int i;
    if (stream <= 0 || login_get(handle, &login) != 0) return -1;
    pthread_mutex_lock(&views_lock);
    for (i = 0; i < MAX_VIEWS && views[i].on; i++);
    if (i < MAX_VIEWS) {
        memset(&views[i], 0, sizeof views[i]);
        views[i].on = 1;
        views[i].handle = handle;
        views[i].stream = stream;
    }
    pthread_mutex_unlock(&views_lock);
    return i < MAX_VIEWS ? 0 : -1;
}

JNIEXPORT jint JNICALL SDKS(closeView)(JNIEnv *env, jobject self, jint handle, jint stream) {
    view_t *v;
    pthread_mutex_lock(&views_lock);
    v = view_find(handle, stream);
    if (v) v->on = 0;
    pthread_mutex_unlock(&views_lock);
    return v ? 0 : -1;
}

JNIEXPORT jint JNICALL SDKS(drawFrame)(JNIEnv *env, jobject self, jint handle, jint stream, jint scaleX, jint scaleY, jstring osd) {
    view_t *v;
    pthread_mutex_lock(&views_lock);
    v = view_find(handle, stream);
    if (v) v->frames++;
    pthread_mutex_unlock(&views_lock);
    return v ? 0 : -1;
}

JNIEXPORT jint JNICALL SDKS(setViewPort)(JNIEnv *env, jobject self, jint handle, jint stream, jint x, jint y, jint width, jint height) {
    view_t *v;
    pthread_mutex_lock(&views_lock);
    v = view_find(handle, stream);
    if (v) {
        v->width = width;
        v->height = height;
    }
    pthread_mutex_unlock(&views_lock);
    return v ? 0 : -1;
}

JNIEXPORT jint JNICALL SDKS(setAudio)(JNIEnv *env, jobject self, jint handle, jint stream, jint enable) {
    char url[URL_MAX] = "audio";
    url_int(url, "stream_id", stream);
    url_int(url, "on", enable ? 1 : 0);
    return dev_code(handle, url);
}

JNIEXPORT jint JNICALL SDKS(saveSnapshot)(JNIEnv *env, jobject self, jint handle, jint stream, jstring path) {
    char url[URL_MAX] = "snapshot", file[1024];
    char *picture = malloc(BODY_MAX);
    size_t len = 0;
    FILE *out = NULL;
    url_int(url, "stream_id", stream);
    jstr(env, path, file, sizeof file);
    if (dev_call(handle, url, picture, BODY_MAX, &len) == 200 && len > 0 && (out = fopen(file, "wb")) != NULL) {
        len = fwrite(picture, 1, len, out) == len ? len : 0;
        fclose(out);
    }
    free(picture);
    return out != NULL && len > 0 ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_eu_dallevo_android_lib_SdkG2018_nativeSdkJsonCrtl(JNIEnv *env, jclass cls, jstring json, jint handle) {
    char *url = malloc(URL_MAX), *request = malloc(URL_MAX / 3);
    jstring reply;
    snprintf(url, URL_MAX, "json");
    jstr(env, json, request, URL_MAX / 3);
    url_add(url, "q", request);
    reply = dev_text(env, handle, url);
    free(request);
    free(url);
    return reply;
}
