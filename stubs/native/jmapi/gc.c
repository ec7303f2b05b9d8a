/*
 * Stand-in for the VM's management library jmapi: the garbage collector and
 * the compilation levels, described from the host's own collector and
 * compilers (its flags).
 */
#include "jmapi.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const char *flag;
    const char *name;
    jboolean generational, parallel_mark, parallel_sweep, concurrent_mark, concurrent_sweep, incremental;
    const char *heuristic, *heuristic_description;
} collector;

/* The host's collectors; the one in use is the one whose flag is set. */
static const collector collectors[] = {
    { "UseSerialGC", "serial", 1, 0, 0, 0, 0, 0,
      "footprint", "Stops the world with one thread, for a small footprint" },
    { "UseParallelGC", "parallel", 1, 1, 1, 0, 0, 0,
      "throughput", "Stops the world with many threads, for throughput (GCTimeRatio)" },
    { "UseG1GC", "g1", 1, 1, 1, 1, 0, 1,
      "pausetime", "Collects regions incrementally, for the pause time target (MaxGCPauseMillis)" },
    { "UseZGC", "z", 0, 1, 1, 1, 1, 0,
      "pausetime", "Collects concurrently, for short pauses" },
    { "UseShenandoahGC", "shenandoah", 0, 1, 1, 1, 1, 0,
      "pausetime", "Collects concurrently, for short pauses" },
    { "UseEpsilonGC", "epsilon", 0, 0, 0, 0, 0, 0,
      "none", "Allocates and never collects" },
};

static const collector *current_collector(JNIEnv *env) {
    static const collector *current;
    for (size_t i = 0; !current && i < sizeof(collectors) / sizeof(collectors[0]); i++)
        if (jm_vm_flag_true(env, collectors[i].flag))
            current = &collectors[i];
    return current;
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_GarbageCollectorImpl_getStrategies0(JNIEnv *env, jobject self) {
    const collector *c = current_collector(env);
    if (!c) {
        jm_throw(env, "com/bea/jvm/NotAvailableException", "Unknown collector");
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "bea/jmapi/GCStrategyImpl");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;ZZZZZZ)V");
    jobject s = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, c->name), c->generational,
            c->parallel_mark, c->parallel_sweep, c->concurrent_mark, c->concurrent_sweep, c->incremental);
    jobjectArray res = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "com/bea/jvm/GarbageCollectionStrategy"), s);
    return res;
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_GarbageCollectorImpl_getHeuristics0(JNIEnv *env, jobject self) {
    const collector *c = current_collector(env);
    if (!c) {
        jm_throw(env, "com/bea/jvm/NotAvailableException", "Unknown collector");
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "bea/jmapi/GCHeuristicImpl");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    jobject h = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, c->heuristic),
            (*env)->NewStringUTF(env, c->heuristic_description));
    return (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "com/bea/jvm/GarbageCollectionHeuristic"), h);
}

/* The host has one collector for its whole run: the strategy and heuristic are always the first. */
JNIEXPORT jint JNICALL Java_bea_jmapi_GarbageCollectorImpl_getStrategy0(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_bea_jmapi_GarbageCollectorImpl_getHeuristic0(JNIEnv *env, jobject self) {
    return 0;
}

/* ---- CompilationSystemImpl: the host's compilation levels, by level ---- */

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_CompilationSystemImpl_initStrategies(JNIEnv *env, jobject self) {
    static const char *names[] = {
        "interpreter", "C1 without profiling", "C1 with limited profiling",
        "C1 with full profiling", "C2"
    };
    int top = 4;
    if (jm_vm_flag_true(env, "TieredCompilation"))
        top = (int)jm_vm_flag_long(env, "TieredStopAtLevel", 4);
    if (top < 0 || top > 4)
        top = 4;
    jclass cls = (*env)->FindClass(env, "bea/jmapi/CGStrategyImpl");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;IZ)V");
    jobjectArray res = (*env)->NewObjectArray(env, top + 1, cls, NULL);
    for (int i = 0; res && i <= top; i++) {
        jobject s = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, names[i]), i,
                (jboolean)(i == 1 || i == 4));
        (*env)->SetObjectArrayElement(env, res, i, s);
    }
    return res;
}
