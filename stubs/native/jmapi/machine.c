/*
 * Stand-in for the VM's management library jmapi: the machine, its CPUs and
 * network cards, the operating system and the heap, read from /proc, /sys and
 * this JVM's memory bean.
 */
#define _GNU_SOURCE
#include "jmapi.h"

#include <net/if.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* ---- /proc/meminfo and /proc/stat ---- */

static long long meminfo(const char *key) {
    char *s = jm_read_file("/proc/meminfo", NULL);
    long long kb = 0;
    size_t klen = strlen(key);
    for (char *p = s; p && *p; p = strchr(p, '\n') ? strchr(p, '\n') + 1 : NULL) {
        if (strncmp(p, key, klen) == 0 && p[klen] == ':') {
            kb = atoll(p + klen + 1);
            break;
        }
    }
    free(s);
    return kb * 1024;
}

/* Busy and total jiffies of the "cpu" line (index -1) or of "cpuN". */
int jm_cpu_times(int index, unsigned long long *busy, unsigned long long *total) {
    char *s = jm_read_file("/proc/stat", NULL), name[32];
    int found = 0;
    if (index < 0)
        strcpy(name, "cpu ");
    else
        snprintf(name, sizeof(name), "cpu%d ", index);
    for (char *p = s; p && *p; p = strchr(p, '\n') ? strchr(p, '\n') + 1 : NULL) {
        if (strncmp(p, name, strlen(name)) == 0) {
            unsigned long long v[8] = {0};
            sscanf(p + strlen(name), "%llu %llu %llu %llu %llu %llu %llu %llu",
                   &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]);
            *total = v[0] + v[1] + v[2] + v[3] + v[4] + v[5] + v[6] + v[7];
            *busy = *total - v[3] - v[4];
            found = 1;
            break;
        }
    }
    free(s);
    return found;
}

#define MAX_CPUS 1024
static unsigned long long last_busy[MAX_CPUS + 1], last_total[MAX_CPUS + 1];

/* Load between this read and the last one of the same line (the first: since boot). */
static double cpu_load(JNIEnv *env, int index) {
    unsigned long long busy, total;
    int slot = index + 1;
    if (slot < 0 || slot > MAX_CPUS || !jm_cpu_times(index, &busy, &total)) {
        jm_throw(env, "com/bea/jvm/NotAvailableException", "no such CPU");
        return 0;
    }
    unsigned long long db = busy - last_busy[slot], dt = total - last_total[slot];
    last_busy[slot] = busy;
    last_total[slot] = total;
    return dt ? (double)db / dt : 0;
}

JNIEXPORT jint JNICALL Java_bea_jmapi_MachineImpl_getNumCPUS(JNIEnv *env, jobject self) {
    return (jint)sysconf(_SC_NPROCESSORS_ONLN);
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_MachineImpl_getTotalPhysicalMemory(JNIEnv *env, jobject self) {
    return meminfo("MemTotal");
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_MachineImpl_getUsedPhysicalMemory(JNIEnv *env, jobject self) {
    return meminfo("MemTotal") - meminfo("MemAvailable");
}

JNIEXPORT jdouble JNICALL Java_bea_jmapi_MachineImpl_getCPULoad(JNIEnv *env, jobject self) {
    return cpu_load(env, -1);
}

JNIEXPORT jdouble JNICALL Java_bea_jmapi_CPUImpl_getLoad0(JNIEnv *env, jobject self, jint index) {
    return cpu_load(env, index);
}

JNIEXPORT jstring JNICALL Java_bea_jmapi_MachineImpl_getPhysicalMachineID(JNIEnv *env, jobject self) {
    const char *files[] = { "/sys/class/dmi/id/product_uuid", "/etc/machine-id", "/var/lib/dbus/machine-id" };
    for (int i = 0; i < 3; i++) {
        char *s = jm_read_file(files[i], NULL);
        if (s && s[0]) {
            s[strcspn(s, "\n")] = 0;
            jstring res = (*env)->NewStringUTF(env, s);
            free(s);
            return res;
        }
        free(s);
    }
    return NULL;
}

/* ---- NICImpl ---- */

static jfieldID nic_mac, nic_mtu;

JNIEXPORT void JNICALL Java_bea_jmapi_NICImpl_initIDs(JNIEnv *env, jclass cls) {
    nic_mac = (*env)->GetFieldID(env, cls, "mac", "Ljava/lang/String;");
    nic_mtu = (*env)->GetFieldID(env, cls, "mtu", "J");
}

JNIEXPORT void JNICALL Java_bea_jmapi_NICImpl_init(JNIEnv *env, jobject self, jint index) {
    char name[IF_NAMESIZE], path[128];
    if (index < 0 || !if_indextoname(index, name))
        return;
    snprintf(path, sizeof(path), "/sys/class/net/%s/address", name);
    char *mac = jm_read_file(path, NULL);
    if (mac) {
        mac[strcspn(mac, "\n")] = 0;
        (*env)->SetObjectField(env, self, nic_mac, (*env)->NewStringUTF(env, mac));
        free(mac);
    }
    snprintf(path, sizeof(path), "/sys/class/net/%s/mtu", name);
    char *mtu = jm_read_file(path, NULL);
    if (mtu) {
        (*env)->SetLongField(env, self, nic_mtu, atoll(mtu));
        free(mtu);
    }
}

/* ---- OperatingSystemImpl: the system's virtual memory is its RAM and swap ---- */

JNIEXPORT jint JNICALL Java_bea_jmapi_OperatingSystemImpl_getProcessID0(JNIEnv *env, jobject self) {
    return getpid();
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_OperatingSystemImpl_getTotalVirtualMemory(JNIEnv *env, jobject self) {
    return meminfo("MemTotal") + meminfo("SwapTotal");
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_OperatingSystemImpl_getUsedVirtualMemory(JNIEnv *env, jobject self) {
    return meminfo("MemTotal") + meminfo("SwapTotal") - meminfo("MemAvailable") - meminfo("SwapFree");
}

/* ---- MemorySystemImpl: this JVM's heap ---- */

static jlong heap(JNIEnv *env, const char *getter) {
    jobject bean = jm_static(env, "java/lang/management/ManagementFactory", "getMemoryMXBean",
            "()Ljava/lang/management/MemoryMXBean;");
    jobject usage = jm_call(env, bean, "getHeapMemoryUsage", "()Ljava/lang/management/MemoryUsage;");
    return jm_call_long(env, usage, getter, "()J");
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_MemorySystemImpl_getMaxHeapSize(JNIEnv *env, jobject self) {
    return heap(env, "getMax");
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_MemorySystemImpl_getTotalHeapSize(JNIEnv *env, jobject self) {
    return heap(env, "getCommitted");
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_MemorySystemImpl_getInitialHeapSize(JNIEnv *env, jobject self) {
    return heap(env, "getInit");
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_MemorySystemImpl_getUsedHeapSize(JNIEnv *env, jobject self) {
    return heap(env, "getUsed");
}

/*
 * The host cannot resize its heap or lock its size at run time: these settings
 * are kept as the VM's state, starting from what the host was started with.
 * Its out-of-memory action is HotSpot's ExitOnOutOfMemoryError flag.
 */
static jlong suggested_heap = -1;
static int heap_locked = -1;

JNIEXPORT void JNICALL Java_bea_jmapi_MemorySystemImpl_suggestHeapSize(JNIEnv *env, jobject self, jlong bytes) {
    suggested_heap = bytes;
}

JNIEXPORT jlong JNICALL Java_bea_jmapi_MemorySystemImpl_getSuggestedHeapSize(JNIEnv *env, jobject self) {
    if (suggested_heap < 0)
        suggested_heap = heap(env, "getInit");
    return suggested_heap;
}

JNIEXPORT void JNICALL Java_bea_jmapi_MemorySystemImpl_setHeapSizeLocked(JNIEnv *env, jobject self, jboolean locked) {
    heap_locked = locked;
}

JNIEXPORT jboolean JNICALL Java_bea_jmapi_MemorySystemImpl_isHeapSizeLocked(JNIEnv *env, jobject self) {
    if (heap_locked < 0)
        heap_locked = jm_vm_flag_long(env, "InitialHeapSize", 0) == jm_vm_flag_long(env, "MaxHeapSize", -1);
    return heap_locked;
}

JNIEXPORT void JNICALL Java_bea_jmapi_MemorySystemImpl_setExitOnOutOfMemory(JNIEnv *env, jobject self, jboolean exit) {
    if (!jm_set_vm_flag_bool(env, "ExitOnOutOfMemoryError", exit))
        jm_throw(env, "com/bea/jvm/NotAvailableException", "Start the JVM with -XX:+WhiteBoxAPI");
}

JNIEXPORT jboolean JNICALL Java_bea_jmapi_MemorySystemImpl_isExitOnOutOfMemory(JNIEnv *env, jobject self) {
    return jm_vm_flag_true(env, "ExitOnOutOfMemoryError");
}
