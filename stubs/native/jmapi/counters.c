/*
 * Stand-in for the VM's management library jmapi: the VM's own performance
 * counters, created in this JVM's perf data (jdk.internal.perf.Perf) with
 * their figures and kept current: after each collection from its GC info, and
 * every half second for the compilers' times.
 */
#include "jmapi.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* sun.management.counter.Variability and Units */
enum { V_CONSTANT = 1, V_MONOTONIC = 2, V_VARIABLE = 3 };
enum { U_NONE = 1, U_BYTES = 2, U_TICKS = 3, U_EVENTS = 4, U_HERTZ = 6 };

static struct {
    const char *name;
    int variability, units;
    volatile jlong *value;
} counters[] = {
    { "jrockit.rt.counterFrequency", V_CONSTANT, U_HERTZ },
    { "oracle.gc.pool.heap.beforeGC.used", V_VARIABLE, U_BYTES },
    { "oracle.gc.pool.heap.afterGC.used", V_VARIABLE, U_BYTES },
    { "oracle.gc.pool.heap.max", V_VARIABLE, U_BYTES },
    { "oracle.gc.mgr.latest.oc.start.pageFaults", V_VARIABLE, U_EVENTS },
    { "oracle.gc.mgr.latest.oc.end.pageFaults", V_VARIABLE, U_EVENTS },
    { "oracle.gc.pool.nursery.beforeGC.used", V_VARIABLE, U_BYTES },
    { "oracle.gc.pool.nursery.afterGC.used", V_VARIABLE, U_BYTES },
    { "oracle.gc.pool.nursery.max", V_VARIABLE, U_BYTES },
    { "oracle.gc.mgr.latest.yc.start.pageFaults", V_VARIABLE, U_EVENTS },
    { "oracle.gc.mgr.latest.yc.end.pageFaults", V_VARIABLE, U_EVENTS },
    { "jrockit.ci.jit.totalTime", V_MONOTONIC, U_TICKS },
    { "jrockit.ci.opt.totalTime", V_MONOTONIC, U_TICKS },
    { "jrockit.memleak.port", V_VARIABLE, U_NONE },
    { "jrockit.memleak.versions", V_VARIABLE, U_NONE },
};
enum { FREQ, HEAP_BEFORE, HEAP_AFTER, HEAP_MAX, OC_START, OC_END,
       NURSERY_BEFORE, NURSERY_AFTER, NURSERY_MAX, YC_START, YC_END, JIT_TIME, OPT_TIME,
       MEMLEAK_PORT, MEMLEAK_VERSIONS, NCOUNTERS };

static int ready, has_nursery;

/* Creates a long counter in this JVM's perf data; its value is then written through the pointer. */
volatile jlong *jm_counter_create(JNIEnv *env, const char *name, int variability, int units, jlong value) {
    jobject perf = jm_static(env, "jdk/internal/perf/Perf", "getPerf", "()Ljdk/internal/perf/Perf;");
    jobject buf = jm_call(env, perf, "createLong", "(Ljava/lang/String;IIJ)Ljava/nio/ByteBuffer;",
            (*env)->NewStringUTF(env, name), variability, units, value);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    (*env)->NewGlobalRef(env, buf); /* the counter's memory lives as long as its buffer */
    return (volatile jlong *)(*env)->GetDirectBufferAddress(env, buf);
}

static int is_heap(JNIEnv *env, jobject pool) {
    jobject type = jm_call(env, pool, "getType", "()Ljava/lang/management/MemoryType;");
    char *name = jm_utf(env, jm_call(env, type, "name", "()Ljava/lang/String;"));
    int res = name && strcmp(name, "HEAP") == 0;
    free(name);
    return res;
}

static void fill(JNIEnv *env, int young, jobject gc_info);

void jm_counters_init(JNIEnv *env) {
    if (ready)
        return;
    jobjectArray pools = jm_memory_pools(env);
    for (int i = 0; pools && i < (*env)->GetArrayLength(env, pools); i++)
        has_nursery |= jm_is_nursery(env, jm_call(env, (*env)->GetObjectArrayElement(env, pools, i),
                "getName", "()Ljava/lang/String;"));
    for (int i = 0; i < NCOUNTERS; i++) {
        if (!has_nursery && i >= NURSERY_BEFORE && i <= YC_END)
            continue;
        counters[i].value = jm_counter_create(env, counters[i].name, counters[i].variability, counters[i].units,
                i == FREQ ? 1000000000LL : 0);
    }
    ready = 1;
    /* the last collection of each kind, if any */
    for (int young = 0; young <= has_nursery; young++) {
        fill(env, young, jm_call(env, jm_gc_bean(env, young), "getLastGcInfo", "()Lcom/sun/management/GcInfo;"));
        (*env)->ExceptionClear(env);
    }
    jm_counters_poll(env);
}

static void set(int i, jlong v) {
    if (counters[i].value)
        *counters[i].value = v;
}

static jlong usage(JNIEnv *env, jobject map, jobject name, const char *getter) {
    jobject u = jm_call(env, map, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", name);
    return u ? jm_call_long(env, u, getter, "()J") : 0;
}

/*
 * The heap's (or the nursery's) figures: its use before and after a collection
 * (none yet: NULL) and its maximum, from the collection's GC info.
 */
static void fill(JNIEnv *env, int young, jobject gc_info) {
    jobject before = jm_call(env, gc_info, "getMemoryUsageBeforeGc", "()Ljava/util/Map;");
    jobject after = jm_call(env, gc_info, "getMemoryUsageAfterGc", "()Ljava/util/Map;");
    jlong b = 0, a = 0, max = 0;
    jobjectArray pools = jm_memory_pools(env);
    for (int i = 0; pools && i < (*env)->GetArrayLength(env, pools); i++) {
        jobject pool = (*env)->GetObjectArrayElement(env, pools, i);
        jobject jname = jm_call(env, pool, "getName", "()Ljava/lang/String;");
        if (is_heap(env, pool) && (!young || jm_is_nursery(env, jname))) {
            jobject u = after ? jm_call(env, after, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", jname)
                    : jm_call(env, pool, "getUsage", "()Ljava/lang/management/MemoryUsage;");
            b += usage(env, before, jname, "getUsed");
            a += after ? jm_call_long(env, u, "getUsed", "()J") : 0;
            jlong m = jm_call_long(env, u, "getMax", "()J");
            max += m >= 0 ? m : jm_call_long(env, u, "getCommitted", "()J");
            (*env)->DeleteLocalRef(env, u);
        }
        (*env)->DeleteLocalRef(env, jname);
        (*env)->DeleteLocalRef(env, pool);
    }
    if (!young) {
        jobject mem = jm_static(env, "java/lang/management/ManagementFactory", "getMemoryMXBean",
                "()Ljava/lang/management/MemoryMXBean;");
        max = jm_call_long(env, jm_call(env, mem, "getHeapMemoryUsage", "()Ljava/lang/management/MemoryUsage;"),
                "getMax", "()J");
    }
    set(young ? NURSERY_MAX : HEAP_MAX, max);
    if (!gc_info)
        return;
    set(young ? NURSERY_BEFORE : HEAP_BEFORE, b);
    set(young ? NURSERY_AFTER : HEAP_AFTER, a);
    set(young ? YC_START : OC_START, jm_gc_start_faults);
    set(young ? YC_END : OC_END, jm_gc_end_faults);
}

/* After a collection: the heap (major) or nursery (minor) before and after it, from its GC info. */
void jm_counters_gc(JNIEnv *env, int young, jobject gc_info) {
    if (ready)
        fill(env, young, gc_info);
}

/* CPU time of the optimizing compiler's threads (C2), in nanoseconds. */
static jlong optimizer_time(void) {
    DIR *d = opendir("/proc/self/task");
    struct dirent *e;
    jlong ticks = 0;
    char path[300];
    while (d && (e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.')
            continue;
        snprintf(path, sizeof(path), "/proc/self/task/%s/stat", e->d_name);
        char *s = jm_read_file(path, NULL);
        char *p = s ? strchr(s, '(') : NULL;
        if (p && strncmp(p + 1, "C2 Compiler", 11) == 0) {
            unsigned long long utime = 0, stime = 0;
            char *q = strrchr(s, ')');
            /* after ')' come the state (field 3) up to utime and stime (fields 14 and 15) */
            sscanf(q + 2, "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %llu %llu", &utime, &stime);
            ticks += utime + stime;
        }
        free(s);
    }
    if (d)
        closedir(d);
    return ticks * (1000000000LL / sysconf(_SC_CLK_TCK));
}

void jm_counters_poll(JNIEnv *env) {
    if (!ready)
        return;
    jobject bean = jm_static(env, "java/lang/management/ManagementFactory", "getCompilationMXBean",
            "()Ljava/lang/management/CompilationMXBean;");
    jlong jit = jm_call_long(env, bean, "getTotalCompilationTime", "()J") * 1000000LL;
    jlong opt = optimizer_time();
    if (counters[JIT_TIME].value && jit > *counters[JIT_TIME].value)
        set(JIT_TIME, jit);
    if (counters[OPT_TIME].value && opt > *counters[OPT_TIME].value)
        set(OPT_TIME, opt);
}

/* The memory leak server's port and the protocol version it answers to (0 when stopped). */
void jm_counters_memleak(jlong port, jlong version) {
    set(MEMLEAK_PORT, port);
    set(MEMLEAK_VERSIONS, version);
}
