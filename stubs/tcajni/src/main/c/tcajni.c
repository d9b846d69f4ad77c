/*
 * Stand-in for the TCA server's native bridge (libtcajni), for running ComponentServer where the
 * real bridge cannot be had. It is not the real bridge: each request is one line on standard
 * input, "Service|in1|in2...", followed by "#cx1|cx2..." when the component has a context, and
 * the replies are lines on standard output ("outputs: ...", "context: ...", "row: ...",
 * "end of results"). debugMode appends every request and reply to a trace file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *trace = NULL;

static void emit(const char *what, const char *text)
{
    printf("%s%s\n", what, text);
    fflush(stdout);
    if (trace) {
        fprintf(trace, "%s%s\n", what, text);
        fflush(trace);
    }
}

/* Raises the error through TcaNative.nativeException, which throws a ComponentException. */
static void fail(JNIEnv *env, jobject self, const char *where, int code)
{
    jclass c = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, c, "nativeException", "(Ljava/lang/String;I)V");
    (*env)->CallVoidMethod(env, self, m, (*env)->NewStringUTF(env, where), code);
}

JNIEXPORT void JNICALL Java_com_draleza_cfa_component_TcaNative_debugMode(JNIEnv *env, jobject self, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    trace = fopen(p, "a");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!trace)
        fail(env, self, "debugMode", 1);
}

/* Puts the '|'-separated values into the array as zero-terminated segments and zeroes the rest.
   Returns 0, or 2 when the values do not fit. */
static int fill(JNIEnv *env, jbyteArray array, const char *text)
{
    jsize size = (*env)->GetArrayLength(env, array), n = 0;
    jbyte *buf = (*env)->GetByteArrayElements(env, array, NULL);
    int rc = 0;
    memset(buf, 0, size);
    for (const char *value = text; value; ) {
        const char *bar = strchr(value, '|');
        jsize len = bar ? (jsize)(bar - value) : (jsize)strlen(value);
        if (n + len + 1 > size) {
            rc = 2;
            break;
        }
        memcpy(buf + n, value, len);
        n += len + 1;
        value = bar ? bar + 1 : NULL;
    }
    (*env)->ReleaseByteArrayElements(env, array, buf, 0);
    return rc;
}

JNIEXPORT jstring JNICALL Java_com_draleza_cfa_component_TcaNative_nextService(JNIEnv *env, jobject self, jbyteArray inParms, jbyteArray cxParms)
{
    static char *line = NULL;
    static size_t cap = 0;
    if (getline(&line, &cap, stdin) < 0)
        return NULL;
    line[strcspn(line, "\r\n")] = 0;
    if (trace) {
        fprintf(trace, "request: %s\n", line);
        fflush(trace);
    }
    char *cx = strchr(line, '#'), *in;
    if (cx)
        *cx++ = 0;
    if ((in = strchr(line, '|')))
        *in++ = 0;
    if (fill(env, inParms, in ? in : "") || fill(env, cxParms, cx ? cx : "")) {
        fail(env, self, "nextService", 2);
        return NULL;
    }
    return (*env)->NewStringUTF(env, line);
}

/* Prints the segments of a buffer made by ComponentServer (each zero-terminated, then one more
   zero) joined by '|'. */
static void print(JNIEnv *env, const char *what, jbyteArray array)
{
    jsize len = (*env)->GetArrayLength(env, array) - 2;
    char *text = malloc(len > 0 ? len + 1 : 1);
    (*env)->GetByteArrayRegion(env, array, 0, len > 0 ? len : 0, (jbyte *)text);
    for (jsize i = 0; i < len; i++)
        if (!text[i])
            text[i] = '|';
    text[len > 0 ? len : 0] = 0;
    emit(what, text);
    free(text);
}

JNIEXPORT void JNICALL Java_com_draleza_cfa_component_TcaNative_returnOutputs(JNIEnv *env, jobject self, jbyteArray outParms, jbyteArray cxParms)
{
    print(env, "outputs: ", outParms);
    if (cxParms)
        print(env, "context: ", cxParms);
}

JNIEXPORT void JNICALL Java_com_draleza_cfa_component_TcaNative_returnResultRow(JNIEnv *env, jobject self, jbyteArray colBytes)
{
    print(env, "row: ", colBytes);
}

JNIEXPORT void JNICALL Java_com_draleza_cfa_component_TcaNative_endResults(JNIEnv *env, jobject self)
{
    emit("end of results", "");
}
