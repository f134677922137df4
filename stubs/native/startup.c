/*
 * Stand-in for the native core's startup request (the native methods of
 * ru.yandex.yandexmapkit.StartupController). fetchStartup reads the buffer that
 * unnamed.ByteBufferWriter wrote (native-order int lengths and counts, UTF-8 strings):
 * host, uuid, locale, a count and that many key/value pairs. It sends
 * GET <host>/startup?uuid=..&lang=..&key=value.. through java.net.URL, so the JVM's proxy
 * settings apply, and hands the answer to the controller's onStartupReady as a direct buffer
 * of a native-order int length followed by the bytes. It runs in the calling thread; when the
 * request fails the Java exception is cleared and no answer is handed back.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Reading position in the request buffer. */
struct reader {
    const unsigned char *data;
    size_t size;
    size_t pos;
};

/* Growing character or byte buffer. */
struct text {
    char *data;
    size_t length;
    size_t capacity;
};

static int read_int(struct reader *r, int32_t *value)
{
    if (r->size - r->pos < 4)
        return 0;
    memcpy(value, r->data + r->pos, 4);
    r->pos += 4;
    return 1;
}

/* A string is an int byte count and that many UTF-8 bytes; *s points into the buffer. */
static int read_string(struct reader *r, const char **s, size_t *length)
{
    int32_t n;

    if (!read_int(r, &n) || n < 0 || r->size - r->pos < (size_t) n)
        return 0;
    *s = (const char *) (r->data + r->pos);
    *length = (size_t) n;
    r->pos += (size_t) n;
    return 1;
}

static int append(struct text *t, const char *s, size_t n)
{
    if (t->length + n + 1 > t->capacity) {
        size_t capacity = t->capacity ? t->capacity : 256;
        char *grown;

        while (capacity < t->length + n + 1)
            capacity <<= 1;
        grown = realloc(t->data, capacity);
        if (grown == NULL)
            return 0;
        t->data = grown;
        t->capacity = capacity;
    }
    memcpy(t->data + t->length, s, n);
    t->length += n;
    t->data[t->length] = '\0';
    return 1;
}

/* Percent-encodes every byte except letters, digits and - _ . ~ */
static int append_encoded(struct text *t, const char *s, size_t n)
{
    static const char hex[] = "0123456789ABCDEF";
    size_t i;

    for (i = 0; i < n; i++) {
        unsigned char c = (unsigned char) s[i];
        char escaped[3];

        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '~') {
            if (!append(t, (const char *) &c, 1))
                return 0;
        } else {
            escaped[0] = '%';
            escaped[1] = hex[c >> 4];
            escaped[2] = hex[c & 15];
            if (!append(t, escaped, 3))
                return 0;
        }
    }
    return 1;
}

/* Appends "&name=value" (or "name=value" right after the '?'). */
static int append_param(struct text *t, const char *name, size_t name_length,
        const char *value, size_t value_length)
{
    if (t->data[t->length - 1] != '?' && !append(t, "&", 1))
        return 0;
    return append_encoded(t, name, name_length) && append(t, "=", 1)
            && append_encoded(t, value, value_length);
}

/* Builds the startup URL from the request buffer; returns 0 when the buffer is malformed. */
static int build_url(struct reader *r, struct text *url)
{
    const char *host, *uuid, *locale, *key, *value;
    size_t host_length, uuid_length, locale_length, key_length, value_length;
    int32_t count, i;

    if (!read_string(r, &host, &host_length) || !read_string(r, &uuid, &uuid_length)
            || !read_string(r, &locale, &locale_length) || !read_int(r, &count))
        return 0;

    if (!(host_length >= 7 && strncmp(host, "http://", 7) == 0)
            && !(host_length >= 8 && strncmp(host, "https://", 8) == 0)
            && !append(url, "http://", 7))
        return 0;
    if (!append(url, host, host_length) || !append(url, "/startup?", 9))
        return 0;
    if (uuid_length > 0 && !append_param(url, "uuid", 4, uuid, uuid_length))
        return 0;
    if (!append_param(url, "lang", 4, locale, locale_length))
        return 0;
    for (i = 0; i < count; i++) {
        if (!read_string(r, &key, &key_length) || !read_string(r, &value, &value_length))
            return 0;
        if (!append_param(url, key, key_length, value, value_length))
            return 0;
    }
    return 1;
}

/* GET through java.net.URL; returns 0 (with any Java exception cleared) when it fails. */
static int http_get(JNIEnv *env, const char *address, struct text *body)
{
    jclass url_class, connection_class, stream_class;
    jmethodID url_init, open_connection, set_connect_timeout, set_read_timeout;
    jmethodID get_input_stream, read_bytes, close_stream;
    jobject url, connection, stream;
    jstring address_string;
    jbyteArray chunk;
    int ok = 0;

    url_class = (*env)->FindClass(env, "java/net/URL");
    connection_class = (*env)->FindClass(env, "java/net/URLConnection");
    stream_class = (*env)->FindClass(env, "java/io/InputStream");
    if ((*env)->ExceptionCheck(env))
        goto fail;
    url_init = (*env)->GetMethodID(env, url_class, "<init>", "(Ljava/lang/String;)V");
    open_connection = (*env)->GetMethodID(env, url_class, "openConnection",
            "()Ljava/net/URLConnection;");
    set_connect_timeout = (*env)->GetMethodID(env, connection_class, "setConnectTimeout", "(I)V");
    set_read_timeout = (*env)->GetMethodID(env, connection_class, "setReadTimeout", "(I)V");
    get_input_stream = (*env)->GetMethodID(env, connection_class, "getInputStream",
            "()Ljava/io/InputStream;");
    read_bytes = (*env)->GetMethodID(env, stream_class, "read", "([B)I");
    close_stream = (*env)->GetMethodID(env, stream_class, "close", "()V");
    if ((*env)->ExceptionCheck(env))
        goto fail;

    address_string = (*env)->NewStringUTF(env, address);
    if (address_string == NULL)
        goto fail;
    url = (*env)->NewObject(env, url_class, url_init, address_string);
    if ((*env)->ExceptionCheck(env))
        goto fail;
    connection = (*env)->CallObjectMethod(env, url, open_connection);
    if ((*env)->ExceptionCheck(env))
        goto fail;
    /* The same 30 s limits the library's own downloader sets. */
    (*env)->CallVoidMethod(env, connection, set_connect_timeout, 30000);
    (*env)->CallVoidMethod(env, connection, set_read_timeout, 30000);
    stream = (*env)->CallObjectMethod(env, connection, get_input_stream);
    if ((*env)->ExceptionCheck(env))
        goto fail;

    chunk = (*env)->NewByteArray(env, 8192);
    if (chunk == NULL)
        goto fail;
    for (;;) {
        jint n = (*env)->CallIntMethod(env, stream, read_bytes, chunk);

        if ((*env)->ExceptionCheck(env))
            break;
        if (n < 0) {
            ok = 1;
            break;
        }
        if (n > 0) {
            char bytes[8192];

            (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) bytes);
            if (!append(body, bytes, (size_t) n))
                break;
        }
    }
    (*env)->CallVoidMethod(env, stream, close_stream);

fail:
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        ok = 0;
    }
    return ok;
}

JNIEXPORT jlong JNICALL
Java_ru_yandex_yandexmapkit_StartupController_nativeInit(JNIEnv *env, jclass clazz, jobject controller)
{
    jobject ref = (*env)->NewGlobalRef(env, controller);

    return (jlong) (intptr_t) ref;
}

JNIEXPORT void JNICALL
Java_ru_yandex_yandexmapkit_StartupController_nativeShutdown(JNIEnv *env, jclass clazz, jlong handle)
{
    if (handle != 0)
        (*env)->DeleteGlobalRef(env, (jobject) (intptr_t) handle);
}

JNIEXPORT void JNICALL
Java_ru_yandex_yandexmapkit_StartupController_fetchStartup(JNIEnv *env, jclass clazz, jlong handle,
        jobject buffer)
{
    jobject controller = (jobject) (intptr_t) handle;
    struct reader r;
    struct text url = { NULL, 0, 0 };
    struct text body = { NULL, 0, 0 };
    unsigned char *answer;
    jobject answer_buffer;
    jclass controller_class;
    jmethodID on_startup_ready;
    int32_t length;

    if (controller == NULL || buffer == NULL)
        return;
    r.data = (*env)->GetDirectBufferAddress(env, buffer);
    r.size = (size_t) (*env)->GetDirectBufferCapacity(env, buffer);
    r.pos = 0;
    if (r.data == NULL)
        return;

    if (!build_url(&r, &url) || !http_get(env, url.data, &body)) {
        free(url.data);
        free(body.data);
        return;
    }
    free(url.data);

    length = (int32_t) body.length;
    answer = malloc(4 + body.length);
    if (answer == NULL) {
        free(body.data);
        return;
    }
    memcpy(answer, &length, 4);
    if (body.length > 0)
        memcpy(answer + 4, body.data, body.length);
    free(body.data);

    answer_buffer = (*env)->NewDirectByteBuffer(env, answer, 4 + (jlong) body.length);
    controller_class = (*env)->GetObjectClass(env, controller);
    on_startup_ready = (*env)->GetMethodID(env, controller_class, "onStartupReady",
            "(Ljava/nio/ByteBuffer;)V");
    if (answer_buffer != NULL && on_startup_ready != NULL)
        (*env)->CallVoidMethod(env, controller, on_startup_ready, answer_buffer);
    /* onStartupReady copies the bytes out before it returns, so the memory can go now;
     * an exception it threw stays pending for the Java caller. */
    if (answer_buffer != NULL)
        (*env)->DeleteLocalRef(env, answer_buffer);
    free(answer);
}
