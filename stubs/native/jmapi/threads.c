/*
 * Stand-in for the VM's management library jmapi: the thread system, from
 * JVMTI (threads, states, stacks, monitors) of this JVM.
 */
#include "jmapi.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FRAMES 1024

static jclass snapshot_class, trace_class, monitor_class, monitor_iface, frame_class, thread_class;
static jmethodID snapshot_ctor, trace_ctor, monitor_ctor, frame_ctor, thread_id;

static jclass global_class(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name);
    return c ? (*env)->NewGlobalRef(env, c) : NULL;
}

JNIEXPORT void JNICALL Java_bea_jmapi_ThreadSystemImpl_initIDs(JNIEnv *env, jclass cls) {
    jm_env(env);
    snapshot_class = global_class(env, "bea/jmapi/ThreadSnapshotImpl");
    trace_class = global_class(env, "com/bea/jvm/CallTraceElement");
    monitor_class = global_class(env, "bea/jmapi/MonitorImpl");
    monitor_iface = global_class(env, "com/bea/jvm/ThreadSnapshot$Monitor");
    frame_class = global_class(env, "java/lang/StackTraceElement");
    thread_class = global_class(env, "java/lang/Thread");
    if ((*env)->ExceptionCheck(env))
        return;
    snapshot_ctor = (*env)->GetMethodID(env, snapshot_class, "<init>",
            "(Ljava/lang/String;IIJZI[Lcom/bea/jvm/CallTraceElement;"
            "Lcom/bea/jvm/ThreadSnapshot$Monitor;Lcom/bea/jvm/ThreadSnapshot$Monitor;)V");
    trace_ctor = (*env)->GetMethodID(env, trace_class, "<init>",
            "(Ljava/lang/StackTraceElement;[Lcom/bea/jvm/ThreadSnapshot$Monitor;)V");
    monitor_ctor = (*env)->GetMethodID(env, monitor_class, "<init>", "(Ljava/lang/Object;JI)V");
    frame_ctor = (*env)->GetMethodID(env, frame_class, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
    thread_id = (*env)->GetMethodID(env, thread_class, "getId", "()J");
}

static void dealloc(void *p) {
    if (p)
        (*jm_jvmti)->Deallocate(jm_jvmti, p);
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_ThreadSystemImpl_getAllThreads0(JNIEnv *env, jobject self) {
    jint n;
    jthread *threads;
    if (jm_check(env, (*jm_jvmti)->GetAllThreads(jm_jvmti, &n, &threads), "GetAllThreads"))
        return NULL;
    jobjectArray res = (*env)->NewObjectArray(env, n, thread_class, NULL);
    for (int i = 0; res && i < n; i++)
        (*env)->SetObjectArrayElement(env, res, i, threads[i]);
    dealloc(threads);
    return res;
}

JNIEXPORT jobject JNICALL Java_bea_jmapi_ThreadSystemImpl_getThread(JNIEnv *env, jobject self, jlong id) {
    jint n;
    jthread *threads;
    jobject found = NULL;
    if (jm_check(env, (*jm_jvmti)->GetAllThreads(jm_jvmti, &n, &threads), "GetAllThreads"))
        return NULL;
    for (int i = 0; i < n && !found; i++)
        if ((*env)->CallLongMethod(env, threads[i], thread_id) == id)
            found = threads[i];
    dealloc(threads);
    if (!found) {
        char msg[64];
        snprintf(msg, sizeof(msg), "No thread with id %lld", (long long)id);
        jm_throw(env, "com/bea/jvm/NoSuchThreadException", msg);
    }
    return found;
}

static jint count_threads(JNIEnv *env, int daemons_only) {
    jint n, count = 0;
    jthread *threads;
    if (jm_check(env, (*jm_jvmti)->GetAllThreads(jm_jvmti, &n, &threads), "GetAllThreads"))
        return 0;
    for (int i = 0; i < n; i++) {
        jvmtiThreadInfo info;
        if ((*jm_jvmti)->GetThreadInfo(jm_jvmti, threads[i], &info) == JVMTI_ERROR_NONE) {
            if (!daemons_only || info.is_daemon)
                count++;
            dealloc(info.name);
        }
    }
    dealloc(threads);
    return count;
}

JNIEXPORT jint JNICALL Java_bea_jmapi_ThreadSystemImpl_getTotalThreadCount(JNIEnv *env, jobject self) {
    return count_threads(env, 0);
}

JNIEXPORT jint JNICALL Java_bea_jmapi_ThreadSystemImpl_getDaemonThreadCount(JNIEnv *env, jobject self) {
    return count_threads(env, 1);
}

/* The coarse THREAD_STATE_* code of a JVMTI state bitmap. */
static jint coarse_state(jint s) {
    if (s & JVMTI_THREAD_STATE_SUSPENDED)
        return 7;
    if (s & JVMTI_THREAD_STATE_BLOCKED_ON_MONITOR_ENTER)
        return 3;
    if (s & JVMTI_THREAD_STATE_WAITING)
        return 2;
    if (s & JVMTI_THREAD_STATE_IN_NATIVE)
        return 1;
    return 0;
}

/*
 * A monitor with its owner's thread id. HotSpot inflates a monitor that has
 * waiters (a fat lock); one entered more than once is recursive; otherwise the
 * kind of lock is not known.
 */
static jobject make_monitor(JNIEnv *env, jobject obj) {
    jvmtiMonitorUsage usage;
    jlong owner = 0;
    jint type = -1;
    if ((*jm_jvmti)->GetObjectMonitorUsage(jm_jvmti, obj, &usage) == JVMTI_ERROR_NONE) {
        if (usage.owner)
            owner = (*env)->CallLongMethod(env, usage.owner, thread_id);
        if (usage.entry_count > 1)
            type = 3;
        else if (usage.waiter_count > 0 || usage.notify_waiter_count > 0)
            type = 2;
        else if (!usage.owner)
            type = 0;
        dealloc(usage.waiters);
        dealloc(usage.notify_waiters);
    }
    return (*env)->NewObject(env, monitor_class, monitor_ctor, obj, owner, type);
}

static jobject make_frame(JNIEnv *env, jvmtiFrameInfo *f) {
    jclass cls;
    char *name = NULL, *file = NULL;
    jint line = -1;
    (*jm_jvmti)->GetMethodDeclaringClass(jm_jvmti, f->method, &cls);
    (*jm_jvmti)->GetMethodName(jm_jvmti, f->method, &name, NULL, NULL);
    (*jm_jvmti)->GetSourceFileName(jm_jvmti, cls, &file);
    jboolean is_native = JNI_FALSE;
    (*jm_jvmti)->IsMethodNative(jm_jvmti, f->method, &is_native);
    if (is_native) {
        line = -2;
    } else {
        jint n;
        jvmtiLineNumberEntry *table;
        if ((*jm_jvmti)->GetLineNumberTable(jm_jvmti, f->method, &n, &table) == JVMTI_ERROR_NONE) {
            for (int i = 0; i < n && table[i].start_location <= f->location; i++)
                line = table[i].line_number;
            dealloc(table);
        }
    }
    jobject cname = jm_call(env, cls, "getName", "()Ljava/lang/String;");
    jobject res = (*env)->NewObject(env, frame_class, frame_ctor, cname,
            (*env)->NewStringUTF(env, name ? name : "?"),
            file ? (*env)->NewStringUTF(env, file) : NULL, line);
    dealloc(name);
    dealloc(file);
    return res;
}

static jobject snapshot(JNIEnv *env, jthread t) {
    jvmtiThreadInfo info;
    jint state = 0, depth = 0, nmon = 0;
    jvmtiFrameInfo frames[MAX_FRAMES];
    jvmtiMonitorStackDepthInfo *mons = NULL;
    jobject contended = NULL, blocked = NULL, waiting = NULL;

    if (jm_check(env, (*jm_jvmti)->GetThreadInfo(jm_jvmti, t, &info), "GetThreadInfo"))
        return NULL;
    (*jm_jvmti)->GetThreadState(jm_jvmti, t, &state);
    if (state & JVMTI_THREAD_STATE_ALIVE) {
        (*jm_jvmti)->GetStackTrace(jm_jvmti, t, 0, MAX_FRAMES, frames, &depth);
        (*jm_jvmti)->GetOwnedMonitorStackDepthInfo(jm_jvmti, t, &nmon, &mons);
        (*jm_jvmti)->GetCurrentContendedMonitor(jm_jvmti, t, &contended);
    }
    if (contended) {
        if (state & JVMTI_THREAD_STATE_BLOCKED_ON_MONITOR_ENTER)
            blocked = make_monitor(env, contended);
        else
            waiting = make_monitor(env, contended);
    }
    jobjectArray trace = (*env)->NewObjectArray(env, depth, trace_class, NULL);
    for (int i = 0; trace && i < depth; i++) {
        int held = 0;
        for (int j = 0; j < nmon; j++)
            if (mons[j].stack_depth == i)
                held++;
        jobjectArray m = (*env)->NewObjectArray(env, held, monitor_iface, NULL);
        for (int j = 0, k = 0; m && j < nmon; j++)
            if (mons[j].stack_depth == i)
                (*env)->SetObjectArrayElement(env, m, k++, make_monitor(env, mons[j].monitor));
        jobject e = (*env)->NewObject(env, trace_class, trace_ctor, make_frame(env, &frames[i]), m);
        (*env)->SetObjectArrayElement(env, trace, i, e);
    }
    dealloc(mons);
    jlong id = (*env)->CallLongMethod(env, t, thread_id);
    jobject res = (*env)->NewObject(env, snapshot_class, snapshot_ctor,
            (*env)->NewStringUTF(env, info.name ? info.name : ""), coarse_state(state), state, id,
            info.is_daemon, info.priority, trace, blocked, waiting);
    dealloc(info.name);
    return res;
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_ThreadSystemImpl_getThreadSnapshots(JNIEnv *env, jobject self, jobjectArray threads) {
    jsize n = (*env)->GetArrayLength(env, threads);
    jobjectArray res = (*env)->NewObjectArray(env, n, snapshot_class, NULL);
    for (int i = 0; res && i < n; i++) {
        if ((*env)->PushLocalFrame(env, 64 + 8 * MAX_FRAMES) != 0)
            return NULL;
        jobject s = snapshot(env, (*env)->GetObjectArrayElement(env, threads, i));
        s = (*env)->PopLocalFrame(env, s);
        if ((*env)->ExceptionCheck(env))
            return NULL;
        (*env)->SetObjectArrayElement(env, res, i, s);
    }
    return res;
}
