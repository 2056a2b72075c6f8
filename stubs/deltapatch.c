/*
 * Stand-in for the native "deltapatch" library behind AlbionDeltaPatcher. It applies a delta made
 * with "zstd --patch-from=OLD NEW -o PATCH" by handing on to libzstd: OLD is the prefix dictionary,
 * PATCH is decompressed into the output file. The block size and flags are taken as the caller
 * passes them; zstd needs neither. cleanup() frees the decompression context and the mapped file.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>
#include <zstd.h>

static __thread ZSTD_DCtx *pDctx;
static __thread void *pOld;
static __thread size_t iOldSize;

static void CallOnOutput(JNIEnv *env, jobject self, const char *sMessage)
{
    jclass pClass = (*env)->GetObjectClass(env, self);
    jmethodID pOnOutput = (*env)->GetMethodID(env, pClass, "onOutput", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, pOnOutput, (*env)->NewStringUTF(env, sMessage));
}

static int Patch(JNIEnv *env, jobject self, const char *sPatch, const char *sOld, const char *sOut)
{
    char sMessage[512];
    int fd = open(sOld, O_RDONLY);
    struct stat pStat;
    if (fd < 0 || fstat(fd, &pStat) != 0) {
        if (fd >= 0) close(fd);
        snprintf(sMessage, sizeof sMessage, "Can't open %s", sOld);
        CallOnOutput(env, self, sMessage);
        return 1;
    }
    iOldSize = (size_t) pStat.st_size;
    pOld = iOldSize > 0 ? mmap(NULL, iOldSize, PROT_READ, MAP_PRIVATE, fd, 0) : NULL;
    close(fd);
    if (pOld == MAP_FAILED) {
        pOld = NULL;
        CallOnOutput(env, self, "Can't map the file to patch");
        return 2;
    }

    FILE *pIn = fopen(sPatch, "rb");
    FILE *pOut = pIn ? fopen(sOut, "wb") : NULL;
    if (pOut == NULL) {
        if (pIn) fclose(pIn);
        snprintf(sMessage, sizeof sMessage, "Can't open %s or %s", sPatch, sOut);
        CallOnOutput(env, self, sMessage);
        return 3;
    }

    pDctx = ZSTD_createDCtx();
    ZSTD_DCtx_setParameter(pDctx, ZSTD_d_windowLogMax, ZSTD_dParam_getBounds(ZSTD_d_windowLogMax).upperBound);
    ZSTD_DCtx_refPrefix(pDctx, pOld, iOldSize);

    jmethodID pOnProgress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onProgress", "(I)V");
    size_t iInSize = ZSTD_DStreamInSize(), iOutSize = ZSTD_DStreamOutSize();
    char *pInBuffer = malloc(iInSize), *pOutBuffer = malloc(iOutSize);
    long long iWritten = 0;
    size_t iResult = 1, iRead;
    int iError = 0;
    while (iError == 0 && (iRead = fread(pInBuffer, 1, iInSize, pIn)) > 0) {
        ZSTD_inBuffer pInput = { pInBuffer, iRead, 0 };
        while (pInput.pos < pInput.size) {
            ZSTD_outBuffer pOutput = { pOutBuffer, iOutSize, 0 };
            iResult = ZSTD_decompressStream(pDctx, &pOutput, &pInput);
            if (ZSTD_isError(iResult)) {
                snprintf(sMessage, sizeof sMessage, "zstd: %s", ZSTD_getErrorName(iResult));
                iError = 4;
                break;
            }
            if (fwrite(pOutBuffer, 1, pOutput.pos, pOut) != pOutput.pos) {
                snprintf(sMessage, sizeof sMessage, "Can't write %s", sOut);
                iError = 5;
                break;
            }
            iWritten += pOutput.pos;
            (*env)->CallVoidMethod(env, self, pOnProgress, (jint) iWritten);
        }
    }
    if (iError == 0 && iResult != 0) {
        snprintf(sMessage, sizeof sMessage, "Patch %s is truncated", sPatch);
        iError = 6;
    }
    free(pInBuffer);
    free(pOutBuffer);
    fclose(pIn);
    if (fclose(pOut) != 0 && iError == 0) {
        snprintf(sMessage, sizeof sMessage, "Can't write %s", sOut);
        iError = 5;
    }
    if (iError != 0) {
        CallOnOutput(env, self, sMessage);
    }
    return iError;
}

JNIEXPORT jint JNICALL Java_com_dorvotix_downloader_AlbionDeltaPatcher_deltaPatch(JNIEnv *env, jobject self,
        jstring jPatch, jstring jOld, jstring jOut, jint iBlockSize, jint iFlags)
{
    const char *sPatch = (*env)->GetStringUTFChars(env, jPatch, NULL);
    const char *sOld = (*env)->GetStringUTFChars(env, jOld, NULL);
    const char *sOut = (*env)->GetStringUTFChars(env, jOut, NULL);
    int iResult = Patch(env, self, sPatch, sOld, sOut);
    (*env)->ReleaseStringUTFChars(env, jPatch, sPatch);
    (*env)->ReleaseStringUTFChars(env, jOld, sOld);
    (*env)->ReleaseStringUTFChars(env, jOut, sOut);
    return iResult;
}

JNIEXPORT void JNICALL Java_com_dorvotix_downloader_AlbionDeltaPatcher_cleanup(JNIEnv *env, jobject self)
{
    if (pDctx != NULL) {
        ZSTD_freeDCtx(pDctx);
        pDctx = NULL;
    }
    if (pOld != NULL) {
        munmap(pOld, iOldSize);
        pOld = NULL;
    }
}
