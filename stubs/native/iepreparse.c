/*
 * Stand-in for iepreparse.dll, the Windows native library behind
 * com.quavovel.http.manager.IEPreparser. The real one loads the page into
 * Internet Explorer's HTML engine (MSHTML) and returns the document IE
 * rebuilt from it; there is no IE here, so the page comes back as given.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_quavovel_http_manager_IEPreparser_initOnceNative(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jstring JNICALL
Java_com_quavovel_http_manager_IEPreparser_preParseNative(JNIEnv *env, jclass cls, jstring html)
{
	return html;
}

JNIEXPORT jstring JNICALL
Java_com_quavovel_http_manager_IEPreparser_cleanup(JNIEnv *env, jclass cls)
{
	return NULL;
}
