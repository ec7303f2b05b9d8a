/*
 * Declares a read-only view of one captured thread and of the monitor it is blocked or waiting on,
 * with state given both as STATE_ bit flags and as small THREAD_STATE_ codes.
 */
package com.bea.jvm;

import java.util.List;

public interface ThreadSnapshot extends Describable {
  int STATE_NEW = 0;
  int STATE_ALIVE = 1;
  int STATE_TERMINATED = 2;
  /**
   * Each nonzero STATE_ value is a single distinct bit (4 is bit 2, 1048576 is bit 20), so a
   * bitmap holding several can be tested with bitwise AND; STATE_NEW, being zero, can't be tested
   * that way.
   */
  int STATE_RUNNABLE = 4;
  int STATE_WAITING_INDEFINITELY = 16;
  int STATE_WAITING_WITH_TIMEOUT = 32;
  int STATE_SLEEPING = 64;
  int STATE_WAITING = 128;
  int STATE_IN_OBJECT_WAIT = 256;
  int STATE_PARKED = 512;
  int STATE_BLOCKED_ON_MONITOR_ENTER = 1024;
  int STATE_SUSPENDED = 1048576;
  int STATE_INTERRUPTED = 2097152;
  int STATE_IN_NATIVE = 4194304;
  int STATE_THIN_LOCK = 268435456;
  int STATE_SUSPENDCRITICAL = 536870912;
  
  int THREAD_STATE_ACTIVE = 0;
  int THREAD_STATE_IO = 1;
  int THREAD_STATE_WAITING = 2;
  int THREAD_STATE_LOCKED = 3;
  int THREAD_STATE_SUSPENDED = 7;

  String getName();

  String getDescription();

  int getState();

  int getStateBitmap();

  Object getThreadState();

  long getID();

  boolean isDaemon();

  int getPriority();

  List<CallTraceElement> getStackTrace();

  Monitor getBlockedOnMonitor();

  Monitor getWaitingOnMonitor();

  public interface Monitor extends Describable {
    int LOCK_TYPE_UNKNOWN = -1;
    int LOCK_TYPE_NONE = 0;
    int LOCK_TYPE_THIN = 1;
    int LOCK_TYPE_FAT = 2;
    int LOCK_TYPE_RECURSIVE = 3;

    long getID();

    String getClassName();

    int getLockType();

    String getLockTypeString();

    long getOwnerThreadID();
  }
}
