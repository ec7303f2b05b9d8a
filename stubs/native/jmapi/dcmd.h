/*
 * Stand-in for the VM's management library jmapi: the diagnostic commands.
 */
#ifndef DCMD_H
#define DCMD_H

#include "jmapi.h"

#define MAX_PARAMS 10

typedef struct {
    const char *name;
    const char *description;
    int type;           /* 'Z', 'I', 'J' or 'L', as DiagnosticCommand.Parameter */
    int required;
    const char *dflt;
} dcmd_param;

/* The values of a command's parameters, by position; NULL where not given and no default. */
typedef struct {
    const char *values[MAX_PARAMS];
} dcmd_args;

typedef struct {
    const char *name;
    const char *description;
    int hidden;
    void (*run)(JNIEnv *env, dcmd_args *args, jobject fd);
    dcmd_param params[MAX_PARAMS];
} dcmd;

/* Runs one of HotSpot's diagnostic commands and writes its output to fd. */
void dcmd_hotspot(JNIEnv *env, const char *cmdline, jobject fd);

/* The flight-recording commands (jfr.c). */
void jm_jfr_start_recording(JNIEnv *env, dcmd_args *a, jobject fd);
void jm_jfr_check_recording(JNIEnv *env, dcmd_args *a, jobject fd);
void jm_jfr_dump_recording(JNIEnv *env, dcmd_args *a, jobject fd);
void jm_jfr_stop_recording(JNIEnv *env, dcmd_args *a, jobject fd);

#endif
