/*
 * Stand-in for the native SHIORI engines the adapters load with System.loadLibrary:
 * Kawari 8 ("kawari8", "kawari8_widget"), Kawari 7 ("kawari7", "kawari7_widget"),
 * AYA5 ("aya5_jniproxy", "aya5_widget"), Misaka ("misaka", "misaka_widget") and
 * Satori ("satoriya", "satoriya_widget"). Those are whole script engines shipped as
 * native libraries that cannot be had here. The Maven build compiles this one file
 * into a library under each of those names (target/native/lib<name>.so).
 *
 * It runs no dictionary: load and unload do nothing, and every request is answered
 * with "SHIORI/3.0 204 No Content" (a ghost with nothing to say), carrying the
 * Charset the request names, or Shift_JIS (what Kawari sends) when it names none.
 */
#include <jni.h>
#include <string.h>

#define STUB_DEFAULT_CHARSET "Shift_JIS"

static jbyteArray stub_reply(JNIEnv *env, const char *req, jsize len)
{
	char charset[64];
	char reply[160];
	const char *key = "Charset:";
	size_t klen = strlen(key);
	jsize i, start = -1, end;
	size_t n;

	strcpy(charset, STUB_DEFAULT_CHARSET);
	for (i = 0; req != NULL && i + (jsize) klen <= len; i++) {
		if ((i == 0 || req[i - 1] == '\n') && memcmp(req + i, key, klen) == 0) {
			start = i + (jsize) klen;
			break;
		}
	}
	if (start >= 0) {
		while (start < len && req[start] == ' ') start++;
		end = start;
		while (end < len && req[end] != '\r' && req[end] != '\n') end++;
		n = (size_t) (end - start);
		if (n > 0 && n < sizeof(charset)) {
			memcpy(charset, req + start, n);
			charset[n] = '\0';
		}
	}
	strcpy(reply, "SHIORI/3.0 204 No Content\r\nCharset: ");
	strcat(reply, charset);
	strcat(reply, "\r\nSender: shiori_stub\r\n\r\n");

	n = strlen(reply);
	jbyteArray out = (*env)->NewByteArray(env, (jsize) n);
	if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (const jbyte *) reply);
	return out;
}

static jbyteArray reply_to_bytes(JNIEnv *env, jbyteArray request)
{
	jsize len = request == NULL ? 0 : (*env)->GetArrayLength(env, request);
	jbyte *req = request == NULL ? NULL : (*env)->GetByteArrayElements(env, request, NULL);
	jbyteArray out = stub_reply(env, (const char *) req, len);
	if (req != NULL) (*env)->ReleaseByteArrayElements(env, request, req, JNI_ABORT);
	return out;
}

static jbyteArray reply_to_string(JNIEnv *env, jstring request)
{
	jsize len = request == NULL ? 0 : (*env)->GetStringUTFLength(env, request);
	const char *req = request == NULL ? NULL : (*env)->GetStringUTFChars(env, request, NULL);
	jbyteArray out = stub_reply(env, req, len);
	if (req != NULL) (*env)->ReleaseStringUTFChars(env, request, req);
	return out;
}

#define P(name) Java_com_welrora_ukagakaforandroid_##name

/* Kawari, Kawari7 and their widget twins: load(String), unload(), byte[] requestFromJNI(byte[]) */
#define KAWARI_LIKE(cls) \
	JNIEXPORT void JNICALL P(cls##_load)(JNIEnv *env, jobject self, jstring dir) {} \
	JNIEXPORT void JNICALL P(cls##_unload)(JNIEnv *env, jobject self) {} \
	JNIEXPORT jbyteArray JNICALL P(cls##_requestFromJNI)(JNIEnv *env, jobject self, jbyteArray req) \
	{ return reply_to_bytes(env, req); }

/* Aya5, Misaka and their widget twins: load(String, String, String), unload() */
#define LOAD3(cls) \
	JNIEXPORT void JNICALL P(cls##_load)(JNIEnv *env, jobject self, jstring dir, jstring envs, jstring lib) {} \
	JNIEXPORT void JNICALL P(cls##_unload)(JNIEnv *env, jobject self) {}

/* Satori and its widget twin: load(String, String), unload() */
#define LOAD2(cls) \
	JNIEXPORT void JNICALL P(cls##_load)(JNIEnv *env, jobject self, jstring dir, jstring envs) {} \
	JNIEXPORT void JNICALL P(cls##_unload)(JNIEnv *env, jobject self) {}

/* byte[] requestFromJNI2(String): the AYA5 adapters send UTF-8 text as a String */
#define REQUEST2_STRING(cls) \
	JNIEXPORT jbyteArray JNICALL P(cls##_requestFromJNI2)(JNIEnv *env, jobject self, jstring req) \
	{ return reply_to_string(env, req); }

/* byte[] requestFromJNI2(byte[]): Misaka and Satori send Shift_JIS bytes */
#define REQUEST2_BYTES(cls) \
	JNIEXPORT jbyteArray JNICALL P(cls##_requestFromJNI2)(JNIEnv *env, jobject self, jbyteArray req) \
	{ return reply_to_bytes(env, req); }

KAWARI_LIKE(Kawari)
KAWARI_LIKE(KawariOnWidget)
KAWARI_LIKE(Kawari7)
KAWARI_LIKE(Kawari7OnWidget)
LOAD3(Aya5)
REQUEST2_STRING(Aya5)
LOAD3(Aya5OnWidget)
REQUEST2_STRING(Aya5OnWidget)
LOAD3(Misaka)
REQUEST2_BYTES(Misaka)
LOAD3(MisakaOnWidget)
REQUEST2_BYTES(MisakaOnWidget)
LOAD2(SatoriPosixShiori)
REQUEST2_BYTES(SatoriPosixShiori)
LOAD2(SatoriPosixShioriOnWidget)
REQUEST2_BYTES(SatoriPosixShioriOnWidget)
