/*
 * Part of the JNI stand-ins for the G2018 SDKs (g2018lib2.c, g2018.c), included by both: a small
 * HTTP GET client that reaches the stand-in device (stubs/java/standin/G2018Route.java) at the
 * ip:port the app gives, and the table of open logins (handle -> address and device session).
 * Handles are 1..MAX_LOGINS.
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_LOGINS 64
#define URL_MAX 8192
#define BODY_MAX 65536

typedef struct {
    int used;
    char host[256];
    int port;
    int session;
} login_t;

static login_t logins[MAX_LOGINS];
static pthread_mutex_t logins_lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* Connects within 5 s; returns the socket or -1. */
static int dev_connect(const char *host, int port) {
    struct addrinfo hints, *res, *ai;
    char service[16];
    int fd = -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        fcntl(fd, F_SETFL, O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            struct pollfd p = {fd, POLLOUT, 0};
            int err = -1;
            socklen_t len = sizeof err;
            if (errno != EINPROGRESS || poll(&p, 1, 5000) != 1
                    || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err != 0) {
                close(fd);
                fd = -1;
                continue;
            }
        }
        fcntl(fd, F_SETFL, 0);
    }
    freeaddrinfo(res);
    if (fd >= 0) {
        struct timeval tv = {5, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    }
    return fd;
}

/*
 * GET /g2018/<url> from host:port. The body (at most max - 1 bytes) is copied to body, NUL-ended,
 * and its length to *len. Returns the HTTP status, or -1 when the device can't be reached.
 */
static int dev_get(const char *host, int port, const char *url, char *body, size_t max, size_t *len) {
    char *request, *reply, *start;
    size_t size = 0, n;
    int fd, status = -1;
    ssize_t got;
    if (len) *len = 0;
    if (max) body[0] = 0;
    fd = dev_connect(host, port);
    if (fd < 0) return -1;
    request = malloc(strlen(url) + strlen(host) + 96);
    sprintf(request, "GET /g2018/%s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", url, host);
    n = strlen(request);
    if (send(fd, request, n, MSG_NOSIGNAL) != (ssize_t) n) {
        free(request);
        close(fd);
        return -1;
    }
    free(request);
    reply = malloc(BODY_MAX + 1024);
    while (size < BODY_MAX + 1023 && (got = recv(fd, reply + size, BODY_MAX + 1023 - size, 0)) > 0) size += got;
    close(fd);
    reply[size] = 0;
    start = strstr(reply, "\r\n\r\n");
    if (start != NULL && sscanf(reply, "HTTP/%*s %d", &status) == 1) {
        start += 4;
        n = size - (start - reply);
        if (n > max - 1) n = max - 1;
        memcpy(body, start, n);
        body[n] = 0;
        if (len) *len = n;
    }
    free(reply);
    return status;
}

/* Appends ?key=value or &key=value to url, the value percent-encoded. */
static void url_add(char *url, const char *key, const char *value) {
    size_t n = strlen(url);
    const unsigned char *p;
    n += snprintf(url + n, URL_MAX - n, "%c%s=", strchr(url, '?') ? '&' : '?', key);
    for (p = (const unsigned char *) (value ? value : ""); *p && n + 4 < URL_MAX; p++) {
        if (isalnum(*p) || strchr("-_.~", *p)) url[n++] = *p;
        else n += snprintf(url + n, URL_MAX - n, "%%%02X", *p);
    }
    url[n] = 0;
}

static void url_int(char *url, const char *key, long value) {
    char text[24];
    snprintf(text, sizeof text, "%ld", value);
    url_add(url, key, text);
}

/* The value of a key=value line of body, copied to out; returns 0, or -1 when absent. */
static int kv_str(const char *body, const char *key, char *out, size_t max) {
    size_t k = strlen(key), n;
    const char *line = body;
    while (line && *line) {
        if (strncmp(line, key, k) == 0 && line[k] == '=') {
            line += k + 1;
            n = strcspn(line, "\r\n");
            if (n > max - 1) n = max - 1;
            memcpy(out, line, n);
            out[n] = 0;
            return 0;
        }
        line = strchr(line, '\n');
        if (line) line++;
    }
    if (max) out[0] = 0;
    return -1;
}

static long kv_int(const char *body, const char *key, long byDefault) {
    char value[32];
    return kv_str(body, key, value, sizeof value) == 0 ? atol(value) : byDefault;
}

/* Java string to C (modified UTF-8), "" for null. */
static void jstr(JNIEnv *env, jstring s, char *out, size_t max) {
    const char *chars;
    out[0] = 0;
    if (s == NULL) return;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, max, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Logs in on the device; returns the new handle, or 0 when the device refuses or can't be reached. */
static int login_open(const char *host, int port, const char *user, const char *password) {
    char url[URL_MAX] = "login", body[256];
    int i, session;
    url_add(url, "user", user);
    url_add(url, "pwd", password);
    if (dev_get(host, port, url, body, sizeof body, NULL) != 200 || (session = (int) kv_int(body, "session", -1)) < 0) return 0;
    pthread_mutex_lock(&logins_lock);
    for (i = 0; i < MAX_LOGINS && logins[i].used; i++);
    if (i < MAX_LOGINS) {
        logins[i].used = 1;
        snprintf(logins[i].host, sizeof logins[i].host, "%s", host);
        logins[i].port = port;
        logins[i].session = session;
    }
    pthread_mutex_unlock(&logins_lock);
    return i < MAX_LOGINS ? i + 1 : 0;
}

static int login_get(int handle, login_t *out) {
    int found;
    pthread_mutex_lock(&logins_lock);
    found = handle >= 1 && handle <= MAX_LOGINS && logins[handle - 1].used;
    if (found) *out = logins[handle - 1];
    pthread_mutex_unlock(&logins_lock);
    return found ? 0 : -1;
}

/* GET url with the handle's session; returns the HTTP status, or -1 for an unknown handle or device. */
static int dev_call(int handle, const char *url, char *body, size_t max, size_t *len) {
    char full[URL_MAX];
    login_t login;
    if (max) body[0] = 0;
    if (login_get(handle, &login) != 0) return -1;
    snprintf(full, sizeof full, "%s", url);
    url_int(full, "session", login.session);
    return dev_get(login.host, login.port, full, body, max, len);
}

/* 0 when the device did it, -1 otherwise. */
static int dev_code(int handle, const char *url) {
    char body[256];
    return dev_call(handle, url, body, sizeof body, NULL) == 200 ? 0 : -1;
}

/* The device's reply as a Java string, or null on failure. */
static jstring dev_text(JNIEnv *env, int handle, const char *url) {
    char *body = malloc(BODY_MAX);
    jstring text = NULL;
    if (dev_call(handle, url, body, BODY_MAX, NULL) == 200) text = (*env)->NewStringUTF(env, body);
    free(body);
    return text;
}

static int login_close(int handle) {
    int ok = dev_code(handle, "logout");
    pthread_mutex_lock(&logins_lock);
    if (handle >= 1 && handle <= MAX_LOGINS) logins[handle - 1].used = 0;
    pthread_mutex_unlock(&logins_lock);
    return ok;
}
