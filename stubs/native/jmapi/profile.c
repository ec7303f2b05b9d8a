/*
 * Stand-in for the VM's management library jmapi: exception counting for
 * bea.jmapi.ExceptionProfileImpl, from JVMTI exception events of this JVM.
 * Each profiled type counts throws of exactly that type, throws of it and its
 * subclasses, and throws per thrown subtype, from the moment it was enabled.
 */
#define _GNU_SOURCE
#include "jmapi.h"

#include <pthread.h>
#include <stdlib.h>

typedef struct {
    jclass type;
    jlong count;
} subtype_count;

typedef struct {
    jclass type;
    int single, composite;
    jlong single_count, composite_count;
    subtype_count *subtypes;
    int nsubtypes;
} profile;

static profile *profiles;
static int nprofiles, enabled_profiles;
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

void JNICALL jm_on_exception(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jmethodID method,
                             jlocation location, jobject exception, jmethodID catch_method, jlocation catch_location) {
    jclass thrown = (*env)->GetObjectClass(env, exception);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < nprofiles; i++) {
        profile *p = &profiles[i];
        if (!p->single && !p->composite)
            continue;
        if (!(*env)->IsAssignableFrom(env, thrown, p->type))
            continue;
        if (p->single && (*env)->IsSameObject(env, thrown, p->type))
            p->single_count++;
        if (p->composite)
            p->composite_count++;
        int k = 0;
        while (k < p->nsubtypes && !(*env)->IsSameObject(env, p->subtypes[k].type, thrown))
            k++;
        if (k == p->nsubtypes) {
            p->subtypes = realloc(p->subtypes, (k + 1) * sizeof(subtype_count));
            p->subtypes[k].type = (*env)->NewGlobalRef(env, thrown);
            p->subtypes[k].count = 0;
            p->nsubtypes++;
        }
        p->subtypes[k].count++;
    }
    pthread_mutex_unlock(&lock);
    (*env)->DeleteLocalRef(env, thrown);
}

/* The profile of a type, made on first use; called with the lock held. */
static profile *find(JNIEnv *env, jclass type) {
    for (int i = 0; i < nprofiles; i++)
        if ((*env)->IsSameObject(env, profiles[i].type, type))
            return &profiles[i];
    profiles = realloc(profiles, (nprofiles + 1) * sizeof(profile));
    profile *p = &profiles[nprofiles++];
    p->type = (*env)->NewGlobalRef(env, type);
    p->single = p->composite = 0;
    p->single_count = p->composite_count = 0;
    p->subtypes = NULL;
    p->nsubtypes = 0;
    return p;
}

static int available(JNIEnv *env) {
    jvmtiCapabilities caps;
    return (*jm_env(env))->GetCapabilities(jm_jvmti, &caps) == JVMTI_ERROR_NONE && caps.can_generate_exception_events;
}

JNIEXPORT void JNICALL Java_bea_jmapi_ExceptionProfileImpl_checkAvailable(JNIEnv *env, jobject self) {
    if (!available(env))
        jm_throw(env, "com/bea/jvm/NotAvailableException", "Exception events need the agent (-agentpath)");
}

/* Sets one of a profile's two settings; turning one on starts its counts from zero, and the
   per-subtype counts too when it is the composite one, so that they add up to its count. */
static jboolean set_enabled(JNIEnv *env, jclass type, jboolean on, int composite) {
    if (!available(env))
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    profile *p = find(env, type);
    int *flag = composite ? &p->composite : &p->single;
    int was_any = p->single || p->composite;
    if (on && !*flag) {
        if (composite)
            p->composite_count = 0;
        else
            p->single_count = 0;
        if (!was_any || composite) {
            for (int k = 0; k < p->nsubtypes; k++)
                (*env)->DeleteGlobalRef(env, p->subtypes[k].type);
            p->nsubtypes = 0;
        }
    }
    *flag = on;
    int is_any = p->single || p->composite;
    enabled_profiles += is_any - was_any;
    int events = enabled_profiles > 0;
    pthread_mutex_unlock(&lock);
    jm_event_mode(env, events, JVMTI_EVENT_EXCEPTION);
    return on;
}

JNIEXPORT jboolean JNICALL Java_bea_jmapi_ExceptionProfileImpl_setSingleEnabled0(JNIEnv *env, jobject self, jclass type, jboolean on) {
    return set_enabled(env, type, on, 0);
}

JNIEXPORT jboolean JNICALL Java_bea_jmapi_ExceptionProfileImpl_setCompositeEnabled0(JNIEnv *env, jobject self, jclass type, jboolean on) {
    return set_enabled(env, type, on, 1);
}

static jlong get_count(JNIEnv *env, jclass type, int composite) {
    pthread_mutex_lock(&lock);
    profile *p = find(env, type);
    jlong n = composite ? p->composite_count : p->single_count;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_ExceptionProfileImpl_getSingleCount0(JNIEnv *env, jobject self, jclass type) {
    return get_count(env, type, 0);
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_ExceptionProfileImpl_getCompositeCount0(JNIEnv *env, jobject self, jclass type) {
    return get_count(env, type, 1);
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_ExceptionProfileImpl_getSingleCounts0(JNIEnv *env, jobject self, jclass type) {
    pthread_mutex_lock(&lock);
    profile *p = find(env, type);
    int n = p->nsubtypes;
    jobjectArray classes = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Class"), NULL);
    jlongArray counts = (*env)->NewLongArray(env, n);
    for (int k = 0; classes && counts && k < n; k++) {
        (*env)->SetObjectArrayElement(env, classes, k, p->subtypes[k].type);
        (*env)->SetLongArrayRegion(env, counts, k, 1, &p->subtypes[k].count);
    }
    pthread_mutex_unlock(&lock);
    jobjectArray pair = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/Object"), NULL);
    if (pair) {
        (*env)->SetObjectArrayElement(env, pair, 0, classes);
        (*env)->SetObjectArrayElement(env, pair, 1, counts);
    }
    return pair;
}
