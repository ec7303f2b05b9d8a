/*
 * Stand-in for the VM's management library jmapi: the VM's diagnostic
 * commands (natives of bea.jmapi.DiagnosticCommandImpl). Each command does its
 * work on this JVM, through HotSpot's own diagnostic commands where it has one.
 */
#include "dcmd.h"

#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdio.h>
#include <sys/socket.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static void run_help(JNIEnv *env, dcmd_args *a, jobject fd);

static void run_print_threads(JNIEnv *env, dcmd_args *a, jobject fd) {
    dcmd_hotspot(env, "Thread.print", fd);
}

static void run_systemgc(JNIEnv *env, dcmd_args *a, jobject fd) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    (*env)->CallStaticVoidMethod(env, system, (*env)->GetStaticMethodID(env, system, "gc", "()V"));
    jm_write_fd(env, fd, "Garbage collection done.\n");
}

/* HotSpot's dumpHeap wants a name ending in .hprof: other names are dumped beside and moved. */
static void run_hprofdump(JNIEnv *env, dcmd_args *a, jobject fd) {
    char name[4096], dump[4200];
    if (a->values[0])
        snprintf(name, sizeof(name), "%s", a->values[0]);
    else
        snprintf(name, sizeof(name), "heap_%d.hprof", (int)getpid());
    size_t n = strlen(name);
    int renamed = n < 6 || strcmp(name + n - 6, ".hprof") != 0;
    snprintf(dump, sizeof(dump), renamed ? "%s.hprof" : "%s", name);
    jobject bean = jm_hotspot_bean(env);
    if (!bean)
        return;
    (*env)->CallVoidMethod(env, bean, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bean), "dumpHeap",
            "(Ljava/lang/String;Z)V"), (*env)->NewStringUTF(env, dump), JNI_TRUE);
    if ((*env)->ExceptionCheck(env))
        return;
    /* link, unlike rename, refuses a file that is there, as dumpHeap does */
    if (renamed && (link(dump, name) != 0 || unlink(dump) != 0)) {
        jm_throw(env, "java/io/IOException", "Cannot move the heap dump to that name");
        unlink(dump);
        return;
    }
    snprintf(dump, sizeof(dump), "Heap dump written to %s.\n", name);
    jm_write_fd(env, fd, dump);
}

static void run_set_vmflag(JNIEnv *env, dcmd_args *a, jobject fd) {
    char cmd[4200];
    snprintf(cmd, sizeof(cmd), "VM.set_flag %s \"%s\"", a->values[0], a->values[1]);
    dcmd_hotspot(env, cmd, fd);
}

/*
 * The VM's memory leak server is not rebuilt: this one listens on this
 * machine's loopback at the port asked (0: any free one) and publishes the
 * port it got and the version asked for in the VM's counters; the
 * leak-analysis protocol itself is not served.
 */
static int memleak_socket = -1;

static void run_memleakserver(JNIEnv *env, dcmd_args *a, jobject fd) {
    char buf[128];
    int start = strcmp(a->values[0], "start") == 0;
    if (!start && strcmp(a->values[0], "stop") != 0) {
        jm_throw(env, "java/lang/IllegalArgumentException", "action must be start or stop");
        return;
    }
    if (start && memleak_socket >= 0 && strcmp(a->values[1], "true") != 0) {
        jm_throw(env, "java/lang/IllegalStateException", "The memory leak server is running; use force=true");
        return;
    }
    if (memleak_socket >= 0) {
        close(memleak_socket);
        memleak_socket = -1;
        jm_counters_memleak(0, 0);
    }
    if (!start) {
        jm_log(env, "memleak", "info", "Memory leak server stopped");
        jm_write_fd(env, fd, "Memory leak server stopped.\n");
        return;
    }
    char *end;
    long port = strtol(a->values[3], &end, 10);
    if (*end || end == a->values[3] || port < 0 || port > 65535) {
        jm_throw(env, "java/lang/IllegalArgumentException", "port must be a number from 0 to 65535");
        return;
    }
    struct sockaddr_in addr;
    socklen_t len = sizeof(addr);
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    addr.sin_port = htons((unsigned short)port);
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (s < 0 || bind(s, (struct sockaddr *)&addr, sizeof(addr)) != 0 || listen(s, 8) != 0
        || getsockname(s, (struct sockaddr *)&addr, &len) != 0) {
        if (s >= 0)
            close(s);
        jm_throw(env, "java/lang/IllegalStateException", "Cannot listen on that port");
        return;
    }
    memleak_socket = s;
    jm_counters_memleak(ntohs(addr.sin_port), atol(a->values[2]));
    snprintf(buf, sizeof(buf), "Memory leak server listening on port %d", ntohs(addr.sin_port));
    jm_log(env, "memleak", "info", buf);
    strcat(buf, ".\n");
    jm_write_fd(env, fd, buf);
}

/* The VM's part of starting and stopping agents: AgentStarter's own static methods. */
static void call_agent_starter(JNIEnv *env, dcmd_args *a, const char *method) {
    jclass c = (*env)->FindClass(env, "jrockit/management/AgentStarter");
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, method, "(Ljava/lang/String;Ljava/lang/String;)V") : NULL;
    if (m)
        (*env)->CallStaticVoidMethod(env, c, m, (*env)->NewStringUTF(env, a->values[0]),
                                     (*env)->NewStringUTF(env, a->values[1]));
}

static void run_start_agent(JNIEnv *env, dcmd_args *a, jobject fd) {
    call_agent_starter(env, a, "startAgent");
}

static void run_stop_agent(JNIEnv *env, dcmd_args *a, jobject fd) {
    call_agent_starter(env, a, "stopAgent");
}

static dcmd commands[] = {
    { "help", "Print help on the diagnostic commands", 1, run_help,
      { { "command", "the command to describe", 'L', 0, NULL } } },
    { "print_threads", "Print all threads with their stack traces", 0, run_print_threads, { { 0 } } },
    { "runsystemgc", "Run a system garbage collection", 0, run_systemgc,
      { { "full", "collect the whole heap (the host's system collection always does)", 'Z', 0, "true" } } },
    { "hprofdump", "Write a heap dump in HPROF format", 0, run_hprofdump,
      { { "filename", "the file to write (heap_<pid>.hprof)", 'L', 0, NULL } } },
    { "set_vmflag", "Set a VM flag that can be changed at run time", 0, run_set_vmflag,
      { { "flag", "the flag's name", 'L', 1, NULL }, { "value", "the new value", 'L', 1, NULL } } },
    { "memleakserver", "Start or stop the memory leak server", 0, run_memleakserver,
      { { "action", "start or stop", 'L', 1, NULL }, { "force", "restart a running server", 'Z', 0, "false" },
        { "version", "the protocol version", 'J', 0, "1" }, { "port", "the port, 0 for any free one", 'J', 0, "0" } } },
    { "start_agent", "Start an agent: a class or a jar, by name", 0, run_start_agent,
      { { "name", "the agent's class or jar", 'L', 1, NULL }, { "options", "the agent's options", 'L', 0, "" } } },
    { "stop_agent", "Stop an agent started before", 0, run_stop_agent,
      { { "name", "the agent's class or jar", 'L', 1, NULL }, { "options", "the agent's options", 'L', 0, "" } } },
    { "start_flightrecording", "Start a flight recording", 0, jm_jfr_start_recording,
      { { "name", "the recording's name", 'L', 0, NULL },
        { "settings", "settings sets or files, separated by commas", 'L', 0, NULL },
        { "defaultrecording", "enable the default recording, with the settings as the defaults", 'Z', 0, "false" },
        { "delay", "the time before the recording starts, such as 30s", 'L', 0, "0" },
        { "duration", "the time the recording runs, such as 5m; 0 for no end", 'L', 0, "0" },
        { "filename", "the file written when the recording ends", 'L', 0, NULL },
        { "compress", "gzip the file", 'Z', 0, "false" },
        { "maxage", "the oldest data kept, such as 1h; 0 for no limit", 'L', 0, "0" },
        { "maxsize", "the most bytes kept, such as 100M; 0 for no limit", 'L', 0, "0" } } },
    { "check_flightrecording", "Print the flight recordings, or one by name or id", 0, jm_jfr_check_recording,
      { { "name", "the recording's name", 'L', 0, NULL }, { "recording", "the recording's id", 'J', 0, "-1" },
        { "verbose", "print the event settings", 'Z', 0, "false" } } },
    { "dump_flightrecording", "Copy what a running flight recording holds to a file", 0, jm_jfr_dump_recording,
      { { "name", "the recording's name", 'L', 0, NULL }, { "recording", "the recording's id", 'J', 0, "-1" },
        { "copy_to_file", "the file", 'L', 0, NULL }, { "compress_copy", "gzip the file", 'Z', 0, "false" } } },
    { "stop_flightrecording", "Stop a flight recording", 0, jm_jfr_stop_recording,
      { { "name", "the recording's name", 'L', 0, NULL }, { "recording", "the recording's id", 'J', 0, "-1" },
        { "discard", "drop the data instead of writing the recording's file", 'Z', 0, "false" },
        { "copy_to_file", "also copy the recording to this file", 'L', 0, NULL },
        { "compress_copy", "gzip the copy", 'Z', 0, "false" } } },
};
static const int ncommands = sizeof(commands) / sizeof(commands[0]);

static dcmd *find_command(const char *name) {
    for (int i = 0; i < ncommands; i++)
        if (strcmp(commands[i].name, name) == 0)
            return &commands[i];
    return NULL;
}

void dcmd_hotspot(JNIEnv *env, const char *cmdline, jobject fd) {
    jstring out = jm_hotspot_dcmd(env, cmdline);
    char *s = jm_utf(env, out);
    if (s) {
        jm_write_fd(env, fd, s);
        free(s);
    }
}

static void run_help(JNIEnv *env, dcmd_args *a, jobject fd) {
    char buf[1024];
    if (!a->values[0]) {
        jm_write_fd(env, fd, "The following commands are available:\n");
        for (int i = 0; i < ncommands; i++) {
            if (!commands[i].hidden) {
                snprintf(buf, sizeof(buf), "\t%s\n", commands[i].name);
                jm_write_fd(env, fd, buf);
            }
        }
        return;
    }
    dcmd *c = find_command(a->values[0]);
    if (!c) {
        jm_throw(env, "java/lang/IllegalArgumentException", "No such command");
        return;
    }
    snprintf(buf, sizeof(buf), "%s: %s\n", c->name, c->description);
    jm_write_fd(env, fd, buf);
    for (int i = 0; i < MAX_PARAMS && c->params[i].name; i++) {
        const dcmd_param *p = &c->params[i];
        snprintf(buf, sizeof(buf), "\t%s - %s%s%s%s\n", p->name, p->description,
                 p->required ? " (required)" : "", p->dflt ? ", default " : "", p->dflt ? p->dflt : "");
        jm_write_fd(env, fd, buf);
    }
}

/* Splits "name a=b c" into tokens; double quotes group a value with spaces. */
static int tokenize(char *s, char **tokens, int max) {
    int n = 0;
    while (*s && n < max) {
        while (*s == ' ')
            s++;
        if (!*s)
            break;
        tokens[n++] = s;
        char *out = s;
        int quoted = 0;
        while (*s && (quoted || *s != ' ')) {
            if (*s == '"')
                quoted = !quoted;
            else
                *out++ = *s;
            s++;
        }
        if (*s)
            s++;
        *out = 0;
    }
    return n;
}

static int parse(JNIEnv *env, dcmd *c, char **tokens, int n, dcmd_args *a) {
    int next = 0;
    memset(a, 0, sizeof(*a));
    for (int i = 1; i < n; i++) {
        char *eq = strchr(tokens[i], '=');
        int k = -1;
        if (eq) {
            *eq = 0;
            for (int j = 0; j < MAX_PARAMS && c->params[j].name; j++)
                if (strcmp(c->params[j].name, tokens[i]) == 0)
                    k = j;
        } else if (next < MAX_PARAMS && c->params[next].name) {
            k = next++;
        }
        if (k < 0) {
            char msg[256];
            snprintf(msg, sizeof(msg), "Unknown parameter %s for %s", tokens[i], c->name);
            jm_throw(env, "java/lang/IllegalArgumentException", msg);
            return 0;
        }
        a->values[k] = eq ? eq + 1 : tokens[i];
    }
    for (int j = 0; j < MAX_PARAMS && c->params[j].name; j++) {
        if (!a->values[j])
            a->values[j] = c->params[j].dflt;
        if (!a->values[j] && c->params[j].required) {
            char msg[256];
            snprintf(msg, sizeof(msg), "Missing parameter %s for %s", c->params[j].name, c->name);
            jm_throw(env, "java/lang/IllegalArgumentException", msg);
            return 0;
        }
    }
    return 1;
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_DiagnosticCommandImpl_getAvailableCommandNames(JNIEnv *env, jobject self) {
    int n = 0;
    for (int i = 0; i < ncommands; i++)
        n += !commands[i].hidden;
    jobjectArray res = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0, k = 0; res && i < ncommands; i++)
        if (!commands[i].hidden)
            (*env)->SetObjectArrayElement(env, res, k++, (*env)->NewStringUTF(env, commands[i].name));
    return res;
}

static dcmd *command_of(JNIEnv *env, jstring name) {
    char *s = jm_utf(env, name);
    dcmd *c = s ? find_command(s) : NULL;
    if (!c)
        jm_throw(env, "com/bea/jvm/NotAvailableException", s ? s : "null");
    free(s);
    return c;
}

JNIEXPORT jstring JNICALL Java_bea_jmapi_DiagnosticCommandImpl_getDescription(JNIEnv *env, jobject self, jstring name) {
    dcmd *c = command_of(env, name);
    return c ? (*env)->NewStringUTF(env, c->description) : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_bea_jmapi_DiagnosticCommandImpl_getParameters0(JNIEnv *env, jobject self, jstring name) {
    dcmd *c = command_of(env, name);
    if (!c)
        return NULL;
    jclass pc = (*env)->FindClass(env, "com/bea/jvm/DiagnosticCommand$Parameter");
    jmethodID ctor = (*env)->GetMethodID(env, pc, "<init>", "(Ljava/lang/String;Ljava/lang/String;IZLjava/lang/Object;)V");
    int n = 0;
    while (n < MAX_PARAMS && c->params[n].name)
        n++;
    jobjectArray res = (*env)->NewObjectArray(env, n, pc, NULL);
    for (int i = 0; res && i < n; i++) {
        const dcmd_param *p = &c->params[i];
        jobject dflt = NULL;
        if (p->dflt && p->type == 'Z')
            dflt = jm_static(env, "java/lang/Boolean", "valueOf", "(Ljava/lang/String;)Ljava/lang/Boolean;",
                             (*env)->NewStringUTF(env, p->dflt));
        else if (p->dflt && p->type == 'J')
            dflt = jm_static(env, "java/lang/Long", "valueOf", "(Ljava/lang/String;)Ljava/lang/Long;",
                             (*env)->NewStringUTF(env, p->dflt));
        else if (p->dflt)
            dflt = (*env)->NewStringUTF(env, p->dflt);
        jobject o = (*env)->NewObject(env, pc, ctor, (*env)->NewStringUTF(env, p->name),
                (*env)->NewStringUTF(env, p->description), (jint)p->type, (jboolean)p->required, dflt);
        (*env)->SetObjectArrayElement(env, res, i, o);
    }
    return res;
}

JNIEXPORT void JNICALL Java_bea_jmapi_DiagnosticCommandImpl_execute(JNIEnv *env, jobject self, jstring line, jobject fd) {
    char *s = jm_utf(env, line), *tokens[64];
    if (!s) {
        jm_throw(env, "java/lang/IllegalArgumentException", "No command");
        return;
    }
    int n = tokenize(s, tokens, 64);
    dcmd *c = n > 0 ? find_command(tokens[0]) : NULL;
    dcmd_args a;
    if (!c) {
        char msg[256];
        snprintf(msg, sizeof(msg), "No such command: %s", n > 0 ? tokens[0] : "");
        jm_throw(env, "java/lang/IllegalArgumentException", msg);
    } else if (parse(env, c, tokens, n, &a)) {
        c->run(env, &a, fd);
    }
    free(s);
}
