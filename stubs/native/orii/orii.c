/*
 * Stand-in for the VM's native library orii: this process's virtual memory by
 * kind of mapping (/proc/self/smaps), and the bytes each thread allocated
 * (this JVM's thread bean).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Kinds of mapping: */
enum { CODE, DATA, HEAP, STACK, ANONYMOUS, NKINDS };
static const char *kind_names[] = { "code", "data", "heap", "stack", "anonymous" };

/* Size (virtual) and Rss (resident) of each kind of mapping, in bytes. */
static void read_smaps(long long size[], long long rss[]) {
    FILE *f = fopen("/proc/self/smaps", "r");
    char line[1024];
    int kind = -1;
    memset(size, 0, NKINDS * sizeof(long long));
    memset(rss, 0, NKINDS * sizeof(long long));
    while (f && fgets(line, sizeof(line), f)) {
        unsigned long long from, to;
        char perms[8], path[512] = "";
        long long kb;
        if (sscanf(line, "%llx-%llx %7s %*s %*s %*s %511[^\n]", &from, &to, perms, path) >= 3) {
            char *p = path;
            while (*p == ' ')
                p++;
            if (strcmp(p, "[heap]") == 0)
                kind = HEAP;
            else if (strncmp(p, "[stack", 6) == 0)
                kind = STACK;
            else if (*p == '/' && perms[2] == 'x')
                kind = CODE;
            else if (*p == '/')
                kind = DATA;
            else
                kind = ANONYMOUS;
            size[kind] += to - from;
        } else if (kind >= 0 && sscanf(line, "Rss: %lld kB", &kb) == 1) {
            rss[kind] += kb * 1024;
        }
    }
    if (f)
        fclose(f);
}

/* With null arrays gives the number of kinds; else fills them: used is resident, committed virtual. */
JNIEXPORT jint JNICALL Java_oracle_jrockit_management_VirtualMemoryUsageData_get(JNIEnv *env, jclass cls,
                                                                                jobjectArray names, jobjectArray usages) {
    if (!names || !usages)
        return NKINDS;
    long long size[NKINDS], rss[NKINDS];
    read_smaps(size, rss);
    jclass mu = (*env)->FindClass(env, "java/lang/management/MemoryUsage");
    jmethodID ctor = (*env)->GetMethodID(env, mu, "<init>", "(JJJJ)V");
    for (int i = 0; i < NKINDS; i++) {
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, kind_names[i]));
        jobject u = (*env)->NewObject(env, mu, ctor, (jlong)0, (jlong)rss[i], (jlong)size[i], (jlong)-1);
        if (!u)
            return -1;
        (*env)->SetObjectArrayElement(env, usages, i, u);
    }
    return NKINDS;
}

static jobject thread_bean(JNIEnv *env) {
    jclass mf = (*env)->FindClass(env, "java/lang/management/ManagementFactory");
    jmethodID get = (*env)->GetStaticMethodID(env, mf, "getThreadMXBean", "()Ljava/lang/management/ThreadMXBean;");
    return (*env)->CallStaticObjectMethod(env, mf, get);
}

/* Bytes allocated by the thread of that id; id 0 is the calling thread. */
JNIEXPORT jlong JNICALL Java_com_oracle_jrockit_management_ThreadInfo_getAllocatedBytes(JNIEnv *env, jobject self, jlong id) {
    jobject bean = thread_bean(env);
    jclass c = (*env)->FindClass(env, "com/sun/management/ThreadMXBean");
    if (!bean || !c)
        return -1;
    if (id == 0)
        return (*env)->CallLongMethod(env, bean, (*env)->GetMethodID(env, c, "getCurrentThreadAllocatedBytes", "()J"));
    return (*env)->CallLongMethod(env, bean, (*env)->GetMethodID(env, c, "getThreadAllocatedBytes", "(J)J"), id);
}

JNIEXPORT void JNICALL Java_com_oracle_jrockit_management_ThreadInfo_getAllocatedBytes0(JNIEnv *env, jobject self,
                                                                                       jlongArray ids, jlongArray result) {
    jsize n = (*env)->GetArrayLength(env, ids);
    for (jsize i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jlong id, v;
        (*env)->GetLongArrayRegion(env, ids, i, 1, &id);
        v = Java_com_oracle_jrockit_management_ThreadInfo_getAllocatedBytes(env, self, id);
        (*env)->SetLongArrayRegion(env, result, i, 1, &v);
    }
}
