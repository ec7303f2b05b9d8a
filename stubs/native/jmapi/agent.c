/*
 * Stand-in for the VM's management library jmapi: the agent, the helpers the
 * other files share, and the natives of bea.jmapi.JVMImpl. Every answer comes
 * from this machine (/proc, sched_*) or from this running JVM (JVMTI, JNI).
 */
#define _GNU_SOURCE
#include "jmapi.h"

#include <dirent.h>
#include <errno.h>
#include <sched.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

JavaVM *jm_vm;
jvmtiEnv *jm_jvmti;
jobject jm_instance;

static void add_capabilities(jvmtiEnv *jvmti) {
    jvmtiCapabilities potential, caps;
    memset(&caps, 0, sizeof(caps));
    if ((*jvmti)->GetPotentialCapabilities(jvmti, &potential) != JVMTI_ERROR_NONE)
        return;
    caps.can_get_owned_monitor_info = potential.can_get_owned_monitor_info;
    caps.can_get_owned_monitor_stack_depth_info = potential.can_get_owned_monitor_stack_depth_info;
    caps.can_get_current_contended_monitor = potential.can_get_current_contended_monitor;
    caps.can_get_monitor_info = potential.can_get_monitor_info;
    caps.can_get_source_file_name = potential.can_get_source_file_name;
    caps.can_get_line_numbers = potential.can_get_line_numbers;
    caps.can_redefine_classes = potential.can_redefine_classes;
    caps.can_generate_all_class_hook_events = potential.can_generate_all_class_hook_events;
    caps.can_generate_exception_events = potential.can_generate_exception_events;
    caps.can_generate_garbage_collection_events = potential.can_generate_garbage_collection_events;
    caps.can_generate_compiled_method_load_events = potential.can_generate_compiled_method_load_events;
    (*jvmti)->AddCapabilities(jvmti, &caps);
}

/*
 * The VM set sun.boot.class.path, which AgentStarter reads; this JDK does not:
 * the stand-in sets it once Java is up, to this JDK's boot path as it has one
 * (its module image and what -Xbootclasspath/a appends).
 */
static void set_boot_class_path(JNIEnv *env) {
    jstring key = (*env)->NewStringUTF(env, "sun.boot.class.path");
    if (jm_static(env, "java/lang/System", "getProperty", "(Ljava/lang/String;)Ljava/lang/String;", key))
        return;
    char *home = NULL, *append = NULL, path[8192];
    (*jm_jvmti)->GetSystemProperty(jm_jvmti, "java.home", &home);
    (*jm_jvmti)->GetSystemProperty(jm_jvmti, "jdk.boot.class.path.append", &append);
    const char *more = append ? append : "";
    while (*more == ':')
        more++;
    snprintf(path, sizeof(path), "%s/lib/modules%s%s", home ? home : "", *more ? ":" : "", more);
    jm_static(env, "java/lang/System", "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
              key, (*env)->NewStringUTF(env, path));
    (*jm_jvmti)->Deallocate(jm_jvmti, (unsigned char *)home);
    (*jm_jvmti)->Deallocate(jm_jvmti, (unsigned char *)append);
}

static void JNICALL on_vm_init(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
    set_boot_class_path(env);
    jm_jfr_vm_init(env);
}

static jint setup(JavaVM *vm) {
    jm_vm = vm;
    if (jm_jvmti == NULL) {
        jvmtiEnv *jvmti;
        if ((*vm)->GetEnv(vm, (void **)&jvmti, JVMTI_VERSION_1_2) != JNI_OK)
            return JNI_ERR;
        add_capabilities(jvmti);
        jm_jvmti = jvmti;
        jm_events_setup(jvmti);
    }
    return JNI_OK;
}

/* Options: "jfr" or "jfr:key=value,..." starts the flight recorder with the VM (see jfr.c). */
JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    if (options && strncmp(options, "jfr", 3) == 0 && (options[3] == 0 || options[3] == ':'))
        jm_jfr_option(options[3] ? options + 4 : "");
    jint res = setup(vm);
    if (res == JNI_OK)
        jm_event_callback_vm_init(on_vm_init);
    return res;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    setup(vm);
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) == JNI_OK)
        set_boot_class_path(env);
    return JNI_VERSION_1_8;
}

jvmtiEnv *jm_env(JNIEnv *env) {
    if (jm_jvmti == NULL) {
        JavaVM *vm;
        (*env)->GetJavaVM(env, &vm);
        setup(vm);
    }
    return jm_jvmti;
}

void jm_throw(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c)
        (*env)->ThrowNew(env, c, msg);
}

int jm_check(JNIEnv *env, jvmtiError err, const char *what) {
    if (err == JVMTI_ERROR_NONE)
        return 0;
    char *name = NULL, msg[256];
    (*jm_jvmti)->GetErrorName(jm_jvmti, err, &name);
    snprintf(msg, sizeof(msg), "%s: %s", what, name ? name : "JVMTI error");
    if (name)
        (*jm_jvmti)->Deallocate(jm_jvmti, (unsigned char *)name);
    jm_throw(env, "com/bea/jvm/NotAvailableException", msg);
    return 1;
}

jobject jm_static(JNIEnv *env, const char *cls, const char *name, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    if (!c)
        return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (!m)
        return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject res = (*env)->CallStaticObjectMethodV(env, c, m, ap);
    va_end(ap);
    return res;
}

jobject jm_call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (!obj)
        return NULL;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (!m)
        return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject res = (*env)->CallObjectMethodV(env, obj, m, ap);
    va_end(ap);
    return res;
}

jlong jm_call_long(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (!obj)
        return 0;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (!m)
        return 0;
    va_list ap;
    va_start(ap, sig);
    jlong res = (*env)->CallLongMethodV(env, obj, m, ap);
    va_end(ap);
    return res;
}

char *jm_utf(JNIEnv *env, jstring s) {
    if (!s)
        return NULL;
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *res = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return res;
}

void jm_log(JNIEnv *env, const char *module, const char *level, const char *message) {
    jobject logger = jm_static(env, "oracle/jrockit/log/Logger", "loggerFor",
            "(Ljava/lang/String;)Loracle/jrockit/log/Logger;", (*env)->NewStringUTF(env, module));
    jmethodID m = logger ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, logger), level, "(Ljava/lang/String;)V") : NULL;
    if (m)
        (*env)->CallVoidMethod(env, logger, m, (*env)->NewStringUTF(env, message));
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
}

jobject jm_hotspot_bean(JNIEnv *env) {
    return jm_static(env, "java/lang/management/ManagementFactory", "getPlatformMXBean",
            "(Ljava/lang/Class;)Ljava/lang/management/PlatformManagedObject;",
            (*env)->FindClass(env, "com/sun/management/HotSpotDiagnosticMXBean"));
}

char *jm_vm_flag(JNIEnv *env, const char *name) {
    jobject bean = jm_hotspot_bean(env);
    jobject option = bean ? jm_call(env, bean, "getVMOption",
            "(Ljava/lang/String;)Lcom/sun/management/VMOption;", (*env)->NewStringUTF(env, name)) : NULL;
    jstring value = option ? jm_call(env, option, "getValue", "()Ljava/lang/String;") : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return jm_utf(env, value);
}

int jm_vm_flag_true(JNIEnv *env, const char *name) {
    char *v = jm_vm_flag(env, name);
    int res = v && strcmp(v, "true") == 0;
    free(v);
    return res;
}

long jm_vm_flag_long(JNIEnv *env, const char *name, long dflt) {
    char *v = jm_vm_flag(env, name);
    long res = v ? atol(v) : dflt;
    free(v);
    return res;
}

jstring jm_hotspot_dcmd(JNIEnv *env, const char *cmdline) {
    jobject bean = jm_static(env, "com/sun/management/internal/DiagnosticCommandImpl",
            "getDiagnosticCommandMBean", "()Lcom/sun/management/DiagnosticCommandMBean;");
    return jm_call(env, bean, "executeDiagnosticCommand", "(Ljava/lang/String;)Ljava/lang/String;",
            (*env)->NewStringUTF(env, cmdline));
}

char *jm_read_file(const char *path, size_t *len) {
    FILE *f = fopen(path, "r");
    if (!f)
        return NULL;
    size_t cap = 4096, n = 0, r;
    char *buf = malloc(cap + 1);
    while ((r = fread(buf + n, 1, cap - n, f)) > 0) {
        n += r;
        if (n == cap)
            buf = realloc(buf, (cap *= 2) + 1);
    }
    fclose(f);
    buf[n] = 0;
    if (len)
        *len = n;
    return buf;
}

void jm_write_fd(JNIEnv *env, jobject fdobj, const char *text) {
    int fd = 1;
    if (fdobj) {
        jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fdobj), "fd", "I");
        fd = (*env)->GetIntField(env, fdobj, f);
    } else {
        fflush(stdout);
    }
    size_t n = strlen(text);
    while (n > 0) {
        ssize_t w = write(fd, text, n);
        if (w <= 0)
            break;
        text += w;
        n -= w;
    }
}

/* ---- JVMImpl ---- */

JNIEXPORT void JNICALL Java_bea_jmapi_JVMImpl_init(JNIEnv *env, jobject self) {
    jm_env(env);
    if (jm_instance)
        (*env)->DeleteGlobalRef(env, jm_instance);
    jm_instance = (*env)->NewGlobalRef(env, self);
    jm_counters_init(env);
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "eventThread", "Ljava/lang/Thread;");
    jm_events_start(env, (*env)->GetObjectField(env, self, f));
}

JNIEXPORT void JNICALL Java_bea_jmapi_JVMImpl_destroy(JNIEnv *env, jobject self) {
    if (jm_instance && (*env)->IsSameObject(env, jm_instance, self)) {
        jm_events_stop();
        (*env)->DeleteGlobalRef(env, jm_instance);
        jm_instance = NULL;
    }
}

/* Field n (1-based) of /proc/self/stat, counting after the command name. */
unsigned long long jm_self_stat(int n) {
    char *s = jm_read_file("/proc/self/stat", NULL);
    unsigned long long v = 0;
    if (!s)
        return 0;
    char *p = strrchr(s, ')');
    /* after ')' come fields 3, 4, ... */
    for (int i = 2; p && i < n; i++)
        p = strchr(p + 1, ' ');
    if (p)
        v = strtoull(p + 1, NULL, 10);
    free(s);
    return v;
}

/* The time of day at boot, in milliseconds. */
static long long boot_time_ms(void) {
    struct timespec now, up;
    clock_gettime(CLOCK_REALTIME, &now);
    clock_gettime(CLOCK_BOOTTIME, &up);
    return (now.tv_sec - up.tv_sec) * 1000LL + (now.tv_nsec - up.tv_nsec) / 1000000;
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_JVMImpl_getStartTime(JNIEnv *env, jobject self) {
    long hz = sysconf(_SC_CLK_TCK);
    return boot_time_ms() + (jlong)(jm_self_stat(22) * 1000 / hz);
}

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* This process's share of all CPUs since the last call (or since it started). */
JNIEXPORT jdouble JNICALL Java_bea_jmapi_JVMImpl_getJVMLoad(JNIEnv *env, jobject self) {
    static double last_cpu = -1, last_time;
    long hz = sysconf(_SC_CLK_TCK);
    long ncpu = sysconf(_SC_NPROCESSORS_ONLN);
    double cpu = (double)(jm_self_stat(14) + jm_self_stat(15)) / hz;
    double now = now_seconds();
    if (last_cpu < 0) {
        struct timespec up;
        clock_gettime(CLOCK_BOOTTIME, &up);
        last_cpu = 0;
        last_time = now - (up.tv_sec + up.tv_nsec / 1e9 - (double)jm_self_stat(22) / hz);
    }
    double load = now > last_time ? (cpu - last_cpu) / ((now - last_time) * ncpu) : 0;
    last_cpu = cpu;
    last_time = now;
    return load < 0 ? 0 : load > 1 ? 1 : load;
}

JNIEXPORT jstring JNICALL Java_bea_jmapi_JVMImpl_getJVMInitArgs(JNIEnv *env, jobject self) {
    jobject bean = jm_static(env, "java/lang/management/ManagementFactory", "getRuntimeMXBean",
            "()Ljava/lang/management/RuntimeMXBean;");
    jobject args = jm_call(env, bean, "getInputArguments", "()Ljava/util/List;");
    if (!args)
        return NULL;
    return jm_static(env, "java/lang/String", "join",
            "(Ljava/lang/CharSequence;Ljava/lang/Iterable;)Ljava/lang/String;",
            (*env)->NewStringUTF(env, " "), args);
}

JNIEXPORT jstring JNICALL Java_bea_jmapi_JVMImpl_getJavaCommandLine(JNIEnv *env, jobject self) {
    size_t n;
    char *s = jm_read_file("/proc/self/cmdline", &n);
    if (!s)
        return NULL;
    for (size_t i = 0; n > 0 && i < n - 1; i++)
        if (s[i] == 0)
            s[i] = ' ';
    jstring res = (*env)->NewStringUTF(env, s);
    free(s);
    return res;
}

JNIEXPORT jintArray JNICALL Java_bea_jmapi_JVMImpl_getProcessAffinity0(JNIEnv *env, jobject self) {
    cpu_set_t set;
    if (sched_getaffinity(getpid(), sizeof(set), &set) != 0) {
        jm_throw(env, "com/bea/jvm/NotAvailableException", "sched_getaffinity failed");
        return NULL;
    }
    jint ids[CPU_SETSIZE];
    int n = 0;
    for (int i = 0; i < CPU_SETSIZE; i++)
        if (CPU_ISSET(i, &set))
            ids[n++] = i;
    jintArray res = (*env)->NewIntArray(env, n);
    if (res)
        (*env)->SetIntArrayRegion(env, res, 0, n, ids);
    return res;
}

/* Sets the CPUs of every thread of this process. */
JNIEXPORT void JNICALL Java_bea_jmapi_JVMImpl_suggestProcessAffinity0(JNIEnv *env, jobject self, jintArray ids) {
    cpu_set_t set;
    CPU_ZERO(&set);
    jsize n = (*env)->GetArrayLength(env, ids);
    jint *a = (*env)->GetIntArrayElements(env, ids, NULL);
    for (int i = 0; i < n; i++)
        if (a[i] >= 0 && a[i] < CPU_SETSIZE)
            CPU_SET(a[i], &set);
    (*env)->ReleaseIntArrayElements(env, ids, a, JNI_ABORT);
    DIR *d = opendir("/proc/self/task");
    struct dirent *e;
    int failed = 0;
    while (d && (e = readdir(d)) != NULL) {
        /* a thread that has ended meanwhile (ESRCH) is skipped */
        if (e->d_name[0] != '.' && sched_setaffinity(atoi(e->d_name), sizeof(set), &set) != 0 && errno != ESRCH)
            failed = 1;
    }
    if (d)
        closedir(d);
    if (failed || !d)
        jm_throw(env, "com/bea/jvm/NotAvailableException", "sched_setaffinity failed");
}
