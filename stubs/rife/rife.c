/* Stand-in for librife (neural frame interpolation, a renderer this machine lacks): blends neighbouring RGB24 frames linearly.
 * Build: gcc -O2 -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o librife.so rife.c */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int cancelled;   /* set by cancel(), cleared when interpolate() starts */
static int last_filled; /* repeated input frames replaced in the last interpolate() */

JNIEXPORT void JNICALL Java_com_norbero_camjam_service_RifeNative_cancel(JNIEnv *env, jobject self) {
    __atomic_store_n(&cancelled, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT jint JNICALL Java_com_norbero_camjam_service_RifeNative_filled(JNIEnv *env, jobject self) {
    return __atomic_load_n(&last_filled, __ATOMIC_SEQ_CST);
}

/* Writes `steps` frames from a towards b: a itself, then a + (b - a) * s / steps for s = 1 .. steps-1. */
static int blend(FILE *out, const unsigned char *a, const unsigned char *b, unsigned char *mix, size_t size, long steps) {
    if (fwrite(a, 1, size, out) != size) return -1;
    for (long s = 1; s < steps; s++) {
        if (__atomic_load_n(&cancelled, __ATOMIC_SEQ_CST)) return 1;
        for (size_t i = 0; i < size; i++) mix[i] = (unsigned char) ((a[i] * (steps - s) + b[i] * s + steps / 2) / steps);
        if (fwrite(mix, 1, size, out) != size) return -1;
    }
    return 0;
}

/* frames: count RGB24 w x h frames; dense: gets (count - 1) * k + 1 frames. A run of frames identical to the one before
 * (a hole the decoder held) is blended over as one longer gap. The model directory is not read.
 * Returns "" when done, "cancelled" after cancel(), otherwise the error. */
JNIEXPORT jstring JNICALL Java_com_norbero_camjam_service_RifeNative_interpolate(JNIEnv *env, jobject self,
        jstring framesPath, jstring densePath, jstring modelDir, jint w, jint h, jint count, jint k) {
    __atomic_store_n(&cancelled, 0, __ATOMIC_SEQ_CST);
    __atomic_store_n(&last_filled, 0, __ATOMIC_SEQ_CST);
    if (w <= 0 || h <= 0 || count < 2 || k < 1) return (*env)->NewStringUTF(env, "bad arguments");
    const char *inName = (*env)->GetStringUTFChars(env, framesPath, NULL);
    const char *outName = (*env)->GetStringUTFChars(env, densePath, NULL);
    size_t size = (size_t) w * h * 3;
    unsigned char *a = malloc(size), *b = malloc(size), *mix = malloc(size);
    FILE *in = fopen(inName, "rb"), *out = fopen(outName, "wb");
    const char *error = "";
    int filled = 0, rc = 0;
    if (!a || !b || !mix) error = "out of memory";
    else if (!in) error = "cannot open frames";
    else if (!out) error = "cannot open output";
    else if (fread(a, 1, size, in) != size) error = "short frames file";
    else {
        long repeats = 0; /* frames equal to a, read since a */
        for (int n = 1; n < count && rc == 0; n++) {
            if (fread(b, 1, size, in) != size) { error = "short frames file"; break; }
            if (memcmp(a, b, size) == 0) { repeats++; continue; }
            rc = blend(out, a, b, mix, size, (repeats + 1) * k);
            filled += repeats;
            repeats = 0;
            unsigned char *t = a; a = b; b = t;
        }
        /* Repeats at the end have no next frame to blend towards: they stay held. */
        for (long s = 0; s < repeats * k + 1 && rc == 0 && !*error; s++)
            if (fwrite(a, 1, size, out) != size) rc = -1;
        if (rc > 0) error = "cancelled";
        else if (rc < 0) error = "write failed";
    }
    if (in) fclose(in);
    if (out && fclose(out) != 0 && !*error) error = "write failed";
    free(a); free(b); free(mix);
    (*env)->ReleaseStringUTFChars(env, framesPath, inName);
    (*env)->ReleaseStringUTFChars(env, densePath, outName);
    __atomic_store_n(&last_filled, filled, __ATOMIC_SEQ_CST);
    return (*env)->NewStringUTF(env, error);
}
