/*
 * Stand-in for the VM's flight recorder engine: the natives of
 * oracle.jrockit.jfr.VMJFR (bound to this library, which the VM loads as its
 * agent). The engine is not rebuilt in full: it writes chunk files into the
 * repository with the events of the VM producer that it really observes on
 * this JVM, and what Java hands it (thread buffers, producers, string pools).
 *
 * Chunk file: "FLR\0", u16 major 1, u16 minor 0, u64 start (ms since the
 * epoch), then records, all big-endian: u32 size (whole record), u32 type,
 * then the record's data. Types: 0 producer descriptor, 1 string pool (u32
 * index, data), 2 class (u64 id, UTF-8 name), 3 stack trace (u64 id, frames
 * as text lines), 4 data from Java (thread buffers, direct writes), and the
 * VM events by their event id, whose data is u64 start ticks, u64 end ticks,
 * u64 thread id, u64 stack trace id, then the event's own values.
 *
 * The VM events (producer jvm://vm/):
 *   gc/collection  a garbage collection, timed (threshold): u64 collections so far
 *   thread/start   a thread started, with thread: UTF-8 name
 *   thread/end     a thread ended, with thread: UTF-8 name
 *   cpu/load       requestable (period): f64 JVM load, f64 machine load
 */
#define _GNU_SOURCE
#include "dcmd.h"

#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

enum { EV_GC = 100, EV_THREAD_START, EV_THREAD_END, EV_CPU_LOAD, NEVENTS = 4 };
enum { REC_PRODUCER, REC_POOL, REC_CLASS, REC_STACK, REC_DATA };

static const struct {
    int id;
    const char *name, *description, *path;
    char timed, thread, stacktrace, requestable;
} events[NEVENTS] = {
    { EV_GC, "Garbage Collection", "A garbage collection of this JVM", "gc/collection", 1, 0, 0, 0 },
    { EV_THREAD_START, "Thread Start", "A thread of this JVM started", "thread/start", 0, 1, 0, 0 },
    { EV_THREAD_END, "Thread End", "A thread of this JVM ended", "thread/end", 0, 1, 0, 0 },
    { EV_CPU_LOAD, "CPU Load", "The CPU load of this JVM and of the machine", "cpu/load", 0, 0, 0, 1 },
};

/* One 16-byte control slot per event, in NativeEventControl's layout (native order). */
typedef struct {
    jlong threshold_ticks;
    jbyte stacktrace;
    jbyte enabled;
    jbyte pad[6];
} control_slot;

/* The statistics, in NativeJFRStats's layout. */
typedef struct {
    jlong total_written, total_lost, written_direct, tb_allocated, tb_freed;
    jint chunks, tb_copied, tb_direct, tb_lost, gb_copied;
} jfr_stats;

/* A thread buffer's header, in VMJFR's layout with 8-byte pointers (DATA at 56). */
typedef struct tbuf {
    struct tbuf *prev, *next;
    char *start, *top, *pos, *end;
    jint used, reserved;
} tbuf;

/* A string pool: its buffer's memory, kept alive by the global reference. */
typedef struct pool {
    int index, empty_on_rotation;
    jobject data;
    void *address;
    jlong capacity;
    struct pool *next;
} pool;

typedef struct producer {
    int id;
    unsigned char *data;
    int len;
    struct producer *next;
} producer;

static struct {
    int asked;                  /* started with the jfr option */
    char *repository;
    char **settings;
    int nsettings;
    int default_recording, to_disk;
    jlong max_age, max_size, max_chunk;
    jint thread_buffer, global_buffer, global_buffers;
} opt = { 0, NULL, NULL, 0, 1, 0, 0, 0, 12 << 20, 64 << 10, 512 << 10, 4 };

/*
 * The engine's lock. No JNI call is made while holding it: the GC callbacks
 * take it inside a safepoint, which a thread in a JNI call would wait for.
 */
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static control_slot controls[NEVENTS];
static jlong periods[NEVENTS];
static jfr_stats stats;
static unsigned char *descriptor;
static int descriptor_len, event_offset;
static jobject recorder;        /* the VMJFR */
static char repo[PATH_MAX], chunk_path[PATH_MAX + 64];
static FILE *chunk;
static jlong chunk_start, chunk_bytes;
static int seq, started, engine_running;
static tbuf *buffers;
static pool *pools;
static producer *producers;
static jlong next_class_id = 1, next_stack_id = 1;
static pthread_t engine_thread;
static __thread tbuf *my_buffer;

/* ---- the start option: jfr[:key=value,...] ---- */

static jlong parse_size(const char *s) {
    char *end;
    double v = strtod(s, &end);
    switch (*end) {
    case 'k': case 'K': v *= 1024; break;
    case 'm': case 'M': v *= 1024 * 1024; break;
    case 'g': case 'G': v *= 1024.0 * 1024 * 1024; break;
    }
    return (jlong)v;
}

/* A time with a unit (ns, us, ms, s, m, h, d) in nanoseconds; a plain number is nanoseconds. */
jlong jm_parse_nanos(const char *s) {
    char *end;
    double v = strtod(s, &end);
    if (!strcmp(end, "us")) v *= 1e3;
    else if (!strcmp(end, "ms")) v *= 1e6;
    else if (!strcmp(end, "s")) v *= 1e9;
    else if (!strcmp(end, "m")) v *= 60e9;
    else if (!strcmp(end, "h")) v *= 3600e9;
    else if (!strcmp(end, "d")) v *= 86400e9;
    return (jlong)v;
}

void jm_jfr_option(const char *spec) {
    opt.asked = 1;
    char *copy = strdup(spec), *save = NULL;
    for (char *kv = strtok_r(copy, ",", &save); kv; kv = strtok_r(NULL, ",", &save)) {
        char *v = strchr(kv, '=');
        if (!v)
            continue;
        *v++ = 0;
        if (!strcmp(kv, "repository")) opt.repository = strdup(v);
        else if (!strcmp(kv, "settings")) {
            opt.settings = realloc(opt.settings, (opt.nsettings + 1) * sizeof(char *));
            opt.settings[opt.nsettings++] = strdup(v);
        }
        else if (!strcmp(kv, "defaultrecording")) opt.default_recording = !strcmp(v, "true");
        else if (!strcmp(kv, "disk")) opt.to_disk = !strcmp(v, "true");
        else if (!strcmp(kv, "maxage")) opt.max_age = jm_parse_nanos(v) / 1000000;
        else if (!strcmp(kv, "maxsize")) opt.max_size = parse_size(v);
        else if (!strcmp(kv, "maxchunksize")) opt.max_chunk = parse_size(v);
        else if (!strcmp(kv, "threadbuffersize")) opt.thread_buffer = (jint)parse_size(v);
        else if (!strcmp(kv, "globalbuffersize")) opt.global_buffer = (jint)parse_size(v);
        else if (!strcmp(kv, "numglobalbuffers")) opt.global_buffers = atoi(v);
    }
    free(copy);
}

static void stop_engine_thread(void) {
    started = 0;
    if (engine_running) {
        engine_running = 0;
        pthread_join(engine_thread, NULL);
    }
}

/* A recorder that failed to start leaves nothing: no engine thread, chunk or thread events. */
static void drop_recorder(JNIEnv *env) {
    stop_engine_thread();
    jm_event_mode(env, 0, JVMTI_EVENT_THREAD_START);
    jm_event_mode(env, 0, JVMTI_EVENT_THREAD_END);
    (*env)->ExceptionClear(env);
    pthread_mutex_lock(&lock);
    if (chunk) {
        fclose(chunk);
        chunk = NULL;
        unlink(chunk_path);
    }
    jobject r = recorder;
    recorder = NULL;
    pthread_mutex_unlock(&lock);
    if (r)
        (*env)->DeleteGlobalRef(env, r);
}

/* Once Java is up: the VM creates its flight recorder when asked at start, and publishes it once whole. */
void jm_jfr_vm_init(JNIEnv *env) {
    if (!opt.asked)
        return;
    jclass c = (*env)->FindClass(env, "oracle/jrockit/jfr/VMJFR");
    jmethodID create = c ? (*env)->GetStaticMethodID(env, c, "create", "()Loracle/jrockit/jfr/JFR;") : NULL;
    jobject jfr = create ? (*env)->CallStaticObjectMethod(env, c, create) : NULL;
    jthrowable failure = (*env)->ExceptionOccurred(env);
    if (failure) {
        (*env)->ExceptionClear(env);
        char *why = jm_utf(env, jm_call(env, failure, "toString", "()Ljava/lang/String;"));
        char msg[1024];
        snprintf(msg, sizeof(msg), "Could not start the flight recorder: %s", why ? why : "?");
        jm_log(env, "jfr", "error", msg);
        free(why);
        drop_recorder(env);
    } else {
        jclass base = (*env)->FindClass(env, "oracle/jrockit/jfr/JFR");
        (*env)->CallStaticVoidMethod(env, base, (*env)->GetStaticMethodID(env, base, "publish", "(Loracle/jrockit/jfr/JFR;)V"), jfr);
        jm_log(env, "jfr", "info", "Flight recorder started");
    }
}

JNIEXPORT jobject JNICALL Java_oracle_jrockit_jfr_VMJFR_options(JNIEnv *env, jclass cls) {
    jclass c = (*env)->FindClass(env, "oracle/jrockit/jfr/NativeOptions");
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;[Ljava/lang/String;ZJIIIZJJ)V");
    jobjectArray settings = (*env)->NewObjectArray(env, opt.nsettings, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; settings && i < opt.nsettings; i++)
        (*env)->SetObjectArrayElement(env, settings, i, (*env)->NewStringUTF(env, opt.settings[i]));
    return (*env)->NewObject(env, c, ctor, opt.repository ? (*env)->NewStringUTF(env, opt.repository) : NULL,
            settings, (jboolean)opt.default_recording, opt.max_chunk, opt.global_buffer, opt.thread_buffer,
            opt.global_buffers, (jboolean)opt.to_disk, opt.max_age, opt.max_size);
}

/* ---- writing chunks (with the lock held) ---- */

static jlong ticks(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static void put_bytes(const void *p, size_t n) {
    if (chunk && fwrite(p, 1, n, chunk) == n) {
        chunk_bytes += n;
        stats.total_written += n;
    } else {
        stats.total_lost += n;
    }
}

static void put_u16(unsigned v) {
    unsigned char b[2] = { v >> 8, v };
    put_bytes(b, 2);
}

static void put_u32(unsigned v) {
    unsigned char b[4] = { v >> 24, v >> 16, v >> 8, v };
    put_bytes(b, 4);
}

static void put_u64(unsigned long long v) {
    put_u32((unsigned)(v >> 32));
    put_u32((unsigned)v);
}

static void record(unsigned type, const void *data, unsigned len) {
    put_u32(8 + len);
    put_u32(type);
    put_bytes(data, len);
}

/* A VM event's record: header values, then its own bytes. */
static void event_record(int id, jlong start, jlong end, jlong thread, jlong stack, const void *data, unsigned len) {
    put_u32(8 + 32 + len);
    put_u32(id);
    put_u64(start);
    put_u64(end);
    put_u64(thread);
    put_u64(stack);
    put_bytes(data, len);
}

static void open_chunk(void) {
    snprintf(chunk_path, sizeof(chunk_path), "%s/%013lld_%d_%06d.jfr", repo, (long long)jm_now_millis(), (int)getpid(), ++seq);
    chunk = fopen(chunk_path, "wb");
    chunk_start = jm_now_millis();
    chunk_bytes = 0;
    put_bytes("FLR", 4);
    put_u16(1);
    put_u16(0);
    put_u64(chunk_start);
    record(REC_PRODUCER, descriptor, descriptor_len);
    for (producer *p = producers; p; p = p->next)
        record(REC_PRODUCER, p->data, p->len);
    for (pool *p = pools; p; p = p->next)
        if (p->address && p->capacity > 0 && !p->empty_on_rotation)
            record(REC_POOL, p->address, (unsigned)p->capacity);
}

/* Closes the current chunk and opens the next; gives the closed one's path and times. */
static void close_chunk(char *path, jlong *start, jlong *end, int reopen) {
    if (chunk)
        fclose(chunk);
    chunk = NULL;
    stats.chunks++;
    strcpy(path, chunk_path);
    *start = chunk_start;
    *end = jm_now_millis();
    if (reopen)
        open_chunk();
}

/* Hands a finished chunk to VMJFR.finishChunk, without the lock. */
static void finish_chunk(JNIEnv *env, const char *path, jlong start, jlong end, int reopened) {
    if (!recorder)
        return;
    jclass c = (*env)->GetObjectClass(env, recorder);
    jmethodID m = (*env)->GetMethodID(env, c, "finishChunk", "(Ljava/lang/String;JJZ)V");
    (*env)->CallVoidMethod(env, recorder, m, (*env)->NewStringUTF(env, path), start, end, (jboolean)reopened);
}

/* Chunks are handed over one at a time and in order: a recording that has stopped has all of its own. */
static pthread_mutex_t handover = PTHREAD_MUTEX_INITIALIZER;

static void rotate(JNIEnv *env, int reopen) {
    char path[PATH_MAX + 64];
    jlong start, end;
    pthread_mutex_lock(&handover);
    pthread_mutex_lock(&lock);
    int open = chunk != NULL;
    if (open)
        close_chunk(path, &start, &end, reopen);
    pthread_mutex_unlock(&lock);
    if (open)
        finish_chunk(env, path, start, end, reopen);
    pthread_mutex_unlock(&handover);
}

static int enabled(int id) {
    return started && controls[id - EV_GC].enabled;
}

/* ---- the VM events ---- */

static jlong gc_started, gc_count;

void jm_jfr_gc(int finished) {
    if (!finished) {
        gc_started = ticks();
        return;
    }
    jlong end = ticks();
    gc_count++;
    pthread_mutex_lock(&lock);
    if (enabled(EV_GC) && end - gc_started >= controls[0].threshold_ticks) {
        unsigned char b[8];
        for (int i = 0; i < 8; i++)
            b[i] = (unsigned char)(gc_count >> (56 - 8 * i));
        event_record(EV_GC, gc_started, end, 0, 0, b, 8);
    }
    pthread_mutex_unlock(&lock);
}

/* The current thread's stack as a stack trace record; its id. */
static jlong stack_trace(JNIEnv *env, int skip) {
    jvmtiFrameInfo frames[64];
    jint n = 0;
    char text[8192];
    size_t len = 0;
    if ((*jm_jvmti)->GetStackTrace(jm_jvmti, NULL, skip, 64, frames, &n) != JVMTI_ERROR_NONE)
        return 0;
    for (int i = 0; i < n && len < sizeof(text) - 512; i++) {
        char *name = NULL, *sig = NULL;
        jclass cls;
        (*jm_jvmti)->GetMethodName(jm_jvmti, frames[i].method, &name, NULL, NULL);
        (*jm_jvmti)->GetMethodDeclaringClass(jm_jvmti, frames[i].method, &cls);
        (*jm_jvmti)->GetClassSignature(jm_jvmti, cls, &sig, NULL);
        len += snprintf(text + len, sizeof(text) - len, "%s.%s\n", sig ? sig : "?", name ? name : "?");
        (*jm_jvmti)->Deallocate(jm_jvmti, (unsigned char *)name);
        (*jm_jvmti)->Deallocate(jm_jvmti, (unsigned char *)sig);
    }
    pthread_mutex_lock(&lock);
    jlong id = next_stack_id++;
    put_u32(8 + 8 + (unsigned)len);
    put_u32(REC_STACK);
    put_u64(id);
    put_bytes(text, len);
    pthread_mutex_unlock(&lock);
    return id;
}

void jm_jfr_thread(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, int start) {
    int id = start ? EV_THREAD_START : EV_THREAD_END;
    if (!enabled(id))
        return;
    jvmtiThreadInfo info;
    if ((*jvmti)->GetThreadInfo(jvmti, thread, &info) != JVMTI_ERROR_NONE)
        return;
    jclass tc = (*env)->FindClass(env, "java/lang/Thread");
    jlong tid = (*env)->CallLongMethod(env, thread, (*env)->GetMethodID(env, tc, "getId", "()J"));
    jlong t = ticks();
    pthread_mutex_lock(&lock);
    if (enabled(id))
        event_record(id, t, t, tid, 0, info.name, (unsigned)strlen(info.name));
    pthread_mutex_unlock(&lock);
    (*jvmti)->Deallocate(jvmti, (unsigned char *)info.name);
}

/* CPU time of this process and of the machine, in clock ticks. */
static void cpu_times(unsigned long long *proc, unsigned long long *busy, unsigned long long *total) {
    *proc = jm_self_stat(14) + jm_self_stat(15);
    if (!jm_cpu_times(-1, busy, total))
        *busy = *total = 0;
}

static void put_double_bytes(unsigned char *b, double d) {
    unsigned long long u;
    memcpy(&u, &d, 8);
    for (int i = 0; i < 8; i++)
        b[i] = (unsigned char)(u >> (56 - 8 * i));
}

/* The engine's own thread: the periodic CPU load, and a new chunk when the current one is full. */
static void *engine(void *arg) {
    JNIEnv *env;
    (*jm_vm)->AttachCurrentThreadAsDaemon(jm_vm, (void **)&env, NULL);
    unsigned long long proc0, busy0, total0;
    cpu_times(&proc0, &busy0, &total0);
    jlong last_sample = ticks();
    while (engine_running) {
        struct timespec pause = { 0, 10 * 1000 * 1000 };
        nanosleep(&pause, NULL);
        jlong period = periods[EV_CPU_LOAD - EV_GC];
        jlong now = ticks();
        if (enabled(EV_CPU_LOAD) && period > 0 && now - last_sample >= period * 1000000LL) {
            unsigned long long proc, busy, total;
            cpu_times(&proc, &busy, &total);
            double machine = total > total0 ? (double)(busy - busy0) / (total - total0) : 0;
            double jvm = total > total0 ? (double)(proc - proc0) / (total - total0) : 0;
            if (jvm > 1)
                jvm = 1;
            unsigned char b[16];
            put_double_bytes(b, jvm);
            put_double_bytes(b + 8, machine);
            pthread_mutex_lock(&lock);
            if (enabled(EV_CPU_LOAD))
                event_record(EV_CPU_LOAD, now, now, 0, 0, b, 16);
            pthread_mutex_unlock(&lock);
            proc0 = proc, busy0 = busy, total0 = total;
            last_sample = now;
        }
        if (opt.max_chunk > 0 && chunk_bytes >= opt.max_chunk)
            rotate(env, 1);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
    }
    (*jm_vm)->DetachCurrentThread(jm_vm);
    return NULL;
}

/* ---- VMJFR's natives ---- */

static void put_utf(unsigned char **p, const char *s) {
    size_t n = strlen(s);
    (*p)[0] = (unsigned char)(n >> 8);
    (*p)[1] = (unsigned char)n;
    memcpy(*p + 2, s, n);
    *p += 2 + n;
}

static void put_int(unsigned char **p, int v) {
    (*p)[0] = v >> 24, (*p)[1] = v >> 16, (*p)[2] = v >> 8, (*p)[3] = v;
    *p += 4;
}

/* The VM producer in NativeProducerDescriptor's format (big-endian). */
static void build_descriptor(void) {
    unsigned char *p = descriptor = calloc(1, 4096);
    put_int(&p, 0);
    put_utf(&p, "JVM");
    put_utf(&p, "The events of this JVM, from the stand-in VM");
    put_utf(&p, "jvm://vm/");
    event_offset = (int)(p - descriptor);
    put_int(&p, NEVENTS);
    for (int i = 0; i < NEVENTS; i++) {
        put_int(&p, events[i].id);
        put_utf(&p, events[i].name);
        put_utf(&p, events[i].description);
        put_utf(&p, events[i].path);
        *p++ = events[i].timed;
        *p++ = events[i].thread;
        *p++ = events[i].stacktrace;
        *p++ = events[i].requestable;
        put_int(&p, 0);
        put_int(&p, 0);
    }
    descriptor_len = (int)(p - descriptor);
    unsigned char *q = descriptor;
    put_int(&q, event_offset);
}

JNIEXPORT jobject JNICALL Java_oracle_jrockit_jfr_VMJFR_init(JNIEnv *env, jobject self, jstring locale, jint tz, jstring repository) {
    char *r = jm_utf(env, repository);
    jobject self_ref = (*env)->NewGlobalRef(env, self);
    pthread_mutex_lock(&lock);
    snprintf(repo, sizeof(repo), "%s", r);
    free(r);
    recorder = self_ref;
    build_descriptor();
    open_chunk();
    pthread_mutex_unlock(&lock);
    jm_event_mode(env, 1, JVMTI_EVENT_THREAD_START);
    jm_event_mode(env, 1, JVMTI_EVENT_THREAD_END);
    engine_running = 1;
    pthread_create(&engine_thread, NULL, engine, NULL);
    return (*env)->NewDirectByteBuffer(env, &stats, sizeof(stats));
}

JNIEXPORT jint JNICALL Java_oracle_jrockit_jfr_VMJFR_descriptors(JNIEnv *env, jobject self, jint id, jobjectArray buffers) {
    (*env)->SetObjectArrayElement(env, buffers, 0, (*env)->NewDirectByteBuffer(env, controls, sizeof(controls)));
    (*env)->SetObjectArrayElement(env, buffers, 1, (*env)->NewDirectByteBuffer(env, descriptor, descriptor_len));
    return event_offset;
}

static int slot(JNIEnv *env, jint id) {
    if (id < EV_GC || id >= EV_GC + NEVENTS) {
        jm_throw(env, "java/lang/IllegalArgumentException", "No such event");
        return -1;
    }
    return id - EV_GC;
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_setEnabled(JNIEnv *env, jobject self, jint id, jboolean on) {
    int i = slot(env, id);
    if (i >= 0)
        controls[i].enabled = on;
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_setThreshold(JNIEnv *env, jobject self, jint id, jlong nanos) {
    int i = slot(env, id);
    if (i >= 0)
        controls[i].threshold_ticks = nanos;
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_setPeriod(JNIEnv *env, jobject self, jint id, jlong millis) {
    int i = slot(env, id);
    if (i >= 0)
        periods[i] = millis;
}

JNIEXPORT jlong JNICALL Java_oracle_jrockit_jfr_VMJFR_getPeriod(JNIEnv *env, jobject self, jint id) {
    int i = slot(env, id);
    return i >= 0 ? periods[i] : 0;
}

/* This thread's buffer: a header in VMJFR's layout, then the data. */
JNIEXPORT jobject JNICALL Java_oracle_jrockit_jfr_VMJFR_buffer(JNIEnv *env, jobject self) {
    if (!my_buffer) {
        size_t size = opt.thread_buffer > 0 ? opt.thread_buffer : 64 << 10;
        tbuf *b = calloc(1, sizeof(tbuf) + size);
        b->start = b->pos = (char *)(b + 1);
        b->top = b->end = b->start + size;
        pthread_mutex_lock(&lock);
        b->next = buffers;
        if (buffers)
            buffers->prev = b;
        buffers = b;
        stats.tb_allocated += size;
        pthread_mutex_unlock(&lock);
        my_buffer = b;
    }
    return (*env)->NewDirectByteBuffer(env, my_buffer, sizeof(tbuf) + (my_buffer->end - my_buffer->start));
}

/* Writes a buffer's data into the chunk; with the lock held. */
static void flush_buffer(tbuf *b) {
    if (b->pos > b->start) {
        record(REC_DATA, b->start, (unsigned)(b->pos - b->start));
        stats.tb_copied++;
        b->pos = b->start;
    }
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_flush(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (my_buffer)
        flush_buffer(my_buffer);
    pthread_mutex_unlock(&lock);
}

/* Writes what every thread buffer not being written holds. */
static void flush_all(void) {
    pthread_mutex_lock(&lock);
    for (tbuf *b = buffers; b; b = b->next)
        if (!b->used)
            flush_buffer(b);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_write(JNIEnv *env, jobject self, jbyteArray data, jint off, jint len) {
    jbyte *b = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, data, off, len, b);
    pthread_mutex_lock(&lock);
    record(REC_DATA, b, len);
    stats.written_direct += len;
    pthread_mutex_unlock(&lock);
    free(b);
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_add(JNIEnv *env, jobject self, jint id, jbyteArray data, jint off, jint len) {
    producer *p = calloc(1, sizeof(producer));
    p->id = id;
    p->len = len;
    p->data = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, data, off, len, (jbyte *)p->data);
    pthread_mutex_lock(&lock);
    p->next = producers;
    producers = p;
    record(REC_PRODUCER, p->data, len);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_remove(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&lock);
    for (producer **pp = &producers; *pp; pp = &(*pp)->next) {
        if ((*pp)->id == id) {
            producer *p = *pp;
            *pp = p->next;
            free(p->data);
            free(p);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_addConstPool(JNIEnv *env, jobject self, jobject data, jint index, jboolean empty) {
    pool *p = calloc(1, sizeof(pool));
    p->index = index;
    p->empty_on_rotation = empty;
    p->data = (*env)->NewGlobalRef(env, data);
    p->address = (*env)->GetDirectBufferAddress(env, data);
    p->capacity = (*env)->GetDirectBufferCapacity(env, data);
    pthread_mutex_lock(&lock);
    p->next = pools;
    pools = p;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_removeConstPool(JNIEnv *env, jobject self, jint index) {
    pool *gone = NULL;
    pthread_mutex_lock(&lock);
    for (pool **pp = &pools; *pp; pp = &(*pp)->next) {
        if ((*pp)->index == index) {
            gone = *pp;
            *pp = gone->next;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (gone) {
        (*env)->DeleteGlobalRef(env, gone->data);
        free(gone);
    }
}

/* Writes the pool's strings into the current chunk now. */
JNIEXPORT jboolean JNICALL Java_oracle_jrockit_jfr_VMJFR_storeConstPool(JNIEnv *env, jobject self, jint index) {
    jboolean done = JNI_FALSE;
    pthread_mutex_lock(&lock);
    for (pool *p = pools; p && !done; p = p->next) {
        if (p->index != index || !p->address || p->capacity < 0)
            continue;
        put_u32(8 + 4 + (unsigned)p->capacity);
        put_u32(REC_POOL);
        put_u32(index);
        put_bytes(p->address, (size_t)p->capacity);
        done = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return done;
}

JNIEXPORT jlong JNICALL Java_oracle_jrockit_jfr_VMJFR_classID(JNIEnv *env, jobject self, jclass cls) {
    char *name = jm_utf(env, jm_call(env, cls, "getName", "()Ljava/lang/String;"));
    pthread_mutex_lock(&lock);
    jlong id = next_class_id++;
    size_t n = name ? strlen(name) : 0;
    put_u32(8 + 8 + (unsigned)n);
    put_u32(REC_CLASS);
    put_u64(id);
    put_bytes(name ? name : "", n);
    pthread_mutex_unlock(&lock);
    free(name);
    return id;
}

JNIEXPORT jlong JNICALL Java_oracle_jrockit_jfr_VMJFR_stackTraceID(JNIEnv *env, jobject self, jint skip) {
    return stack_trace(env, skip + 1);
}

JNIEXPORT jint JNICALL Java_oracle_jrockit_jfr_VMJFR_threadID(JNIEnv *env, jobject self) {
    jobject t = jm_static(env, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");
    return (jint)jm_call_long(env, t, "getId", "()J");
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_rotate(JNIEnv *env, jobject self) {
    flush_all();
    rotate(env, 1);
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_start(JNIEnv *env, jobject self, jboolean enable) {
    started = enable;
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_stop(JNIEnv *env, jobject self) {
    started = 0;
    flush_all();
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_shutdown(JNIEnv *env, jobject self) {
    stop_engine_thread();
    flush_all();
    rotate(env, 0);
}

/* A recording starts, stops or is copied: what the thread buffers hold goes into the chunk first. */
JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_onStartRecording(JNIEnv *env, jobject self) {
    flush_all();
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_onStopRecording(JNIEnv *env, jobject self) {
    flush_all();
}

JNIEXPORT void JNICALL Java_oracle_jrockit_jfr_VMJFR_onCloneRecording(JNIEnv *env, jobject self) {
    flush_all();
}

/* ---- the diagnostic commands that drive recordings, through VMJFR's own methods ---- */

static jobject active_recorder(JNIEnv *env) {
    if (!recorder)
        jm_throw(env, "java/lang/IllegalStateException",
                 "The flight recorder is not started: start the VM with the agent option jfr");
    return recorder;
}

static jstring str(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static int flag(const char *s) {
    return s && !strcmp(s, "true");
}

static jmethodID method(JNIEnv *env, jobject self, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, sig);
}

void jm_jfr_start_recording(JNIEnv *env, dcmd_args *a, jobject fd) {
    jobject self = active_recorder(env);
    if (!self)
        return;
    jobjectArray settings = NULL;
    if (a->values[1]) {
        char *copy = strdup(a->values[1]), *save = NULL;
        int n = 1;
        for (char *p = copy; *p; p++)
            n += *p == ',';
        settings = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
        n = 0;
        for (char *s = strtok_r(copy, ",", &save); s; s = strtok_r(NULL, ",", &save))
            (*env)->SetObjectArrayElement(env, settings, n++, str(env, s));
        free(copy);
    }
    jlong id = (*env)->CallLongMethod(env, self,
            method(env, self, "startRecording", "(Ljava/lang/String;[Ljava/lang/String;ZJJLjava/lang/String;ZJJ)J"),
            str(env, a->values[0]), settings, (jboolean)flag(a->values[2]), jm_parse_nanos(a->values[3]),
            jm_parse_nanos(a->values[4]), str(env, a->values[5]), (jboolean)flag(a->values[6]),
            jm_parse_nanos(a->values[7]), parse_size(a->values[8]));
    if ((*env)->ExceptionCheck(env))
        return;
    char buf[128];
    if (flag(a->values[2]))
        snprintf(buf, sizeof(buf), "Default recording enabled.\n");
    else
        snprintf(buf, sizeof(buf), "Started recording %lld.\n", (long long)id);
    jm_write_fd(env, fd, buf);
}

void jm_jfr_check_recording(JNIEnv *env, dcmd_args *a, jobject fd) {
    jobject self = active_recorder(env);
    if (!self)
        return;
    jstring s = (*env)->CallObjectMethod(env, self, method(env, self, "checkRecording", "(Ljava/lang/String;JZ)Ljava/lang/String;"),
            str(env, a->values[0]), (jlong)atoll(a->values[1]), (jboolean)flag(a->values[2]));
    char *text = jm_utf(env, s);
    if (text) {
        jm_write_fd(env, fd, text);
        free(text);
    }
}

void jm_jfr_dump_recording(JNIEnv *env, dcmd_args *a, jobject fd) {
    jobject self = active_recorder(env);
    if (!self)
        return;
    (*env)->CallVoidMethod(env, self, method(env, self, "dumpRecording", "(Ljava/lang/String;JLjava/lang/String;Z)V"),
            str(env, a->values[0]), (jlong)atoll(a->values[1]), str(env, a->values[2]), (jboolean)flag(a->values[3]));
    if (!(*env)->ExceptionCheck(env)) {
        char buf[PATH_MAX + 32];
        snprintf(buf, sizeof(buf), "Dumped recording to %s.\n", a->values[2]);
        jm_write_fd(env, fd, buf);
    }
}

void jm_jfr_stop_recording(JNIEnv *env, dcmd_args *a, jobject fd) {
    jobject self = active_recorder(env);
    if (!self)
        return;
    (*env)->CallVoidMethod(env, self, method(env, self, "stopRecording", "(Ljava/lang/String;JZLjava/lang/String;Z)V"),
            str(env, a->values[0]), (jlong)atoll(a->values[1]), (jboolean)flag(a->values[2]), str(env, a->values[3]),
            (jboolean)flag(a->values[4]));
    if (!(*env)->ExceptionCheck(env))
        jm_write_fd(env, fd, "Stopped recording.\n");
}
