/*
 * ncnn_processor: a plain stand-in for the NCNN super-resolution engine.
 * There is no model and no GPU here. It enlarges the input Bitmap by plain interpolation
 * through the Bitmap API (Bitmap.createScaledBitmap(src, w*scale, h*scale, true)) and reports
 * tiles to NCNNImageProcessor.onTileProgress(int, int). The model files in assets are
 * placeholders; nativeInit accepts them. It always runs on the CPU path (no Vulkan).
 *
 * Native methods of com.app.aiimglarger.services.NCNNImageProcessor (instance methods):
 *   nativeInit(AssetManager, String, String, Boolean): Boolean
 *   nativeEnlarge(Bitmap, Int): Bitmap?
 *   nativeEnlargeWithTiles(Bitmap, Int, Int): Bitmap?
 *   nativeCancel(), nativeRelease(), nativeGetGpuInfo(): String
 */
#include <jni.h>
#include <limits.h>

static volatile int g_cancelled = 0;

/* Enlarges src by scale and reports `total` tiles to onTileProgress. Returns NULL on bad input
 * or cancel; a Java exception raised on the way (e.g. OutOfMemoryError) is left pending. */
static jobject enlarge(JNIEnv *env, jobject thiz, jobject src, jint scale, jint tileSize, int tiled)
{
    g_cancelled = 0;
    if (src == NULL || scale < 1) return NULL;

    jclass bmpCls = (*env)->GetObjectClass(env, src);   /* android.graphics.Bitmap */
    jmethodID getW = (*env)->GetMethodID(env, bmpCls, "getWidth", "()I");
    jmethodID getH = (*env)->GetMethodID(env, bmpCls, "getHeight", "()I");
    jmethodID scaled = (*env)->GetStaticMethodID(env, bmpCls, "createScaledBitmap",
        "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;");
    if (getW == NULL || getH == NULL || scaled == NULL) return NULL;

    jint w = (*env)->CallIntMethod(env, src, getW);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jint h = (*env)->CallIntMethod(env, src, getH);
    if ((*env)->ExceptionCheck(env)) return NULL;
    long long ow = (long long)w * scale, oh = (long long)h * scale;
    if (w <= 0 || h <= 0 || ow > INT_MAX || oh > INT_MAX) return NULL;

    jobject out = (*env)->CallStaticObjectMethod(env, bmpCls, scaled, src, (jint)ow, (jint)oh, JNI_TRUE);
    if ((*env)->ExceptionCheck(env) || out == NULL) return NULL;

    /* Tiles over the input, as the real engine counts them; the non-tiled call is one tile. */
    int cols = 1, rows = 1;
    if (tiled && tileSize > 0) {
        cols = (w + tileSize - 1) / tileSize;
        rows = (h + tileSize - 1) / tileSize;
    }
    jint total = cols * rows;
    jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onTileProgress", "(II)V");
    if (progress == NULL) return NULL;
    for (jint i = 1; i <= total; i++) {
        if (g_cancelled) { (*env)->DeleteLocalRef(env, out); return NULL; }
        (*env)->CallVoidMethod(env, thiz, progress, i, total);
        if ((*env)->ExceptionCheck(env)) { (*env)->DeleteLocalRef(env, out); return NULL; }
    }
    return out;
}

JNIEXPORT jboolean JNICALL
Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeInit(JNIEnv *env, jobject thiz,
    jobject assetManager, jstring paramPath, jstring binPath, jboolean useVulkan)
{
    (void)env; (void)thiz; (void)useVulkan;   /* placeholder models: nothing to parse; CPU only */
    return (assetManager != NULL && paramPath != NULL && binPath != NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL
Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeEnlarge(JNIEnv *env, jobject thiz,
    jobject inputBitmap, jint scale)
{
    return enlarge(env, thiz, inputBitmap, scale, 0, 0);
}

JNIEXPORT jobject JNICALL
Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeEnlargeWithTiles(JNIEnv *env, jobject thiz,
    jobject inputBitmap, jint scale, jint tileSize)
{
    return enlarge(env, thiz, inputBitmap, scale, tileSize, 1);
}

JNIEXPORT void JNICALL
Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeCancel(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    g_cancelled = 1;
}

JNIEXPORT void JNICALL
Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeRelease(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
}

JNIEXPORT jstring JNICALL
Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeGetGpuInfo(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    return (*env)->NewStringUTF(env, "CPU (NCNN stand-in, no GPU/Vulkan)");
}
