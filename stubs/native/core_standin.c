/*
 * STAND-IN for the native engine (the real one cannot be had here).
 *
 * Implements every `native` method of the core bridge (ru.yandex.core.*) with plain JNI. It does
 * none of the engine's work: each call appends one line, the method name and its arguments, to
 * the file named by the environment variable CORE_STANDIN_LOG (when it is set), so tests and the
 * core example can see what reached the native side. Arrays are written as [a,b,c], byte buffers
 * as text with \xNN for other bytes. Returned values are plain: an app name, a build id in the
 * "version;branch:number;vcs;date" form, 0 from init, a non-zero gesture recognizer handle, the
 * byte count taken by writeInputStream, 0 from readOutputStream.
 *
 * Built by the Maven build with gcc into libymk.so on java.library.path.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define APP_NAME "ymk"
#define BUILD_ID "1.0;trunk:42;standin;2026-01-01"

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static jlong next_recognizer = 0;

typedef struct { char *s; size_t len, cap; } line_t;

static void put(line_t *l, const char *fmt, ...)
{
	va_list ap;
	for (;;) {
		size_t room = l->cap - l->len;
		va_start(ap, fmt);
		int n = vsnprintf(l->s + l->len, room, fmt, ap);
		va_end(ap);
		if (n < 0) return;
		if ((size_t)n < room) { l->len += n; return; }
		l->cap = l->cap * 2 + n + 64;
		l->s = realloc(l->s, l->cap);
	}
}

static line_t start(const char *name)
{
	line_t l = { malloc(256), 0, 256 };
	l.s[0] = 0;
	put(&l, "%s", name);
	return l;
}

static void finish(line_t *l)
{
	const char *path = getenv("CORE_STANDIN_LOG");
	if (path != NULL && *path) {
		pthread_mutex_lock(&log_lock);
		FILE *f = fopen(path, "a");
		if (f != NULL) {
			fprintf(f, "%s\n", l->s);
			fclose(f);
		}
		pthread_mutex_unlock(&log_lock);
	}
	free(l->s);
}

static void put_str(JNIEnv *env, line_t *l, jstring s)
{
	if (s == NULL) { put(l, " null"); return; }
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	put(l, " %s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void put_strs(JNIEnv *env, line_t *l, jobjectArray a)
{
	if (a == NULL) { put(l, " null"); return; }
	jsize n = (*env)->GetArrayLength(env, a);
	put(l, " [");
	for (jsize i = 0; i < n; i++) {
		jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
		if (s == NULL) {
			put(l, i ? ",null" : "null");
		} else {
			const char *c = (*env)->GetStringUTFChars(env, s, NULL);
			put(l, i ? ",%s" : "%s", c);
			(*env)->ReleaseStringUTFChars(env, s, c);
			(*env)->DeleteLocalRef(env, s);
		}
	}
	put(l, "]");
}

static void put_ints(JNIEnv *env, line_t *l, jintArray a)
{
	if (a == NULL) { put(l, " null"); return; }
	jsize n = (*env)->GetArrayLength(env, a);
	jint *v = (*env)->GetIntArrayElements(env, a, NULL);
	put(l, " [");
	for (jsize i = 0; i < n; i++) put(l, i ? ",%d" : "%d", (int)v[i]);
	put(l, "]");
	(*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
}

static void put_floats(JNIEnv *env, line_t *l, jfloatArray a)
{
	if (a == NULL) { put(l, " null"); return; }
	jsize n = (*env)->GetArrayLength(env, a);
	jfloat *v = (*env)->GetFloatArrayElements(env, a, NULL);
	put(l, " [");
	for (jsize i = 0; i < n; i++) put(l, i ? ",%g" : "%g", (double)v[i]);
	put(l, "]");
	(*env)->ReleaseFloatArrayElements(env, a, v, JNI_ABORT);
}

/* bytes [off, off+len) of a as text */
static void put_bytes(JNIEnv *env, line_t *l, jbyteArray a, jint off, jint len)
{
	if (a == NULL) { put(l, " null"); return; }
	jsize n = (*env)->GetArrayLength(env, a);
	if (off < 0) off = 0;
	if (len < 0 || off + len > n) len = n > off ? n - off : 0;
	jbyte *v = (*env)->GetByteArrayElements(env, a, NULL);
	put(l, " ");
	for (jint i = off; i < off + len; i++) {
		unsigned char c = (unsigned char)v[i];
		if (c >= 0x20 && c < 0x7f && c != '\\') put(l, "%c", c);
		else put(l, "\\x%02x", c);
	}
	(*env)->ReleaseByteArrayElements(env, a, v, JNI_ABORT);
}

#define CORE(ret, name) JNIEXPORT ret JNICALL Java_ru_yandex_core_CoreApplication_##name

/* CoreApplication */
CORE(jstring, getAppNameFromNative)(JNIEnv *env, jclass c)
{
	line_t l = start("getAppNameFromNative"); finish(&l);
	return (*env)->NewStringUTF(env, APP_NAME);
}

CORE(jstring, getAppFileSystemRootFromNative)(JNIEnv *env, jclass c)
{
	line_t l = start("getAppFileSystemRootFromNative"); finish(&l);
	return (*env)->NewStringUTF(env, "");
}

CORE(jstring, getAppBuildIdFromNative)(JNIEnv *env, jclass c)
{
	line_t l = start("getAppBuildIdFromNative"); finish(&l);
	return (*env)->NewStringUTF(env, BUILD_ID);
}

CORE(jint, init)(JNIEnv *env, jclass c) { line_t l = start("init"); finish(&l); return 0; }
CORE(jint, shutdown)(JNIEnv *env, jclass c) { line_t l = start("shutdown"); finish(&l); return 0; }
CORE(void, deliverEvents)(JNIEnv *env, jclass c) { line_t l = start("deliverEvents"); finish(&l); }

CORE(void, postEvent)(JNIEnv *env, jclass c, jintArray event)
{
	line_t l = start("postEvent");
	put_ints(env, &l, event);
	finish(&l);
}

CORE(void, doRedraw)(JNIEnv *env, jclass c) { line_t l = start("doRedraw"); finish(&l); }
CORE(void, remountSharedFileSystem)(JNIEnv *env, jclass c) { line_t l = start("remountSharedFileSystem"); finish(&l); }
CORE(void, mountSharedFileSystem)(JNIEnv *env, jclass c) { line_t l = start("mountSharedFileSystem"); finish(&l); }
CORE(void, unmountSharedFileSystem)(JNIEnv *env, jclass c) { line_t l = start("unmountSharedFileSystem"); finish(&l); }

CORE(void, doStartJob)(JNIEnv *env, jclass c, jint id) { line_t l = start("doStartJob"); put(&l, " %d", (int)id); finish(&l); }
CORE(void, doStopJob)(JNIEnv *env, jclass c, jint id) { line_t l = start("doStopJob"); put(&l, " %d", (int)id); finish(&l); }

CORE(jint, registerCurrentThread)(JNIEnv *env, jclass c) { line_t l = start("registerCurrentThread"); finish(&l); return 0; }
CORE(jint, unregisterCurrentThread)(JNIEnv *env, jclass c) { line_t l = start("unregisterCurrentThread"); finish(&l); return 0; }
CORE(void, registerCurrentThreadAsMain)(JNIEnv *env, jclass c) { line_t l = start("registerCurrentThreadAsMain"); finish(&l); }
CORE(void, unregisterCurrentThreadAsMain)(JNIEnv *env, jclass c) { line_t l = start("unregisterCurrentThreadAsMain"); finish(&l); }

CORE(void, signalTimerFired)(JNIEnv *env, jclass c, jlong ptr)
{
	line_t l = start("signalTimerFired");
	put(&l, " %lld", (long long)ptr);
	finish(&l);
}

/* HttpImpl */
JNIEXPORT jint JNICALL Java_ru_yandex_core_HttpImpl_writeInputStream(JNIEnv *env, jclass c, jlong ptr, jbyteArray buf, jint size)
{
	line_t l = start("writeInputStream");
	put(&l, " %lld %d", (long long)ptr, (int)size);
	put_bytes(env, &l, buf, 0, size);
	finish(&l);
	return size;
}

JNIEXPORT jint JNICALL Java_ru_yandex_core_HttpImpl_readOutputStream(JNIEnv *env, jclass c, jlong ptr, jbyteArray buf, jint size)
{
	line_t l = start("readOutputStream");
	put(&l, " %lld %d", (long long)ptr, (int)size);
	finish(&l);
	return 0;
}

JNIEXPORT void JNICALL Java_ru_yandex_core_HttpImpl_setHttpStatus(JNIEnv *env, jclass c, jlong ptr, jint code)
{
	line_t l = start("setHttpStatus");
	put(&l, " %lld %d", (long long)ptr, (int)code);
	finish(&l);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_HttpImpl_setLastError(JNIEnv *env, jclass c, jlong ptr, jint code)
{
	line_t l = start("setLastError");
	put(&l, " %lld %d", (long long)ptr, (int)code);
	finish(&l);
}

/* HttpNativeExcange */
JNIEXPORT void JNICALL Java_ru_yandex_core_HttpNativeExcange_releaseNative(JNIEnv *env, jclass c, jlong h)
{
	line_t l = start("releaseNative");
	put(&l, " %lld", (long long)h);
	finish(&l);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_HttpNativeExcange_didReceiveResponse(JNIEnv *env, jclass c, jlong h, jint status,
		jlong length, jobjectArray keys, jobjectArray values)
{
	line_t l = start("didReceiveResponse");
	put(&l, " %lld %d %lld", (long long)h, (int)status, (long long)length);
	put_strs(env, &l, keys);
	put_strs(env, &l, values);
	finish(&l);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_HttpNativeExcange_didReceiveBodyData(JNIEnv *env, jclass c, jlong h, jbyteArray data,
		jint offset, jint length)
{
	line_t l = start("didReceiveBodyData");
	put(&l, " %lld %d %d", (long long)h, (int)offset, (int)length);
	put_bytes(env, &l, data, offset, length);
	finish(&l);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_HttpNativeExcange_didFinish(JNIEnv *env, jclass c, jlong h, jint error)
{
	line_t l = start("didFinish");
	put(&l, " %lld %d", (long long)h, (int)error);
	finish(&l);
}

/* KDSurfaceView */
JNIEXPORT jlong JNICALL Java_ru_yandex_core_KDSurfaceView_initGestureRecognizers(JNIEnv *env, jclass c, jint config)
{
	line_t l = start("initGestureRecognizers");
	put(&l, " %d", (int)config);
	finish(&l);
	return __sync_add_and_fetch(&next_recognizer, 1);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_KDSurfaceView_shutdownGestureRecognizers(JNIEnv *env, jclass c, jlong r)
{
	line_t l = start("shutdownGestureRecognizers");
	put(&l, " %lld", (long long)r);
	finish(&l);
}

static void touches(JNIEnv *env, const char *name, jlong r, jfloatArray xs, jfloatArray ys, jlong time)
{
	line_t l = start(name);
	put(&l, " %lld", (long long)r);
	put_floats(env, &l, xs);
	put_floats(env, &l, ys);
	put(&l, " %lld", (long long)time);
	finish(&l);
}

#define TOUCH(name) JNIEXPORT void JNICALL Java_ru_yandex_core_KDSurfaceView_##name(JNIEnv *env, jclass c, jlong r, \
		jfloatArray xs, jfloatArray ys, jlong time) { touches(env, #name, r, xs, ys, time); }
TOUCH(touchesBegan)
TOUCH(touchesEnded)
TOUCH(touchesMoved)
TOUCH(touchesCancelled)

/* sensors, telephony, network, Wi-Fi */
JNIEXPORT void JNICALL Java_ru_yandex_core_AccelerometerListener_nativeOnSensorChanged(JNIEnv *env, jobject self,
		jfloat x, jfloat y, jfloat z, jlong time, jlong listener)
{
	line_t l = start("AccelerometerListener.nativeOnSensorChanged");
	put(&l, " %g %g %g %lld %lld", (double)x, (double)y, (double)z, (long long)time, (long long)listener);
	finish(&l);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_Compass_signal(JNIEnv *env, jclass c, jlong h, jfloat bearing)
{
	line_t l = start("Compass.signal");
	put(&l, " %lld %g", (long long)h, (double)bearing);
	finish(&l);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_SignalStrengthRequest_signal(JNIEnv *env, jclass c, jlong h, jboolean known, jint rssi)
{
	line_t l = start("SignalStrengthRequest.signal");
	put(&l, " %lld %s %d", (long long)h, known ? "true" : "false", (int)rssi);
	finish(&l);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_SignalStrengthListener_signal(JNIEnv *env, jclass c, jint strength)
{
	line_t l = start("SignalStrengthListener.signal");
	put(&l, " %d", (int)strength);
	finish(&l);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_TelephonyNetworkInfoRequest_signal(JNIEnv *env, jclass c, jlong h, jint type,
		jint activity, jstring mcc, jstring mnc)
{
	line_t l = start("TelephonyNetworkInfoRequest.signal");
	put(&l, " %lld %d %d", (long long)h, (int)type, (int)activity);
	put_str(env, &l, mcc);
	put_str(env, &l, mnc);
	finish(&l);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_TelephonyListener_signal(JNIEnv *env, jclass c, jint cellId, jint lac,
		jstring mnc, jstring mcc)
{
	line_t l = start("TelephonyListener.signal");
	put(&l, " %d %d", (int)cellId, (int)lac);
	put_str(env, &l, mnc);
	put_str(env, &l, mcc);
	finish(&l);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_NetworkReachabilityListener_signal(JNIEnv *env, jclass c, jlong h)
{
	line_t l = start("NetworkReachabilityListener.signal");
	put(&l, " %lld", (long long)h);
	finish(&l);
}

JNIEXPORT void JNICALL Java_ru_yandex_core_WifiScanRequest_signal(JNIEnv *env, jclass c, jlong h, jobjectArray ssids,
		jobjectArray bssids, jintArray rssis)
{
	line_t l = start("WifiScanRequest.signal");
	put(&l, " %lld", (long long)h);
	put_strs(env, &l, ssids);
	put_strs(env, &l, bssids);
	put_ints(env, &l, rssis);
	finish(&l);
}
