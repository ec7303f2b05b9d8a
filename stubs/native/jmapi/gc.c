/*
 * Stand-in for the VM's management library jmapi: the garbage collector,
 * described from the host's own collector (its flags and beans), with GC times
 * from JVMTI's garbage collection events.
 */
#include "jmapi.h"

#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const char *flag;
    const char *name;
    jboolean generational, parallel_mark, parallel_sweep, concurrent_mark, concurrent_sweep, incremental;
    jboolean compacting, pause_target;
    const char *heuristic, *heuristic_description;
} collector;

/* The host's collectors; the one in use is the one whose flag is set. */
static const collector collectors[] = {
    { "UseSerialGC", "serial", 1, 0, 0, 0, 0, 0, 1, 0,
      "footprint", "Stops the world with one thread, for a small footprint" },
    { "UseParallelGC", "parallel", 1, 1, 1, 0, 0, 0, 1, 1,
      "throughput", "Stops the world with many threads, for throughput (GCTimeRatio)" },
    { "UseG1GC", "g1", 1, 1, 1, 1, 0, 1, 1, 1,
      "pausetime", "Collects regions incrementally, for the pause time target (MaxGCPauseMillis)" },
    { "UseZGC", "z", 0, 1, 1, 1, 1, 0, 1, 0,
      "pausetime", "Collects concurrently, for short pauses" },
    { "UseShenandoahGC", "shenandoah", 0, 1, 1, 1, 1, 0, 1, 0,
      "pausetime", "Collects concurrently, for short pauses" },
    { "UseEpsilonGC", "epsilon", 0, 0, 0, 0, 0, 0, 0, 0,
      "none", "Allocates and never collects" },
};

static const collector *current_collector(JNIEnv *env) {
    static const collector *current;
    for (size_t i = 0; !current && i < sizeof(collectors) / sizeof(collectors[0]); i++)
        if (jm_vm_flag_true(env, collectors[i].flag))
            current = &collectors[i];
    return current;
}

/* The one-element list of the host's collector's strategy or heuristic, made by make. */
static jobjectArray one_of(JNIEnv *env, const char *type, jobject (*make)(JNIEnv *, const collector *)) {
    const collector *c = current_collector(env);
    if (!c) {
        jm_throw(env, "com/bea/jvm/NotAvailableException", "Unknown collector");
        return NULL;
    }
    return (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, type), make(env, c));
}

static jobject strategy(JNIEnv *env, const collector *c) {
    jclass cls = (*env)->FindClass(env, "bea/jmapi/GCStrategyImpl");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;ZZZZZZ)V");
    return (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, c->name), c->generational,
            c->parallel_mark, c->parallel_sweep, c->concurrent_mark, c->concurrent_sweep, c->incremental);
}

static jobject heuristic(JNIEnv *env, const collector *c) {
    jclass cls = (*env)->FindClass(env, "bea/jmapi/GCHeuristicImpl");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    return (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, c->heuristic),
            (*env)->NewStringUTF(env, c->heuristic_description));
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_GarbageCollectorImpl_getStrategies0(JNIEnv *env, jobject self) {
    return one_of(env, "com/bea/jvm/GarbageCollectionStrategy", strategy);
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_GarbageCollectorImpl_getHeuristics0(JNIEnv *env, jobject self) {
    return one_of(env, "com/bea/jvm/GarbageCollectionHeuristic", heuristic);
}

/* The host has one collector for its whole run: the strategy and heuristic are always the first. */
JNIEXPORT jint JNICALL Java_bea_jmapi_GarbageCollectorImpl_getStrategy0(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_bea_jmapi_GarbageCollectorImpl_getHeuristic0(JNIEnv *env, jobject self) {
    return 0;
}

/* The one strategy and heuristic are the ones in use: suggesting them changes nothing. */
JNIEXPORT void JNICALL Java_bea_jmapi_GarbageCollectorImpl_suggestGCStrategy(JNIEnv *env, jobject self, jint index) {
    if (index != 0)
        jm_throw(env, "java/lang/UnsupportedOperationException", "The host cannot change its collector at run time");
}

JNIEXPORT void JNICALL Java_bea_jmapi_GarbageCollectorImpl_suggestGCHeuristics(JNIEnv *env, jobject self, jint index) {
    Java_bea_jmapi_GarbageCollectorImpl_suggestGCStrategy(env, self, index);
}

JNIEXPORT jboolean JNICALL Java_bea_jmapi_GarbageCollectorImpl_hasCompaction(JNIEnv *env, jobject self) {
    const collector *c = current_collector(env);
    return c && c->compacting;
}

JNIEXPORT jboolean JNICALL Java_bea_jmapi_GarbageCollectorImpl_isSelfOptimizing(JNIEnv *env, jobject self) {
    return jm_vm_flag_true(env, "UseAdaptiveSizePolicy");
}

jobjectArray jm_gc_beans(JNIEnv *env) {
    jobject beans = jm_static(env, "java/lang/management/ManagementFactory", "getGarbageCollectorMXBeans",
            "()Ljava/util/List;");
    return jm_call(env, beans, "toArray", "()[Ljava/lang/Object;");
}

jobjectArray jm_memory_pools(JNIEnv *env) {
    jobject pools = jm_static(env, "java/lang/management/ManagementFactory", "getMemoryPoolMXBeans",
            "()Ljava/util/List;");
    return jm_call(env, pools, "toArray", "()[Ljava/lang/Object;");
}

/* The nursery is the host's young generation: its eden and survivor pools. */
int jm_is_nursery(JNIEnv *env, jstring pool_name) {
    char *name = jm_utf(env, pool_name);
    int res = name && (strstr(name, "Eden") || strstr(name, "Survivor"));
    free(name);
    return res;
}

static int only_nursery(JNIEnv *env, jobject bean) {
    jobjectArray names = jm_call(env, bean, "getMemoryPoolNames", "()[Ljava/lang/String;");
    jsize n = names ? (*env)->GetArrayLength(env, names) : 0;
    int res = n > 0;
    for (int i = 0; i < n; i++)
        res &= jm_is_nursery(env, (*env)->GetObjectArrayElement(env, names, i));
    return res;
}

/*
 * The collector bean of young collections (the one that manages only the
 * nursery, else a generational host's first) or of full ones (the other); a
 * bean of a collector's pauses ("... Pauses") counts no collections of its own.
 */
jobject jm_gc_bean(JNIEnv *env, int young) {
    jobjectArray beans = jm_gc_beans(env);
    jobject first = NULL, nursery = NULL, full = NULL;
    for (int i = 0; beans && i < (*env)->GetArrayLength(env, beans); i++) {
        jobject b = (*env)->GetObjectArrayElement(env, beans, i);
        char *name = jm_utf(env, jm_call(env, b, "getName", "()Ljava/lang/String;"));
        int pauses = name && strstr(name, "Pauses");
        free(name);
        if (pauses)
            continue;
        if (!nursery && only_nursery(env, b))
            nursery = b;
        else
            full = b;
        if (!first)
            first = b;
    }
    if (!young)
        return full;
    return nursery ? nursery : first != full ? first : NULL;
}

/* Adds up a getter over the host's collector beans. */
static jlong sum_beans(JNIEnv *env, const char *getter) {
    jobjectArray arr = jm_gc_beans(env);
    jlong sum = 0;
    for (int i = 0; arr && i < (*env)->GetArrayLength(env, arr); i++)
        sum += jm_call_long(env, (*env)->GetObjectArrayElement(env, arr, i), getter, "()J");
    return sum;
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_GarbageCollectorImpl_getTotalGarbageCollectionCount(JNIEnv *env, jobject self) {
    return sum_beans(env, "getCollectionCount");
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_GarbageCollectorImpl_getTotalGarbageCollectionTime(JNIEnv *env, jobject self) {
    return sum_beans(env, "getCollectionTime");
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_GarbageCollectorImpl_getLastGCStart(JNIEnv *env, jobject self) {
    return jm_last_gc_start;
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_GarbageCollectorImpl_getLastGCEnd(JNIEnv *env, jobject self) {
    return jm_last_gc_end;
}

/* The host cannot resize its nursery at run time: a size set is kept as the VM's state. */
static jlong nursery_set = -1;

JNIEXPORT jlong JNICALL Java_bea_jmapi_GarbageCollectorImpl_getNurserySize0(JNIEnv *env, jobject self) {
    if (nursery_set >= 0)
        return nursery_set;
    jobjectArray arr = jm_memory_pools(env);
    jlong size = 0;
    for (int i = 0; arr && i < (*env)->GetArrayLength(env, arr); i++) {
        jobject pool = (*env)->GetObjectArrayElement(env, arr, i);
        if (jm_is_nursery(env, jm_call(env, pool, "getName", "()Ljava/lang/String;"))) {
            jobject usage = jm_call(env, pool, "getUsage", "()Ljava/lang/management/MemoryUsage;");
            size += jm_call_long(env, usage, "getCommitted", "()J");
        }
    }
    return size;
}

JNIEXPORT void JNICALL Java_bea_jmapi_GarbageCollectorImpl_setNurserySize0(JNIEnv *env, jobject self, jlong size) {
    nursery_set = size;
}

/*
 * The pause time target, in nanoseconds, of a collector that has one
 * (MaxGCPauseMillis). The host cannot change it at run time: a target set is
 * kept as the VM's state.
 */
static jlong pause_target = -1;

static int has_pause_target(JNIEnv *env) {
    const collector *c = current_collector(env);
    return c && c->pause_target;
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_GarbageCollectorImpl_getMinPauseTimeTarget(JNIEnv *env, jobject self) {
    return has_pause_target(env) ? 1000000LL : 0;
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_GarbageCollectorImpl_getMaxPauseTimeTarget(JNIEnv *env, jobject self) {
    if (!has_pause_target(env))
        return 0;
    long interval = jm_vm_flag_long(env, "GCPauseIntervalMillis", 0);
    return interval > 1 ? (interval - 1) * 1000000LL : 0x7fffffffffffffffLL;
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_GarbageCollectorImpl_getPauseTimeTarget(JNIEnv *env, jobject self) {
    if (!has_pause_target(env))
        return 0;
    if (pause_target < 0) {
        /* unsigned: the parallel collector's "no goal" is 2^64 - 2 */
        char *v = jm_vm_flag(env, "MaxGCPauseMillis");
        unsigned long long ms = v ? strtoull(v, NULL, 10) : 0;
        free(v);
        pause_target = ms > LLONG_MAX / 1000000 ? LLONG_MAX : (jlong)ms * 1000000;
    }
    return pause_target;
}

JNIEXPORT void JNICALL Java_bea_jmapi_GarbageCollectorImpl_setPauseTimeTarget0(JNIEnv *env, jobject self, jlong target) {
    if (!has_pause_target(env))
        jm_throw(env, "java/lang/UnsupportedOperationException", "The collector has no pause time target");
    else if (target < Java_bea_jmapi_GarbageCollectorImpl_getMinPauseTimeTarget(env, self)
             || target > Java_bea_jmapi_GarbageCollectorImpl_getMaxPauseTimeTarget(env, self))
        jm_throw(env, "java/lang/UnsupportedOperationException", "Pause time target out of range");
    else
        pause_target = target;
}

JNIEXPORT void JNICALL Java_bea_jmapi_GarbageCollectorImpl_addedFirstListener(JNIEnv *env, jobject self) {
    jm_gc_listeners = 1;
}

JNIEXPORT void JNICALL Java_bea_jmapi_GarbageCollectorImpl_removedLastListener(JNIEnv *env, jobject self) {
    jm_gc_listeners = 0;
}
