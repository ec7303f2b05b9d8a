/*
 * Stand-in for the VM's management library jmapi: the VM's events. JVMTI
 * callbacks queue what happened; JVMImpl's own event thread, run as a JVMTI
 * agent thread, hands each event to JVMImpl's callbacks (onGCEnd, onClassLoad,
 * onCompiled). The class file hook calls onClassFileHook on the loading thread.
 * Collections come from the JDK's own GC notifications, one per collection
 * with its collector's GcInfo, queued by the JDK (java.beans.EventHandler
 * offers each to a Java queue) and taken by the event thread.
 */
#include "jmapi.h"

#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <time.h>

enum { EV_CLASS, EV_COMPILED };

typedef struct {
    int kind;
    jlong start;
    jobject cls;
    jmethodID method;
} event;

#define QUEUE_SIZE 4096
static event queue[QUEUE_SIZE];
static int head, count, running;
static jrawMonitorID lock;

volatile int jm_gc_listeners, jm_class_listeners, jm_compile_listeners;
jlong jm_last_gc_start, jm_last_gc_end, jm_gc_start_faults, jm_gc_end_faults;
static jlong gc_start, gc_start_faults;
static jobject gc_queue; /* the JDK's GC notifications, offered by the collector beans' listener */
static __thread int in_hook;

jlong jm_now_millis(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void post(event *e) {
    (*jm_jvmti)->RawMonitorEnter(jm_jvmti, lock);
    if (count < QUEUE_SIZE) {
        queue[(head + count++) % QUEUE_SIZE] = *e;
        (*jm_jvmti)->RawMonitorNotify(jm_jvmti, lock);
    }
    (*jm_jvmti)->RawMonitorExit(jm_jvmti, lock);
}

static jlong page_faults(void) {
    struct rusage ru;
    getrusage(RUSAGE_SELF, &ru);
    return ru.ru_minflt + ru.ru_majflt;
}

static void JNICALL on_gc_start(jvmtiEnv *jvmti) {
    jm_jfr_gc(0);
    gc_start = jm_now_millis();
    gc_start_faults = page_faults();
}

/* The pause's times and page faults; the collection itself reaches the event thread as a GC notification. */
static void JNICALL on_gc_finish(jvmtiEnv *jvmti) {
    jm_last_gc_start = gc_start;
    jm_last_gc_end = jm_now_millis();
    jm_gc_start_faults = gc_start_faults;
    jm_gc_end_faults = page_faults();
    jm_jfr_gc(1);
}

static void JNICALL on_class_prepare(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jclass klass) {
    if (jm_class_listeners) {
        event e = { EV_CLASS, 0, (*env)->NewGlobalRef(env, klass), NULL };
        post(&e);
    }
}

static void JNICALL on_compiled(jvmtiEnv *jvmti, jmethodID method, jint code_size, const void *code,
                                jint map_length, const jvmtiAddrLocationMap *map, const void *info) {
    if (jm_compile_listeners) {
        event e = { EV_COMPILED, jm_now_millis(), NULL, method };
        post(&e);
    }
}

static void JNICALL on_class_file(jvmtiEnv *jvmti, JNIEnv *env, jclass redefined, jobject loader,
                                  const char *name, jobject pd, jint len, const unsigned char *data,
                                  jint *new_len, unsigned char **new_data) {
    jobject self = jm_instance;
    if (!self || !name || in_hook)
        return;
    in_hook = 1;
    char *dotted = strdup(name);
    for (char *p = dotted; *p; p++)
        if (*p == '/')
            *p = '.';
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    if (bytes) {
        (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *)data);
        jbyteArray res = jm_call(env, self, "onClassFileHook",
                "(Ljava/lang/ClassLoader;Ljava/lang/String;[B)[B", loader,
                (*env)->NewStringUTF(env, dotted), bytes);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        } else if (res && !(*env)->IsSameObject(env, res, bytes)) {
            jint n = (*env)->GetArrayLength(env, res);
            if ((*jvmti)->Allocate(jvmti, n, new_data) == JVMTI_ERROR_NONE) {
                (*env)->GetByteArrayRegion(env, res, 0, n, (jbyte *)*new_data);
                *new_len = n;
            }
        }
    }
    free(dotted);
    in_hook = 0;
}

static jvmtiEventCallbacks cb;

/* The VM's start: the callback runs once Java is up. */
void jm_event_callback_vm_init(jvmtiEventVMInit callback) {
    cb.VMInit = callback;
    (*jm_jvmti)->SetEventCallbacks(jm_jvmti, &cb, sizeof(cb));
    (*jm_jvmti)->SetEventNotificationMode(jm_jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
}

static void JNICALL on_thread_start(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
    jm_jfr_thread(jvmti, env, thread, 1);
}

static void JNICALL on_thread_end(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
    jm_jfr_thread(jvmti, env, thread, 0);
}

void jm_events_setup(jvmtiEnv *jvmti) {
    cb.GarbageCollectionStart = on_gc_start;
    cb.GarbageCollectionFinish = on_gc_finish;
    cb.ClassPrepare = on_class_prepare;
    cb.CompiledMethodLoad = on_compiled;
    cb.ClassFileLoadHook = on_class_file;
    cb.Exception = jm_on_exception;
    cb.ThreadStart = on_thread_start;
    cb.ThreadEnd = on_thread_end;
    (*jvmti)->SetEventCallbacks(jvmti, &cb, sizeof(cb));
    (*jvmti)->CreateRawMonitor(jvmti, "jmapi events", &lock);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_GARBAGE_COLLECTION_START, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_GARBAGE_COLLECTION_FINISH, NULL);
}

void jm_event_mode(JNIEnv *env, int on, jvmtiEvent type) {
    jm_check(env, (*jm_env(env))->SetEventNotificationMode(jm_jvmti, on ? JVMTI_ENABLE : JVMTI_DISABLE, type, NULL),
             "SetEventNotificationMode");
}

/*
 * Listens to the collector beans: each GC notification is offered to a queue
 * (of the notifications' size), through a listener made by java.beans.EventHandler.
 */
static void listen_gc(JNIEnv *env) {
    if (gc_queue)
        return;
    jclass qc = (*env)->FindClass(env, "java/util/concurrent/ArrayBlockingQueue");
    jobject q = (*env)->NewObject(env, qc, (*env)->GetMethodID(env, qc, "<init>", "(I)V"), QUEUE_SIZE);
    jobject listener = jm_static(env, "java/beans/EventHandler", "create",
            "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
            (*env)->FindClass(env, "javax/management/NotificationListener"), q,
            (*env)->NewStringUTF(env, "offer"), (*env)->NewStringUTF(env, ""));
    jobjectArray beans = jm_gc_beans(env);
    for (int i = 0; listener && beans && i < (*env)->GetArrayLength(env, beans); i++) {
        jobject bean = (*env)->GetObjectArrayElement(env, beans, i);
        jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bean), "addNotificationListener",
                "(Ljavax/management/NotificationListener;Ljavax/management/NotificationFilter;Ljava/lang/Object;)V");
        (*env)->CallVoidMethod(env, bean, add, listener, NULL, NULL);
    }
    if (!(*env)->ExceptionCheck(env) && listener)
        gc_queue = (*env)->NewGlobalRef(env, q);
}

/*
 * One collection, from its GC notification: the VM's counters, then the
 * listeners, with its kind and times. A collector's pauses that are not
 * collections of their own (ZGC's and Shenandoah's "end of GC pause") are left out.
 */
static void deliver_gc(JNIEnv *env, jobject note) {
    static jlong vm_start = -1;
    jobject info = jm_static(env, "com/sun/management/GarbageCollectionNotificationInfo", "from",
            "(Ljavax/management/openmbean/CompositeData;)Lcom/sun/management/GarbageCollectionNotificationInfo;",
            jm_call(env, note, "getUserData", "()Ljava/lang/Object;"));
    char *action = jm_utf(env, jm_call(env, info, "getGcAction", "()Ljava/lang/String;"));
    jobject gc = jm_call(env, info, "getGcInfo", "()Lcom/sun/management/GcInfo;");
    int young = action && strstr(action, "minor") != NULL, pause = !action || strstr(action, "pause") != NULL;
    free(action);
    if (!gc || pause)
        return;
    if (vm_start < 0)
        vm_start = jm_call_long(env, jm_static(env, "java/lang/management/ManagementFactory", "getRuntimeMXBean",
                "()Ljava/lang/management/RuntimeMXBean;"), "getStartTime", "()J");
    jlong start = vm_start + jm_call_long(env, gc, "getStartTime", "()J");
    jlong end = vm_start + jm_call_long(env, gc, "getEndTime", "()J");
    jm_counters_gc(env, young, gc);
    jobject self = jm_instance;
    if (self && jm_gc_listeners) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onGCEnd", "(IIJJJ)V");
        (*env)->CallVoidMethod(env, self, m, 0, young, start, end, end - start);
    }
}

static void deliver(JNIEnv *env, event *e) {
    jobject self = jm_instance;
    jclass cls = self ? (*env)->GetObjectClass(env, self) : NULL;
    if (e->kind == EV_CLASS) {
        if (cls) {
            jmethodID m = (*env)->GetMethodID(env, cls, "onClassLoad", "(Ljava/lang/Class;)V");
            (*env)->CallVoidMethod(env, self, m, e->cls);
        }
        (*env)->DeleteGlobalRef(env, e->cls);
    } else if (e->kind == EV_COMPILED && cls) {
        jclass holder;
        char *name = NULL;
        jint mods = 0;
        if ((*jm_jvmti)->GetMethodDeclaringClass(jm_jvmti, e->method, &holder) != JVMTI_ERROR_NONE)
            return;
        (*jm_jvmti)->GetMethodName(jm_jvmti, e->method, &name, NULL, NULL);
        (*jm_jvmti)->GetMethodModifiers(jm_jvmti, e->method, &mods);
        int clinit = name && strcmp(name, "<clinit>") == 0;
        (*jm_jvmti)->Deallocate(jm_jvmti, (unsigned char *)name);
        if (clinit)
            return;
        jobject member = (*env)->ToReflectedMethod(env, holder, e->method, (mods & 0x0008) != 0);
        jmethodID m = (*env)->GetMethodID(env, cls, "onCompiled", "(Ljava/lang/reflect/AccessibleObject;IJ)V");
        if (member)
            (*env)->CallVoidMethod(env, self, m, member, jm_compilation_level(env, member), e->start);
    }
}

/* Ends one piece of work begun with PushLocalFrame: drops what it threw and its local references. */
static void done(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->PopLocalFrame(env, NULL);
}

/*
 * Delivers queued events and GC notifications, looking for the latter at least
 * every 100 ms; at least every half second, polls the VM's counters.
 */
static void JNICALL event_loop(jvmtiEnv *jvmti, JNIEnv *env, void *arg) {
    jlong polled = 0;
    for (;;) {
        event e;
        int have = 0;
        (*jvmti)->RawMonitorEnter(jvmti, lock);
        if (count == 0 && running)
            (*jvmti)->RawMonitorWait(jvmti, lock, 100);
        if (!running) {
            (*jvmti)->RawMonitorExit(jvmti, lock);
            return;
        }
        if (count > 0) {
            e = queue[head];
            head = (head + 1) % QUEUE_SIZE;
            count--;
            have = 1;
        }
        (*jvmti)->RawMonitorExit(jvmti, lock);
        if (have && (*env)->PushLocalFrame(env, 64) == 0) {
            deliver(env, &e);
            done(env);
        }
        jobject note;
        while (gc_queue && (note = jm_call(env, gc_queue, "poll", "()Ljava/lang/Object;")) != NULL) {
            if ((*env)->PushLocalFrame(env, 64) == 0) {
                deliver_gc(env, note);
                done(env);
            }
            (*env)->DeleteLocalRef(env, note);
        }
        if (jm_now_millis() - polled >= 500 && (*env)->PushLocalFrame(env, 64) == 0) {
            jm_counters_poll(env);
            done(env);
            polled = jm_now_millis();
        }
    }
}

void jm_events_start(JNIEnv *env, jthread thread) {
    listen_gc(env);
    (*jm_jvmti)->RawMonitorEnter(jm_jvmti, lock);
    running = 1;
    (*jm_jvmti)->RawMonitorExit(jm_jvmti, lock);
    jm_check(env, (*jm_jvmti)->RunAgentThread(jm_jvmti, thread, event_loop, NULL, JVMTI_THREAD_NORM_PRIORITY),
             "RunAgentThread");
}

void jm_events_stop(void) {
    (*jm_jvmti)->RawMonitorEnter(jm_jvmti, lock);
    running = 0;
    (*jm_jvmti)->RawMonitorNotifyAll(jm_jvmti, lock);
    (*jm_jvmti)->RawMonitorExit(jm_jvmti, lock);
}
