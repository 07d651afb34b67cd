/*
 * Stand-in for the native libFreeImageWrapper that com.seldeto.libfreeimage.Library loads (the
 * original library is not available): crops the image file `in` to the rectangle left, top, right,
 * bottom (pixels, top-left origin), scales the crop to width x height and writes it to `out` as
 * JPEG, using the system's FreeImage. Returns false when the file cannot be read, the rectangle is
 * empty, or the result cannot be written.
 */
#include <jni.h>
#include <FreeImage.h>

static int clamp(int value, int max) {
    return value < 0 ? 0 : (value > max ? max : value);
}

JNIEXPORT jboolean JNICALL Java_com_seldeto_libfreeimage_Library_cropresize(JNIEnv *env, jclass cls,
        jint left, jint top, jint right, jint bottom, jint width, jint height, jstring in, jstring out) {
    const char *inPath = (*env)->GetStringUTFChars(env, in, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, out, NULL);
    jboolean ok = JNI_FALSE;
    FREE_IMAGE_FORMAT fif = FreeImage_GetFileType(inPath, 0);
    if (fif == FIF_UNKNOWN) {
        fif = FreeImage_GetFIFFromFilename(inPath);
    }
    FIBITMAP *image = fif == FIF_UNKNOWN ? NULL : FreeImage_Load(fif, inPath, 0);
    if (image != NULL && width > 0 && height > 0) {
        int w = FreeImage_GetWidth(image);
        int h = FreeImage_GetHeight(image);
        left = clamp(left, w);
        right = clamp(right, w);
        top = clamp(top, h);
        bottom = clamp(bottom, h);
        FIBITMAP *crop = right > left && bottom > top ? FreeImage_Copy(image, left, top, right, bottom) : NULL;
        if (crop != NULL) {
            FIBITMAP *scaled = FreeImage_Rescale(crop, width, height, FILTER_BILINEAR);
            if (scaled != NULL) {
                FIBITMAP *rgb = FreeImage_ConvertTo24Bits(scaled);
                if (rgb != NULL) {
                    ok = FreeImage_Save(FIF_JPEG, rgb, outPath, JPEG_QUALITYGOOD) ? JNI_TRUE : JNI_FALSE;
                    FreeImage_Unload(rgb);
                }
                FreeImage_Unload(scaled);
            }
            FreeImage_Unload(crop);
        }
    }
    if (image != NULL) {
        FreeImage_Unload(image);
    }
    (*env)->ReleaseStringUTFChars(env, in, inPath);
    (*env)->ReleaseStringUTFChars(env, out, outPath);
    return ok;
}
