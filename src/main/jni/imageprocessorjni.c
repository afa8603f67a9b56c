#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

#define FUNCTION(type, name, ...) JNIEXPORT type JNICALL \
        Java_com_velnenor_imageprocessor_jpegencoder_JpegEncoder_##name( \
                JNIEnv *env, jclass clazz, ##__VA_ARGS__)

FUNCTION(jlong, nativeInitialize) {
    j_compress_ptr cinfo = malloc(sizeof(*cinfo));
    cinfo->err = jpeg_std_error(malloc(sizeof(*cinfo->err)));
    jpeg_create_compress(cinfo);
    return (jlong) cinfo;
}

FUNCTION(void, nativeFinalize, jlong handle) {
    j_compress_ptr cinfo = (j_compress_ptr) handle;
    if (cinfo) {
        jpeg_destroy_compress(cinfo);
        free(cinfo->err);
        free(cinfo);
    }
}

FUNCTION(void, nativeDoProcess, jlong handle, jbyteArray yuvBuffer, jint width, jint height,
        jint format, jint quality, jobject array, jobject out) {
    j_compress_ptr cinfo = (j_compress_ptr) handle;
    jlong lumaSize = (jlong) width * height, chromaWidth = (width + 1) & ~1;
    if (!cinfo || !yuvBuffer || width < 1 || height < 1 || format != 17 /* NV21 */
            || (*env)->GetArrayLength(env, yuvBuffer)
                    < lumaSize + chromaWidth * ((height + 1) / 2)) {
        return;
    }
    jbyte *yuv = (*env)->GetByteArrayElements(env, yuvBuffer, NULL);
    JSAMPROW row = malloc(width * 3);
    unsigned char *jpeg = NULL;
    unsigned long size;
    jpeg_mem_dest(cinfo, &jpeg, &size);
    cinfo->image_width = width;
    cinfo->image_height = height;
    cinfo->input_components = 3;
    cinfo->in_color_space = JCS_YCbCr;
    jpeg_set_defaults(cinfo);
    jpeg_set_quality(cinfo, quality, TRUE);
    jpeg_start_compress(cinfo, TRUE);
    for (jlong y = 0; y < height; y++) {
        /* A V, U pair for each 2x2 pixels */
        jbyte *chroma = yuv + lumaSize + y / 2 * chromaWidth;
        for (jint x = 0; x < width; x++) {
            row[3 * x] = yuv[y * width + x];
            row[3 * x + 1] = chroma[x | 1];
            row[3 * x + 2] = chroma[x & ~1];
        }
        jpeg_write_scanlines(cinfo, &row, 1);
    }
    jpeg_finish_compress(cinfo);
    (*env)->ReleaseByteArrayElements(env, yuvBuffer, yuv, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) jpeg);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, out), "setResultByteArray", "([B)V"), result);
    free(jpeg);
    free(row);
}

FUNCTION(jboolean, nativeIsDebugable) {
#ifdef NDEBUG
    return JNI_FALSE;
#endif
    return JNI_TRUE;
}
