/*
 * Stand-in for the VM's management library jmapi: the compilation system. The
 * strategies are the host's compiled levels (tiered: C1 levels up to C2), in
 * order; a method is compiled at a level, and its level read, through
 * HotSpot's WhiteBox API (-XX:+WhiteBoxAPI, sun.hotspot.WhiteBox on the boot
 * class path). Compilation events come from JVMTI.
 */
#include "jmapi.h"

#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static const char *level_names[] = {
    "interpreter", "C1 without profiling", "C1 with limited profiling", "C1 with full profiling", "C2"
};
static int host_levels[4], nlevels;
static int optimizing = -1;
static jobject wb;
static jmethodID wb_level, wb_enqueue, wb_set_flag;

static void init_levels(JNIEnv *env) {
    if (nlevels)
        return;
    if (jm_vm_flag_true(env, "TieredCompilation")) {
        long top = jm_vm_flag_long(env, "TieredStopAtLevel", 4);
        for (int l = 1; l <= top && l <= 4; l++)
            host_levels[nlevels++] = l;
    } else {
        host_levels[nlevels++] = 4;
    }
}

/*
 * HotSpot warns on standard output for each WhiteBox native this declaration
 * leaves out, while registering them: output is silenced for that moment.
 */
static pthread_mutex_t wb_lock = PTHREAD_MUTEX_INITIALIZER;

static int whitebox_init(JNIEnv *env) {
    if (!jm_vm_flag_true(env, "WhiteBoxAPI"))
        return 0;
    fflush(stdout);
    fflush(stderr);
    int out = dup(1), err = dup(2), null = open("/dev/null", O_WRONLY);
    dup2(null, 1);
    dup2(null, 2);
    /* FindClass initializes the class, which registers the natives */
    jclass c = (*env)->FindClass(env, "sun/hotspot/WhiteBox");
    jobject o = c ? (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V")) : NULL;
    fflush(stdout);
    fflush(stderr);
    dup2(out, 1);
    dup2(err, 2);
    close(out);
    close(err);
    close(null);
    if (!o) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    wb_level = (*env)->GetMethodID(env, c, "getMethodCompilationLevel0", "(Ljava/lang/reflect/Executable;Z)I");
    wb_enqueue = (*env)->GetMethodID(env, c, "enqueueMethodForCompilation0", "(Ljava/lang/reflect/Executable;II)Z");
    wb_set_flag = (*env)->GetMethodID(env, c, "setBooleanVMFlag", "(Ljava/lang/String;Z)V");
    wb = (*env)->NewGlobalRef(env, o);
    return 1;
}

static int whitebox(JNIEnv *env) {
    if (wb)
        return 1;
    pthread_mutex_lock(&wb_lock);
    int ok = wb || whitebox_init(env);
    pthread_mutex_unlock(&wb_lock);
    return ok;
}

int jm_set_vm_flag_bool(JNIEnv *env, const char *name, int value) {
    if (!whitebox(env))
        return 0;
    (*env)->CallVoidMethod(env, wb, wb_set_flag, (*env)->NewStringUTF(env, name), (jboolean)value);
    return 1;
}

static int is_native(JNIEnv *env, jobject member) {
    jboolean native = JNI_FALSE;
    (*jm_env(env))->IsMethodNative(jm_jvmti, (*env)->FromReflectedMethod(env, member), &native);
    return native;
}

/* The strategy index of the level the member's code has now, -1 when not compiled; native code is compiled (0). */
jint jm_compilation_level(JNIEnv *env, jobject member) {
    init_levels(env);
    if (is_native(env, member))
        return 0;
    if (!whitebox(env))
        return -1;
    jint level = (*env)->CallIntMethod(env, wb, wb_level, member, JNI_FALSE);
    for (int i = 0; i < nlevels; i++)
        if (host_levels[i] == level)
            return i;
    return -1;
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_CompilationSystemImpl_initStrategies(JNIEnv *env, jobject self) {
    init_levels(env);
    jclass cls = (*env)->FindClass(env, "bea/jmapi/CGStrategyImpl");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;IZ)V");
    jobjectArray res = (*env)->NewObjectArray(env, nlevels, cls, NULL);
    for (int i = 0; res && i < nlevels; i++) {
        int l = host_levels[i];
        jobject s = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, level_names[l]), i,
                (jboolean)(l == 4));
        (*env)->SetObjectArrayElement(env, res, i, s);
    }
    return res;
}

JNIEXPORT jint JNICALL Java_bea_jmapi_CompilationSystemImpl_getStrategy(JNIEnv *env, jobject self, jobject member) {
    if (!whitebox(env))
        jm_throw(env, "com/bea/jvm/NotAvailableException", "Start the JVM with -XX:+WhiteBoxAPI");
    return jm_compilation_level(env, member);
}

/* Compiles the member at the strategy's level and waits (up to 10 s) until its code is there. */
JNIEXPORT jboolean JNICALL Java_bea_jmapi_CompilationSystemImpl_forceCompilation(JNIEnv *env, jobject self, jobject member, jint index) {
    init_levels(env);
    if (!whitebox(env)) {
        jm_throw(env, "com/bea/jvm/NotAvailableException", "Start the JVM with -XX:+WhiteBoxAPI");
        return JNI_FALSE;
    }
    if (index < 0 || index >= nlevels)
        return JNI_FALSE;
    if (is_native(env, member))
        return JNI_TRUE;
    if (!(*env)->CallBooleanMethod(env, wb, wb_enqueue, member, host_levels[index], -1))
        return JNI_FALSE;
    struct timespec pause = { 0, 10 * 1000 * 1000 };
    for (int i = 0; i < 1000; i++) {
        if (jm_compilation_level(env, member) == index)
            return JNI_TRUE;
        nanosleep(&pause, NULL);
    }
    return JNI_FALSE;
}

/* The host cannot turn its optimizing compiler on or off at run time: kept as the VM's state. */
JNIEXPORT jboolean JNICALL Java_bea_jmapi_CompilationSystemImpl_isOptimizing(JNIEnv *env, jobject self) {
    init_levels(env);
    if (optimizing < 0)
        optimizing = host_levels[nlevels - 1] == 4;
    return optimizing;
}

JNIEXPORT void JNICALL Java_bea_jmapi_CompilationSystemImpl_setOptimizing(JNIEnv *env, jobject self, jboolean on) {
    optimizing = on;
}

JNIEXPORT void JNICALL Java_bea_jmapi_CompilationSystemImpl_addedFirstListener(JNIEnv *env, jobject self) {
    jm_compile_listeners = 1;
    jm_event_mode(env, 1, JVMTI_EVENT_COMPILED_METHOD_LOAD);
}

JNIEXPORT void JNICALL Java_bea_jmapi_CompilationSystemImpl_removedLastListener(JNIEnv *env, jobject self) {
    jm_compile_listeners = 0;
    jm_event_mode(env, 0, JVMTI_EVENT_COMPILED_METHOD_LOAD);
}
