/*
 * Stand-in for the native game client (libmetin2client.so), which cannot be had here.
 * It renders nothing and runs no game: it implements GameActivity's native methods,
 * writes one line to <root>/log.txt for every call the app makes once started, and
 * answers the app's questions from <root>/stand-in.txt ("key value" lines, read
 * afresh on each call), so a test or a person can say what the game is doing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char root[4096];
static int started;
static int closed;
static int exited;
static int exitCode;
static char lastCopy[4096];

static void note(const char *format, ...) {
	char path[4200];
	FILE *log;
	va_list args;
	if (!started) {
		return;
	}
	snprintf(path, sizeof path, "%s/log.txt", root);
	log = fopen(path, "a");
	if (log == NULL) {
		return;
	}
	va_start(args, format);
	vfprintf(log, format, args);
	va_end(args);
	fputc('\n', log);
	fclose(log);
}

/* The value of `key` in stand-in.txt, copied into out; 0 when the file or the key is missing. */
static int answer(const char *key, char *out, size_t size) {
	char path[4200];
	char line[4200];
	size_t length = strlen(key);
	int found = 0;
	FILE *in;
	snprintf(path, sizeof path, "%s/stand-in.txt", root);
	in = fopen(path, "r");
	if (in == NULL) {
		return 0;
	}
	while (fgets(line, sizeof line, in) != NULL) {
		line[strcspn(line, "\r\n")] = 0;
		if (strncmp(line, key, length) == 0 && line[length] == ' ') {
			snprintf(out, size, "%s", line + length + 1);
			found = 1; /* a later line wins */
		}
	}
	fclose(in);
	return found;
}

static int number(const char *key, int fallback) {
	char value[64];
	return answer(key, value, sizeof value) ? atoi(value) : fallback;
}

static int running(void) {
	if (!started || closed) {
		return 0;
	}
	if (!exited) {
		char value[64];
		if (answer("exit", value, sizeof value)) {
			exited = 1;
			exitCode = atoi(value);
		}
	}
	return !exited;
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_net_dalsatra_client_GameActivity_##name

NATIVE(jboolean, nativeStart)(JNIEnv *env, jclass c, jstring jroot, jstring python, jstring home, jfloat uiScale) {
	char from[4200], to[4200];
	const char *text;
	if (started) {
		return JNI_FALSE;
	}
	text = (*env)->GetStringUTFChars(env, jroot, NULL);
	snprintf(root, sizeof root, "%s", text);
	(*env)->ReleaseStringUTFChars(env, jroot, text);
	snprintf(from, sizeof from, "%s/log.txt", root);
	snprintf(to, sizeof to, "%s/log.1.txt", root);
	rename(from, to);
	started = 1;
	text = (*env)->GetStringUTFChars(env, python, NULL);
	note("start python=%s scale=%g", text, uiScale);
	(*env)->ReleaseStringUTFChars(env, python, text);
	return JNI_TRUE;
}

NATIVE(void, nativeSurface)(JNIEnv *env, jclass c, jobject surface, jint width, jint height) {
	if (surface == NULL) {
		note("surface none");
	} else {
		note("surface %d %d", width, height);
	}
}

NATIVE(void, nativeKey)(JNIEnv *env, jclass c, jint code, jboolean down) {
	note("key %d %d", code, down ? 1 : 0);
}

NATIVE(void, nativeChar)(JNIEnv *env, jclass c, jint codePoint) {
	note("char %d", codePoint);
}

NATIVE(void, nativePointer)(JNIEnv *env, jclass c, jint action, jint x, jint y) {
	note("pointer %d %d %d", action, x, y);
}

NATIVE(void, nativeWheel)(JNIEnv *env, jclass c, jint delta) {
	note("wheel %d", delta);
}

NATIVE(void, nativeStick)(JNIEnv *env, jclass c, jboolean active, jfloat x, jfloat y) {
	note("stick %d %g %g", active ? 1 : 0, x, y);
}

NATIVE(void, nativeControlPoints)(JNIEnv *env, jclass c, jint a, jint b, jint cx, jint d) {
	note("points %d %d %d %d", a, b, cx, d);
}

NATIVE(void, nativeFocusLost)(JNIEnv *env, jclass c) {
	note("focus lost");
}

NATIVE(void, nativePaste)(JNIEnv *env, jclass c, jstring text) {
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	note("paste %s", chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

NATIVE(void, nativeClose)(JNIEnv *env, jclass c) {
	note("close");
	closed = 1;
}

NATIVE(jboolean, nativeIsRunning)(JNIEnv *env, jclass c) {
	return running() ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, nativeExitCode)(JNIEnv *env, jclass c) {
	running();
	return closed ? 0 : exitCode;
}

NATIVE(jboolean, nativeInGame)(JNIEnv *env, jclass c) {
	return number("ingame", 0) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, nativeTextCapture)(JNIEnv *env, jclass c) {
	return number("text", 0) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, nativeTextFieldY)(JNIEnv *env, jclass c) {
	return number("field", -1);
}

NATIVE(jint, nativeControlsCovered)(JNIEnv *env, jclass c) {
	return number("covered", 0);
}

NATIVE(jboolean, nativeOverUi)(JNIEnv *env, jclass c) {
	return number("overui", 0) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, nativeTouchOption)(JNIEnv *env, jclass c, jint slot) {
	switch (slot) {
	case 0: return number("camera", 180);
	case 1: return number("opacity", 100);
	case 2: return number("autoattack", 0);
	default: return 0;
	}
}

NATIVE(jstring, nativeTakeCopy)(JNIEnv *env, jclass c) {
	char value[4096];
	if (!answer("copy", value, sizeof value) || strcmp(value, lastCopy) == 0) {
		return NULL;
	}
	snprintf(lastCopy, sizeof lastCopy, "%s", value);
	return (*env)->NewStringUTF(env, value);
}
