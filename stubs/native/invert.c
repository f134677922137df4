/*
 * Stand-in for the native core's pixel inversion (the native methods
 * ru.yandex.yandexmapkit.utils.Utils.InvertBitmapNative): inverts the colour bits of
 * RGB_565 pixels (all 16 bits) and of ARGB_8888 pixels (the three colour bytes; alpha,
 * the top byte of the int, is kept).
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_ru_yandex_yandexmapkit_utils_Utils_InvertBitmapNative___3SI(JNIEnv *env, jclass clazz,
        jshortArray data, jint length)
{
    jshort *pixels;
    jint i, n;

    if (data == NULL)
        return;
    n = (*env)->GetArrayLength(env, data);
    if (length < n)
        n = length;
    pixels = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (pixels == NULL)
        return;
    for (i = 0; i < n; i++)
        pixels[i] = (jshort) (pixels[i] ^ 0xFFFF);
    (*env)->ReleasePrimitiveArrayCritical(env, data, pixels, 0);
}

JNIEXPORT void JNICALL
Java_ru_yandex_yandexmapkit_utils_Utils_InvertBitmapNative___3II(JNIEnv *env, jclass clazz,
        jintArray data, jint length)
{
    jint *pixels;
    jint i, n;

    if (data == NULL)
        return;
    n = (*env)->GetArrayLength(env, data);
    if (length < n)
        n = length;
    pixels = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (pixels == NULL)
        return;
    for (i = 0; i < n; i++)
        pixels[i] ^= 0x00FFFFFF;
    (*env)->ReleasePrimitiveArrayCritical(env, data, pixels, 0);
}
