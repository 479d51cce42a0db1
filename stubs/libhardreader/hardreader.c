/*
 * Stand-in for libhardreader, the terminal's driver of the scanner module that HardReader loads.
 * There is no module here: power and scan switching answer success (0). The scanned bytes come
 * through the port file dev/ttyHS1, which whatever stands in for the scanner writes to.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_zenridex_tps550_api_hardreader_HardReader_hardreader_1power(JNIEnv *env, jclass cls, jint enable)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenridex_tps550_api_hardreader_HardReader_hardreader_1scan(JNIEnv *env, jclass cls, jint enable)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenridex_tps550_api_hardreader_HardReader_hardreader_1power_1C20(JNIEnv *env, jclass cls, jint enable)
{
    return 0;
}
