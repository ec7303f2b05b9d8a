/*
 * Stand-in for the VM's log modules (library jrutil): the natives of
 * oracle.jrockit.log.NativeLogModule and NativeLogger.
 *
 * The VM keeps one log module per part of itself. Each has names (the first is
 * its name, the rest aliases), a message and a sanity level in ints that the
 * Java side reads and writes through direct buffers, and a default level.
 * Levels can be set at start with -Djrockit.log=name=level,name=level...
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <stdlib.h>
#include <pthread.h>

typedef struct {
    const char *names[4];
    jint msg_level;
    jint sanity_level;
    jint default_msg_level;
    jint default_sanity_level;
} log_module;

/* Levels are MsgLevel's ordinals: QUIET, ERROR, WARN, INFO, DEBUG, TRACE. */
static const char *level_names[] = { "QUIET", "ERROR", "WARN", "INFO", "DEBUG", "TRACE" };
#define NLEVELS ((int)(sizeof(level_names) / sizeof(level_names[0])))

static log_module modules[] = {
    { { "gc", "memory" }, 2, 0, 2, 0 },
    { { "codegen", "cg", "jit" }, 2, 0, 2, 0 },
    { { "class", "classload" }, 2, 0, 2, 0 },
    { { "thread", "threads" }, 2, 0, 2, 0 },
    { { "management", "mgmt" }, 2, 0, 2, 0 },
    { { "jfr", "flightrecorder" }, 2, 0, 2, 0 },
    { { "memleak" }, 2, 0, 2, 0 },
};
#define NMODULES ((int)(sizeof(modules) / sizeof(modules[0])))

static jclass module_class;
static jmethodID module_ctor;
static pthread_mutex_t out_lock = PTHREAD_MUTEX_INITIALIZER;

static log_module *find_module(const char *name) {
    for (int i = 0; i < NMODULES; i++)
        for (int j = 0; j < 4 && modules[i].names[j]; j++)
            if (strcasecmp(modules[i].names[j], name) == 0)
                return &modules[i];
    return NULL;
}

static int find_level(const char *name) {
    for (int i = 0; i < NLEVELS; i++)
        if (strcasecmp(level_names[i], name) == 0)
            return i;
    return -1;
}

/* Applies "name=level,name=level" from the start option. */
static void apply_levels(const char *spec) {
    char *copy = strdup(spec), *save = NULL;
    for (char *item = strtok_r(copy, ",", &save); item; item = strtok_r(NULL, ",", &save)) {
        char *eq = strchr(item, '=');
        if (!eq)
            continue;
        *eq = 0;
        log_module *m = find_module(item);
        int level = find_level(eq + 1);
        if (m && level >= 0)
            m->msg_level = level;
    }
    free(copy);
}

JNIEXPORT void JNICALL Java_oracle_jrockit_log_NativeLogModule_initIDs(JNIEnv *env, jclass cls) {
    module_class = (*env)->NewGlobalRef(env, cls);
    module_ctor = (*env)->GetMethodID(env, cls, "<init>",
            "(J[Ljava/lang/String;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;II)V");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring spec = (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, "jrockit.log"));
    if (spec) {
        const char *s = (*env)->GetStringUTFChars(env, spec, NULL);
        apply_levels(s);
        (*env)->ReleaseStringUTFChars(env, spec, s);
    }
}

JNIEXPORT void JNICALL Java_oracle_jrockit_log_NativeLogger_initIDs(JNIEnv *env, jclass cls) {
}

JNIEXPORT jobjectArray JNICALL Java_oracle_jrockit_log_NativeLogModule_getModuleNames0(JNIEnv *env, jclass cls) {
    jobjectArray names = (*env)->NewObjectArray(env, NMODULES,
            (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; names && i < NMODULES; i++)
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, modules[i].names[0]));
    return names;
}

JNIEXPORT jobject JNICALL Java_oracle_jrockit_log_NativeLogModule_getModule0(JNIEnv *env, jclass cls, jstring jname) {
    const char *name = jname ? (*env)->GetStringUTFChars(env, jname, NULL) : NULL;
    log_module *m = name ? find_module(name) : NULL;
    if (name)
        (*env)->ReleaseStringUTFChars(env, jname, name);
    if (!m) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                "No such log module");
        return NULL;
    }
    int n = 0;
    while (n < 4 && m->names[n])
        n++;
    jobjectArray names = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, m->names[i]));
    jobject msg = (*env)->NewDirectByteBuffer(env, &m->msg_level, sizeof(jint));
    jobject sanity = (*env)->NewDirectByteBuffer(env, &m->sanity_level, sizeof(jint));
    return (*env)->NewObject(env, module_class, module_ctor, (jlong)(m - modules) + 1, names,
            msg, sanity, m->default_msg_level, m->default_sanity_level);
}

JNIEXPORT void JNICALL Java_oracle_jrockit_log_NativeLogModule_output(JNIEnv *env, jclass cls, jlong handle, jint level, jstring str) {
    if (handle < 1 || handle > NMODULES || level < 0 || level >= NLEVELS || !str)
        return;
    const char *text = (*env)->GetStringUTFChars(env, str, NULL);
    pthread_mutex_lock(&out_lock);
    fprintf(stdout, "[%s][%s] %s\n", modules[handle - 1].names[0], level_names[level], text);
    fflush(stdout);
    pthread_mutex_unlock(&out_lock);
    (*env)->ReleaseStringUTFChars(env, str, text);
}
