/*
 * Stand-in for the VM's management library jmapi: shared declarations.
 * The library is loaded as a JVMTI agent at start (-agentpath) and by
 * System.loadLibrary("jmapi"); both loads share this state.
 */
#ifndef JMAPI_H
#define JMAPI_H

#include <jni.h>
#include <jvmti.h>

extern JavaVM *jm_vm;
extern jvmtiEnv *jm_jvmti;
/* The JVMImpl whose callbacks get the VM's events. */
extern jobject jm_instance;

/* The JVMTI environment, got in the live phase if the agent was not loaded at start. */
jvmtiEnv *jm_env(JNIEnv *env);

void jm_throw(JNIEnv *env, const char *cls, const char *msg);
/* Writes a message of the stand-in's to a VM log module, at a level ("info", "error", ...). */
void jm_log(JNIEnv *env, const char *module, const char *level, const char *message);
/* Throws a Java exception for a JVMTI error, returns 1 if there was one. */
int jm_check(JNIEnv *env, jvmtiError err, const char *what);

/* Calls into Java; these return 0/NULL with the exception pending on failure. */
jobject jm_static(JNIEnv *env, const char *cls, const char *name, const char *sig, ...);
jobject jm_call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jlong jm_call_long(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);

/* The JDK's HotSpotDiagnosticMXBean. */
jobject jm_hotspot_bean(JNIEnv *env);
/* The value of a HotSpot flag as text (malloc'd), or NULL if there is no such flag. */
char *jm_vm_flag(JNIEnv *env, const char *name);
int jm_vm_flag_true(JNIEnv *env, const char *name);
long jm_vm_flag_long(JNIEnv *env, const char *name, long dflt);

/* Runs one of HotSpot's own diagnostic commands, giving its output. */
jstring jm_hotspot_dcmd(JNIEnv *env, const char *cmdline);

/* The whole of a small file (malloc'd, NUL-terminated), or NULL. */
char *jm_read_file(const char *path, size_t *len);

/* Field n (1-based) of /proc/self/stat (agent.c). */
unsigned long long jm_self_stat(int n);

/* Busy and total jiffies of /proc/stat's "cpu" line (index -1) or "cpuN"; 0 if none (machine.c). */
int jm_cpu_times(int index, unsigned long long *busy, unsigned long long *total);

/* A string of a Java string (malloc'd). */
char *jm_utf(JNIEnv *env, jstring s);

/* Writes to a java.io.FileDescriptor, or standard output for NULL. */
void jm_write_fd(JNIEnv *env, jobject fdobj, const char *text);

/* ---- events (events.c) ---- */
extern volatile int jm_gc_listeners, jm_class_listeners, jm_compile_listeners;
/* The last pause's times (ms) and this process's page faults at its start and end. */
extern jlong jm_last_gc_start, jm_last_gc_end, jm_gc_start_faults, jm_gc_end_faults;
jlong jm_now_millis(void);
void jm_events_setup(jvmtiEnv *jvmti);
void jm_event_callback_vm_init(jvmtiEventVMInit callback);
void jm_events_start(JNIEnv *env, jthread thread);
void jm_events_stop(void);
void jm_event_mode(JNIEnv *env, int on, jvmtiEvent type);

/* The VM's performance counters (counters.c). */
volatile jlong *jm_counter_create(JNIEnv *env, const char *name, int variability, int units, jlong value);
void jm_counters_init(JNIEnv *env);
void jm_counters_gc(JNIEnv *env, int young, jobject gc_info);
void jm_counters_poll(JNIEnv *env);
void jm_counters_memleak(jlong port, jlong version);

/* The JVMTI exception event, counted for the exception profiles (profile.c). */
void JNICALL jm_on_exception(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jmethodID method, jlocation location,
                             jobject exception, jmethodID catch_method, jlocation catch_location);

/* The collector beans and the memory pool beans as arrays, the collector bean of young or full
   collections (or NULL), and whether a pool, by name, is in the nursery (gc.c). */
jobjectArray jm_gc_beans(JNIEnv *env);
jobjectArray jm_memory_pools(JNIEnv *env);
jobject jm_gc_bean(JNIEnv *env, int young);
int jm_is_nursery(JNIEnv *env, jstring pool_name);

/* The flight recorder's engine (jfr.c): its start option, its creation once Java is up, its VM events. */
void jm_jfr_option(const char *spec);
void jm_jfr_vm_init(JNIEnv *env);
void jm_jfr_gc(int finished);
void jm_jfr_thread(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, int start);
jlong jm_parse_nanos(const char *s);

/* The level a method's code was compiled at, 0 when interpreted (compile.c). */
jint jm_compilation_level(JNIEnv *env, jobject member);
/* Sets a boolean HotSpot flag through the WhiteBox API; 0 when that API is not there (compile.c). */
int jm_set_vm_flag_bool(JNIEnv *env, const char *name, int value);

#endif
