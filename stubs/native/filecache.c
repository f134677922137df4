/*
 * Stand-in for the native core's tile store (the native methods of
 * ru.yandex.yandexmapkit.map.FileCache): a plain store on disk under the folder createCache
 * names, one file per tile at <folder>/<type>/<zoom>/<x>_<y> holding the bytes writeTile got.
 * readTilesAll hands each stored tile's bytes to Tile.setPureData; deleteCache removes the
 * stored tiles.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static pthread_mutex_t cache_lock = PTHREAD_MUTEX_INITIALIZER;
static char cache_folder[PATH_MAX];

/* Creates each missing folder along the path. */
static int make_dirs(const char *path)
{
    char partial[PATH_MAX];
    size_t i, n = strlen(path);

    if (n == 0 || n >= sizeof(partial))
        return 0;
    memcpy(partial, path, n + 1);
    for (i = 1; i <= n; i++) {
        if (partial[i] == '/' || partial[i] == '\0') {
            char c = partial[i];

            partial[i] = '\0';
            if (mkdir(partial, 0755) != 0 && errno != EEXIST)
                return 0;
            partial[i] = c;
        }
    }
    return 1;
}

static int is_number(const char *s)
{
    if (*s == '-')
        s++;
    if (*s == '\0')
        return 0;
    for (; *s; s++)
        if (*s < '0' || *s > '9')
            return 0;
    return 1;
}

/* Tile file names are "<x>_<y>". */
static int is_tile_name(const char *s)
{
    const char *mark = strchr(s, '_');
    char x[32];

    if (mark == NULL || (size_t) (mark - s) >= sizeof(x))
        return 0;
    memcpy(x, s, (size_t) (mark - s));
    x[mark - s] = '\0';
    return is_number(x) && is_number(mark + 1);
}

/* Removes the tile files of one folder level: level 0 is <folder>, 1 a type, 2 a zoom. */
static void remove_level(const char *path, int level)
{
    DIR *dir = opendir(path);
    struct dirent *entry;
    char child[PATH_MAX];

    if (dir == NULL)
        return;
    while ((entry = readdir(dir)) != NULL) {
        if (level < 2 ? !is_number(entry->d_name) : !is_tile_name(entry->d_name))
            continue;
        if (snprintf(child, sizeof(child), "%s/%s", path, entry->d_name) >= (int) sizeof(child))
            continue;
        if (level < 2) {
            remove_level(child, level + 1);
            rmdir(child);
        } else {
            unlink(child);
        }
    }
    closedir(dir);
}

static int tile_path(char *path, size_t size, int type, int zoom, int x, int y)
{
    return cache_folder[0] != '\0'
            && snprintf(path, size, "%s/%d/%d/%d_%d", cache_folder, type, zoom, x, y) < (int) size;
}

/* Reads a whole file; returns NULL when it is missing or empty. */
static unsigned char *read_file(const char *path, size_t *length)
{
    FILE *f = fopen(path, "rb");
    struct stat st;
    unsigned char *data = NULL;

    if (f == NULL)
        return NULL;
    if (fstat(fileno(f), &st) == 0 && st.st_size > 0) {
        data = malloc((size_t) st.st_size);
        if (data != NULL && fread(data, 1, (size_t) st.st_size, f) != (size_t) st.st_size) {
            free(data);
            data = NULL;
        }
        *length = (size_t) st.st_size;
    }
    fclose(f);
    return data;
}

JNIEXPORT void JNICALL
Java_ru_yandex_yandexmapkit_map_FileCache_createCache(JNIEnv *env, jobject self, jstring folder_name)
{
    const char *folder;

    if (folder_name == NULL)
        return;
    folder = (*env)->GetStringUTFChars(env, folder_name, NULL);
    if (folder == NULL)
        return;
    pthread_mutex_lock(&cache_lock);
    if (strlen(folder) < sizeof(cache_folder)) {
        strcpy(cache_folder, folder);
        make_dirs(cache_folder);
    }
    pthread_mutex_unlock(&cache_lock);
    (*env)->ReleaseStringUTFChars(env, folder_name, folder);
}

JNIEXPORT void JNICALL
Java_ru_yandex_yandexmapkit_map_FileCache_deleteCache(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&cache_lock);
    if (cache_folder[0] != '\0')
        remove_level(cache_folder, 0);
    pthread_mutex_unlock(&cache_lock);
}

JNIEXPORT void JNICALL
Java_ru_yandex_yandexmapkit_map_FileCache_writeTile(JNIEnv *env, jobject self, jint x, jint y,
        jint zoom, jint type, jbyteArray tile_data)
{
    char path[PATH_MAX];
    char folder[PATH_MAX];
    jsize length;
    jbyte *bytes;
    FILE *f;

    if (tile_data == NULL)
        return;
    length = (*env)->GetArrayLength(env, tile_data);
    bytes = (*env)->GetByteArrayElements(env, tile_data, NULL);
    if (bytes == NULL)
        return;

    pthread_mutex_lock(&cache_lock);
    if (tile_path(path, sizeof(path), type, zoom, x, y)
            && snprintf(folder, sizeof(folder), "%s/%d/%d", cache_folder, type, zoom) < (int) sizeof(folder)) {
        if (make_dirs(folder) && (f = fopen(path, "wb")) != NULL) {
            size_t written = fwrite(bytes, 1, (size_t) length, f);

            /* A short write leaves no partial tile behind. */
            if (fclose(f) != 0 || written != (size_t) length)
                unlink(path);
        }
    }
    pthread_mutex_unlock(&cache_lock);

    (*env)->ReleaseByteArrayElements(env, tile_data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL
Java_ru_yandex_yandexmapkit_map_FileCache_readTilesAll(JNIEnv *env, jobject self, jobjectArray tiles)
{
    jclass tile_class;
    jfieldID x_field, y_field, zoom_field, type_field;
    jmethodID set_pure_data;
    jsize i, count;

    if (tiles == NULL)
        return;
    tile_class = (*env)->FindClass(env, "ru/yandex/yandexmapkit/map/Tile");
    if (tile_class == NULL)
        return;
    x_field = (*env)->GetFieldID(env, tile_class, "tileX", "I");
    y_field = (*env)->GetFieldID(env, tile_class, "tileY", "I");
    zoom_field = (*env)->GetFieldID(env, tile_class, "zoom", "I");
    type_field = (*env)->GetFieldID(env, tile_class, "type", "I");
    set_pure_data = (*env)->GetMethodID(env, tile_class, "setPureData", "([B)V");
    if ((*env)->ExceptionCheck(env))
        return;

    count = (*env)->GetArrayLength(env, tiles);
    for (i = 0; i < count; i++) {
        jobject tile = (*env)->GetObjectArrayElement(env, tiles, i);
        char path[PATH_MAX];
        unsigned char *data = NULL;
        size_t length = 0;
        int found;

        if (tile == NULL)
            continue;
        pthread_mutex_lock(&cache_lock);
        found = tile_path(path, sizeof(path),
                (*env)->GetIntField(env, tile, type_field), (*env)->GetIntField(env, tile, zoom_field),
                (*env)->GetIntField(env, tile, x_field), (*env)->GetIntField(env, tile, y_field));
        if (found)
            data = read_file(path, &length);
        pthread_mutex_unlock(&cache_lock);

        if (data != NULL) {
            jbyteArray array = (*env)->NewByteArray(env, (jsize) length);

            if (array != NULL) {
                (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
                (*env)->CallVoidMethod(env, tile, set_pure_data, array);
                (*env)->DeleteLocalRef(env, array);
            }
            free(data);
        }
        (*env)->DeleteLocalRef(env, tile);
        if ((*env)->ExceptionCheck(env))
            return;
    }
}
