/*
 * STAND-IN for the native live player engine libTaldelorLivePlayer, not the real engine: the
 * native methods of TaldelorLivePlayerSDK, one state for each player. A data source is a TCP
 * connection to the URL's host and port (1935 where it names none); its first line
 * "WIDTHxHEIGHT" is reported as the video size, and the bytes after it are read and counted for
 * the bitrate. When the peer closes the stream it reports TaldelorLiveExceptionStop. A node that
 * takes the connection but sends nothing holds the player thread in that first read, as a hung
 * node does; the player's own connect timeout deals with it. It decodes and renders nothing.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_PLAYERS 256
#define DEFAULT_PORT "1935"

typedef struct {
    int used;
    int fd;              /* the open source, -1 for none */
    int stopping;        /* set while stop closes the source, so the reader reports nothing */
    int muted;
    long long bytes;     /* read since the source opened */
    long long openedAt;  /* ms */
    long long loadingTime;
    pthread_t reader;
    jobject owner;       /* the TaldelorLivePlayerSDK, for callbacks */
    jmethodID exceptionStop;
    jmethodID findVideoSize;
} Player;

static Player players[MAX_PLAYERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    vm = javaVm;
    return JNI_VERSION_1_6;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static jfieldID slot_field(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativePlayer", "I");
}

static Player *player_of(JNIEnv *env, jobject thiz) {
    int slot = (*env)->GetIntField(env, thiz, slot_field(env, thiz)) - 1;
    if (slot < 0 || slot >= MAX_PLAYERS || !players[slot].used) {
        return NULL;
    }
    return &players[slot];
}

static void *read_stream(void *arg) {
    Player *p = arg;
    char buf[16384];
    ssize_t n;
    while ((n = recv(p->fd, buf, sizeof buf, 0)) > 0) {
        __atomic_add_fetch(&p->bytes, n, __ATOMIC_RELAXED);
    }
    if (!__atomic_load_n(&p->stopping, __ATOMIC_ACQUIRE)) {
        JNIEnv *env;
        if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == JNI_OK) {
            (*env)->CallVoidMethod(env, p->owner, p->exceptionStop);
            (*vm)->DetachCurrentThread(vm);
        }
    }
    return NULL;
}

static void stop_source(Player *p) {
    if (p->fd < 0) {
        return;
    }
    __atomic_store_n(&p->stopping, 1, __ATOMIC_RELEASE);
    shutdown(p->fd, SHUT_RDWR);
    pthread_join(p->reader, NULL);
    close(p->fd);
    p->fd = -1;
    p->bytes = 0;
}

/* Splits scheme://host[:port]/path into host and port. */
static int parse_url(const char *url, char *host, size_t hostSize, char *port, size_t portSize) {
    const char *start = strstr(url, "://");
    start = start ? start + 3 : url;
    size_t len = strcspn(start, "/?#");
    const char *colon = memchr(start, ':', len);
    size_t hostLen = colon ? (size_t) (colon - start) : len;
    if (hostLen == 0 || hostLen >= hostSize) {
        return -1;
    }
    memcpy(host, start, hostLen);
    host[hostLen] = 0;
    if (colon && len - hostLen - 1 > 0 && len - hostLen - 1 < portSize) {
        memcpy(port, colon + 1, len - hostLen - 1);
        port[len - hostLen - 1] = 0;
    } else {
        snprintf(port, portSize, "%s", DEFAULT_PORT);
    }
    return 0;
}

static int connect_to(const char *host, const char *port) {
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) {
        return -1;
    }
    int fd = -1;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            break;
        }
        if (fd >= 0) {
            close(fd);
        }
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

/* Reads the first line, WIDTHxHEIGHT, for as long as the node takes to send it. */
static int read_size(int fd, int *width, int *height) {
    char line[64];
    size_t len = 0;
    while (len < sizeof line - 1 && recv(fd, &line[len], 1, 0) == 1 && line[len] != '\n') {
        len++;
    }
    line[len] = 0;
    return sscanf(line, "%dx%d", width, height) == 2 ? 0 : -1;
}

#define SDK(name) Java_com_taldelor_live_player_nativelib_TaldelorLivePlayerSDK_##name

JNIEXPORT jint JNICALL SDK(initTaldelorLiveNative)(JNIEnv *env, jobject thiz, jint videoFlag) {
    pthread_mutex_lock(&lock);
    int slot = 0;
    while (slot < MAX_PLAYERS && players[slot].used) {
        slot++;
    }
    if (slot == MAX_PLAYERS) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    Player *p = &players[slot];
    memset(p, 0, sizeof *p);
    p->used = 1;
    p->fd = -1;
    pthread_mutex_unlock(&lock);

    jclass cls = (*env)->GetObjectClass(env, thiz);
    p->owner = (*env)->NewGlobalRef(env, thiz);
    p->exceptionStop = (*env)->GetMethodID(env, cls, "TaldelorLiveExceptionStop", "()V");
    p->findVideoSize = (*env)->GetMethodID(env, cls, "TaldelorLiveFindVideoSize", "(II)V");
    (*env)->SetIntField(env, thiz, slot_field(env, thiz), slot + 1);
    return 0;
}

JNIEXPORT jint JNICALL SDK(muteTaldelorLiveNative)(JNIEnv *env, jobject thiz, jint flag) {
    Player *p = player_of(env, thiz);
    if (!p) {
        return -1;
    }
    p->muted = flag;
    return 0;
}

JNIEXPORT void JNICALL SDK(releaseTaldelorLiveNative)(JNIEnv *env, jobject thiz) {
    Player *p = player_of(env, thiz);
    if (!p) {
        return;
    }
    stop_source(p);
    (*env)->DeleteGlobalRef(env, p->owner);
    (*env)->SetIntField(env, thiz, slot_field(env, thiz), 0);
    pthread_mutex_lock(&lock);
    p->used = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL SDK(setTaldelorLiveDataNative)(JNIEnv *env, jobject thiz, jstring path,
                                                      jobject headers, jint appId, jint shakeStatus) {
    Player *p = player_of(env, thiz);
    if (!p || !path) {
        return -1;
    }
    stop_source(p);
    long long start = now_ms();
    const char *url = (*env)->GetStringUTFChars(env, path, NULL);
    char host[256], port[16];
    int fd = parse_url(url, host, sizeof host, port, sizeof port) == 0 ? connect_to(host, port) : -1;
    (*env)->ReleaseStringUTFChars(env, path, url);
    if (fd < 0) {
        return -2;
    }
    int width, height;
    if (read_size(fd, &width, &height) != 0) {
        close(fd);
        return -3;
    }
    p->fd = fd;
    p->stopping = 0;
    p->bytes = 0;
    p->openedAt = now_ms();
    p->loadingTime = p->openedAt - start;
    if (pthread_create(&p->reader, NULL, read_stream, p) != 0) {
        close(fd);
        p->fd = -1;
        return -4;
    }
    (*env)->CallVoidMethod(env, thiz, p->findVideoSize, width, height);
    return 0;
}

JNIEXPORT void JNICALL SDK(stopTaldelorLiveNative)(JNIEnv *env, jobject thiz) {
    Player *p = player_of(env, thiz);
    if (p) {
        stop_source(p);
    }
}

JNIEXPORT void JNICALL SDK(stopTaldelorLiveRenderFrame)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL SDK(attachTaldelorLiveSurface)(JNIEnv *env, jobject thiz, jobject surface) {
}

JNIEXPORT void JNICALL SDK(pauseTaldelorLiveNative)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL SDK(resumeTaldelorLiveNative)(JNIEnv *env, jobject thiz) {
    Player *p = player_of(env, thiz);
    if (!p || p->fd < 0) {
        jclass cls = (*env)->FindClass(env,
                "com/taldelor/live/player/nativelib/TaldelorNotLivePlayingException");
        if (cls) {
            (*env)->ThrowNew(env, cls, "no live stream is open");
        }
    }
}

JNIEXPORT jlong JNICALL SDK(getStreamLoadingTimeInfoNative)(JNIEnv *env, jobject thiz) {
    Player *p = player_of(env, thiz);
    return p && p->fd >= 0 ? p->loadingTime : 0;
}

JNIEXPORT jlong JNICALL SDK(getStreamDelayTimeInfoNative)(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jlong JNICALL SDK(getVideoBufferCountNative)(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jlong JNICALL SDK(getAudioBufferCountNative)(JNIEnv *env, jobject thiz) {
    return 0;
}

/* Bits per second read since the source opened. */
JNIEXPORT jlong JNICALL SDK(getStreamBitrateNative)(JNIEnv *env, jobject thiz) {
    Player *p = player_of(env, thiz);
    if (!p || p->fd < 0) {
        return 0;
    }
    long long elapsed = now_ms() - p->openedAt;
    long long bytes = __atomic_load_n(&p->bytes, __ATOMIC_RELAXED);
    return elapsed > 0 ? bytes * 8 * 1000 / elapsed : 0;
}
