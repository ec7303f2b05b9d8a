/*
 * Static accessors to the VM's per-thread data, reached either from a Thread object or from a long
 * VM-thread handle obtained through getVMThread or getCurrentVMThread. Most entries are native;
 * the few written in Java read and write fields of the VM thread directly with Memory at offsets
 * supplied by Reflect.offset. Object pinning keeps a small per-thread stack in those fields, so
 * pin and unpin calls must pair in last-in, first-out order on the same thread. The monitor
 * statistics helpers build increments out of the native getters and setters.
 */
package jrockit.vm;

import java.security.AccessControlContext;

import jrockit.annotations.NoInline;
import jrockit.annotations.NoSafePoint;

/**
 * Accessor to Thread, or more precisely to the internal representation of Threads:
 * java/lang/VMThread.
 */
public final class Threads {

    // At most 3 objects can be pinned per thread at a time.
    private final static int MAX_NO_PINNED = 3;

    native public static long getCurrentVMThread ();
    native public static long getVMThread(Thread t);
    native public static Thread getThread(long vmThread);
    native public static int getThreadIndex(long vmThread);
    native public static Object getCooperativeUnlockObject(long vmThread);
    native public static int getLockState(long vmThread);
    native public static void setLockState(long vmThread, int state);
    /**
     * Compares the lock-state field with oldVal and writes newVal only on a match; the value
     * Memory.cas returns is taken as the prior content, so true means this call made the change
     * and false means another value was present.
     */
    public static boolean changeLockState(long vmThread, int oldVal, int newVal) {
        return Memory.cas(vmThread, Reflect.offset(2305 /*jrockit.vm.ObjectOffsets.OFFSET_VM_THREAD_LOCK_STATE*/), oldVal, newVal)
               == oldVal;
    }
    native public static void signalWaiter(Thread thread);
    native public static void waitForUnblockSignal();
    native public static boolean waitForNotifySignal(long vmthread,
                                                     Object obj);
    native public static void setCurrentWaitingObject(Thread thread,
                                                      Object waitingObject);
    native public static Thread getWaitNext(Thread thread);
    native public static void setWaitNext(Thread thread, Thread next);
    native public static Thread getLockNext(Thread thread);
    native public static void setLockNext(Thread thread, Thread next);
    /**
     * A thread counts as notified when its notifier id is anything other than zero; setNotifiedBy
     * with 0 therefore clears the flag.
     */
    public static boolean isNotified(Thread t) {
        return getNotifiedBy(t) != 0;
    }
    native public static long getNotifiedBy(Thread t);
    native public static void setNotifiedBy(Thread thread,
                                            long id);
    native public static long getId(Thread thread);
    native public static AccessControlContext getAccessControlContext(Thread t);
    native public static void setAccessControlContext(Thread t,
                                                      AccessControlContext acc);
    native public static long getPrivilegedCallerClass(long vmthread);
    native public static void setPrivilegedCallerClass(long vmthread,
                                                       long uclv);
    /**
     * Reads the interrupted flag as an int in the VM thread, where any non-zero value means
     * interrupted.
     */
    public static boolean isInterrupted(Thread t, boolean clear) {
        long vmThread = Threads.getVMThread(t);
        // A zero handle means the Thread has no VM thread, and the result is then false without
        // touching memory.
        if (vmThread != 0) {
            boolean res = Memory.getInt(vmThread, Reflect.offset(2307 /*jrockit.vm.ObjectOffsets.OFFSET_VM_THREAD_INTERRUPTED*/)) != 0;
            // The flag is written back only when clearing was asked for and it was set, so a plain
            // query never writes.
            if (clear && res)
                Memory.setInt(vmThread, Reflect.offset(2307 /*jrockit.vm.ObjectOffsets.OFFSET_VM_THREAD_INTERRUPTED*/), 0);
            return res;
        }
        return false;
    }
    native public static void setBlockingOnObject(Thread thread,
                                                  Object obj);
    native public static Object getBlockingOnObject(Thread thread);
    native public static void setBlockingOnThreadIdx(Thread thread, int id);
    native public static int getBlockingOnThreadIdx(Thread thread);
    native public static void setThreadStatus(Thread thread, int status);
    native public static int getThreadStatus(Thread thread);
    native public static void shortNap(int milliseconds);
    native public static void yield();
    native public static void sleep(int time);
    native public static long getLockTime();
    native public static double getDiffTime(long ns);

    native public static void ioSignalWakeup(long vmthread);

    /**
     * Same as the two-argument form, applied to the calling thread.
     */
    public static Object pinObject(Object object) {
        return pinObject(getCurrentVMThread(), object);
    }

    /**
     * Stores the object in the next free 8-byte slot of the thread's pinned array and bumps the
     * count, allowing at most MAX_NO_PINNED entries. With a count of 2, the object goes to the
     * pinned offset plus 16 and the count becomes 3; a further call then throws InternalError. The
     * same object is returned so calls can be nested inside expressions.
     */
    @NoSafePoint
    @NoInline
    public static Object pinObject(long vmthread, Object object) {
        int pinnedcnt = Memory.getInt(vmthread, Reflect.offset(2310 /*jrockit.vm.ObjectOffsets.OFFSET_VM_THREAD_PINNED_COUNT*/));

        if (pinnedcnt < MAX_NO_PINNED) {
            Memory.setObject(vmthread, Reflect.offset(2311 /*jrockit.vm.ObjectOffsets.OFFSET_VM_THREAD_PINNED*/)
                              + pinnedcnt * 8, object);
            Memory.setInt(vmthread, Reflect.offset(2310 /*jrockit.vm.ObjectOffsets.OFFSET_VM_THREAD_PINNED_COUNT*/), pinnedcnt + 1);
        } else {
            throw new InternalError("pinned object overflow!");
        }
        return object;
    }

    /**
     * Same as the one-argument form, applied to the calling thread.
     */
    public static void unpinLastObject() {
        unpinLastObject(getCurrentVMThread());
    }

    /**
     * Pops the most recently pinned object: with a count of 3, the slot at the pinned offset plus
     * 16 is zeroed and the count becomes 2.
     */
    @NoSafePoint
    public static void unpinLastObject(long vmthread) {
        int pinnedcnt = Memory.getInt(vmthread, Reflect.offset(2310 /*jrockit.vm.ObjectOffsets.OFFSET_VM_THREAD_PINNED_COUNT*/));
        // An empty stack means unpin calls outnumber pin calls, which is reported as InternalError
        // rather than letting the count go negative.
        if (pinnedcnt > 0) {
            pinnedcnt--;
            Memory.setAddress(vmthread, Reflect.offset(2311 /*jrockit.vm.ObjectOffsets.OFFSET_VM_THREAD_PINNED*/) + pinnedcnt * 8, 0L);
            Memory.setInt(vmthread, Reflect.offset(2310 /*jrockit.vm.ObjectOffsets.OFFSET_VM_THREAD_PINNED_COUNT*/), pinnedcnt);
        } else
            throw new InternalError("pinned object underflow!");
    }


    native public static Object getBlockThreadStop(Thread thread);
    native public static void setBlockThreadStop(Thread thread, Object obj);

    native public static long getMonitorBlockedCount(long vmThread);

    native public static void setMonitorBlockedCount(long vmThread, long value);

    native public static long getMonitorBlockedTime(long vmThread);

    native public static void setMonitorBlockedTime(long vmThread, long value);

    native public static long getMonitorWaitedCount(long vmThread);

    native public static void setMonitorWaitedCount(long vmThread, long value);

    native public static long getMonitorWaitedTime(long vmThread);

    native public static void setMonitorWaitedTime(long vmThread, long value);

    /**
     * Adds one to the stored count with a separate read and write through the native accessors.
     */
    public static void incrementMonitorBlockedCount(long vmThread) {
        long blockedCount = getMonitorBlockedCount(vmThread);
        setMonitorBlockedCount(vmThread, blockedCount + 1);
    }

    /**
     * Adds value to the stored total; a negative value lowers it.
     */
    public static void incrementMonitorBlockedTime(long vmThread, long value) {
        long blockedTime = getMonitorBlockedTime(vmThread);
        setMonitorBlockedTime(vmThread, blockedTime + value);
    }

    public static void incrementMonitorWaitedCount(long vmThread) {
        long waitedCount = getMonitorWaitedCount(vmThread);
        setMonitorWaitedCount(vmThread, waitedCount + 1);
    }

    public static void incrementMonitorWaitedTime(long vmThread, long value) {
        long waitedTime = getMonitorWaitedTime(vmThread);
        setMonitorWaitedTime(vmThread, waitedTime + value);
    }
}
