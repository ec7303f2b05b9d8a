/*
 * Stand-in for the VM's management library jmapi: the class library, from
 * JVMTI (loaded classes, the classes a loader initiated, redefinition, class
 * prepare and class file load hook events).
 */
#include "jmapi.h"

static jobjectArray to_array(JNIEnv *env, jint n, jclass *classes) {
    jobjectArray res = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Class"), NULL);
    for (int i = 0; res && i < n; i++) {
        (*env)->SetObjectArrayElement(env, res, i, classes[i]);
        (*env)->DeleteLocalRef(env, classes[i]);
    }
    (*jm_jvmti)->Deallocate(jm_jvmti, (unsigned char *)classes);
    return res;
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_ClassLibraryImpl_getAllClasses0(JNIEnv *env, jobject self) {
    jint n;
    jclass *classes;
    if (jm_check(env, (*jm_env(env))->GetLoadedClasses(jm_jvmti, &n, &classes), "GetLoadedClasses"))
        return NULL;
    return to_array(env, n, classes);
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_ClassLibraryImpl_getInitiatedClasses0(JNIEnv *env, jobject self, jobject loader) {
    jint n;
    jclass *classes;
    if (jm_check(env, (*jm_env(env))->GetClassLoaderClasses(jm_jvmti, loader, &n, &classes), "GetClassLoaderClasses"))
        return NULL;
    return to_array(env, n, classes);
}

/* A change the VM cannot take is a ClassRedefinitionException; a class it cannot redefine, NotAvailableException. */
JNIEXPORT void JNICALL Java_bea_jmapi_ClassLibraryImpl_redefineClass0(JNIEnv *env, jobject self, jclass cls, jbyteArray bytes) {
    jvmtiClassDefinition def;
    def.klass = cls;
    def.class_byte_count = (*env)->GetArrayLength(env, bytes);
    def.class_bytes = (unsigned char *)(*env)->GetByteArrayElements(env, bytes, NULL);
    jvmtiError err = (*jm_env(env))->RedefineClasses(jm_jvmti, 1, &def);
    (*env)->ReleaseByteArrayElements(env, bytes, (jbyte *)def.class_bytes, JNI_ABORT);
    if (err == JVMTI_ERROR_NONE)
        return;
    char *name = NULL;
    (*jm_jvmti)->GetErrorName(jm_jvmti, err, &name);
    if (err == JVMTI_ERROR_MUST_POSSESS_CAPABILITY || err == JVMTI_ERROR_UNMODIFIABLE_CLASS)
        jm_throw(env, "com/bea/jvm/NotAvailableException", name);
    else
        jm_throw(env, "com/bea/jvm/ClassRedefinitionException", name);
    (*jm_jvmti)->Deallocate(jm_jvmti, (unsigned char *)name);
}

JNIEXPORT void JNICALL Java_bea_jmapi_ClassLibraryImpl_setClassFileHook(JNIEnv *env, jobject self, jboolean on) {
    jm_event_mode(env, on, JVMTI_EVENT_CLASS_FILE_LOAD_HOOK);
}

JNIEXPORT void JNICALL Java_bea_jmapi_ClassLibraryImpl_addedFirstListener(JNIEnv *env, jobject self) {
    jm_class_listeners = 1;
    jm_event_mode(env, 1, JVMTI_EVENT_CLASS_PREPARE);
}

JNIEXPORT void JNICALL Java_bea_jmapi_ClassLibraryImpl_removedLastListener(JNIEnv *env, jobject self) {
    jm_class_listeners = 0;
    jm_event_mode(env, 0, JVMTI_EVENT_CLASS_PREPARE);
}
