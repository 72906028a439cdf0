/*
 * Stand-in for the dynamic-QR decoder library Zooyqr-lib behind com.calrenia.qrcode.Jni (a vendor
 * algorithm that no package offers). ZOOYAPI_GetCodeII reads the QR text as its four fields
 * separated by commas: card number (hex), check code, battery level, factory time, e.g.
 * "1a2b3c,7,85,20200101"; it fills info with them and returns 0, or returns -1 for text it can't read.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_com_calrenia_qrcode_Jni_ZOOYAPI_1GetCodeII(
        JNIEnv *env, jobject thiz, jstring data_file, jstring code, jintArray info)
{
    if (code == NULL || info == NULL || (*env)->GetArrayLength(env, info) < 4) {
        return -1;
    }
    const char *text = (*env)->GetStringUTFChars(env, code, NULL);
    unsigned int card;
    int check, battery, factory, end = 0;
    int fields = sscanf(text, "%x,%d,%d,%d%n", &card, &check, &battery, &factory, &end);
    int complete = fields == 4 && text[end] == '\0';
    (*env)->ReleaseStringUTFChars(env, code, text);
    if (!complete) {
        return -1;
    }
    jint values[4] = {(jint) card, check, battery, factory};
    (*env)->SetIntArrayRegion(env, info, 0, 4, values);
    return 0;
}
