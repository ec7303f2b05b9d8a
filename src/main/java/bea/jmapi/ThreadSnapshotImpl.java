/*
 * Holds one thread's captured state: name, id, priority, daemon flag, a numeric state and a state
 * bitmap, the call trace, and the monitors the thread is blocked or waiting on. getThreadState
 * tries to turn the bitmap into a state object through a reflectively found VM method and
 * otherwise falls back to describeState's text. toString builds a dump-style block with a header,
 * monitor lines, then each frame followed by its locks.
 */
package bea.jmapi;

import com.bea.jvm.CallTraceElement;
import com.bea.jvm.ThreadSnapshot;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import jdk.internal.misc.VM;

public class ThreadSnapshotImpl implements ThreadSnapshot {
    private String name;
    private int state;
    private int stateBitmap;

    private long id;
    private boolean daemon;
    private int priority;

    private CallTraceElement[] stackTrace;
    private Monitor blockedOnMonitor;
    private Monitor waitingOnMonitor;

    /**
     * Looked up once when the class initializes; it stays null when VM declares no
     * toThreadState(int), and getThreadState then uses the text description.
     */
    private static final Method toStateMethod;  // could be null
    static {
        Method m;
        try {
            m = VM.class.getDeclaredMethod("toThreadState", int.class);
        } catch (NoSuchMethodException e) {
            m = null;
        }
        toStateMethod = m;
   }

    ThreadSnapshotImpl(String name, int state, int stateBitmap,
                       long id, boolean daemon, int priority,
                       CallTraceElement[] stackTrace,
                       Monitor blockedOnMonitor, Monitor waitingOnMonitor) {
        this.name = name;
        this.state = state;
        this.stateBitmap = stateBitmap;

        this.id = id;
        this.daemon = daemon;
        this.priority = priority;

        this.stackTrace = stackTrace;
        this.blockedOnMonitor = blockedOnMonitor;
        this.waitingOnMonitor = waitingOnMonitor;
    }

    public Monitor getBlockedOnMonitor() { return blockedOnMonitor; }
    public boolean isDaemon() { return daemon; }
    public long getID() { return id; }
    public String getName() { return name; }
    public int getPriority() { return priority; }

    /**
     * Returns a fixed-size list view backed by the stored array, so frames keep the order passed
     * to the constructor.
     */
    public List<CallTraceElement> getStackTrace() {
        return Arrays.asList(stackTrace);
    }

    public int getState() { return state; }
    public int getStateBitmap() { return stateBitmap; }
    public Monitor getWaitingOnMonitor() { return waitingOnMonitor; }

    public String getDescription() {
        return toString();
    }

    /**
     * Any failure of the reflective call is discarded and describeState's String is returned
     * instead, so callers may receive either a state object or a String.
     */
    public Object getThreadState() {
        if (toStateMethod != null) {
            try {
                return toStateMethod.invoke(null, stateBitmap);
            } catch (Throwable t) {
            }
        }

        // fallback when toThreadState cannot be used
        return describeState();
    }

    public String describeState() {
        StringBuilder buffer = new StringBuilder();

        // stateBitmap holds JVMTI-style thread state bits
        int s = this.stateBitmap;
        // A bitmap of zero has no bits set and is reported as not started; a terminated bit ends
        // the description before any other bit is checked.
        if (s == 0) {
            return "not started";
        }

        if ((s & STATE_TERMINATED) != 0) {
            return "terminated";
        }

        // The remaining flags are appended as comma-separated qualifiers; for example, the
        // in-native and suspended bits give "alive, in native, suspended".
        buffer.append("alive");

        if ((s & STATE_IN_NATIVE) != 0) {
            buffer.append(", in native");
        }

        if ((s & STATE_SUSPENDCRITICAL) != 0) {
            buffer.append(", in suspend critical mode");
        }

        if ((s & STATE_SUSPENDED) != 0) {
            buffer.append(", suspended");
        }

        if ((s & STATE_INTERRUPTED) != 0) {
            buffer.append(", interrupted");
        }

        // Blocked takes precedence; the waiting, sleeping and parked bits are only examined under
        // the waiting bit when not blocked.
        if ((s & STATE_BLOCKED_ON_MONITOR_ENTER) != 0) {
            buffer.append(", blocked");

            if ((s & STATE_THIN_LOCK) != 0) {
                buffer.append(" (on thin lock)");
            }

        } else if ((s & STATE_WAITING) != 0) {

            // Under the waiting bit, object wait is checked before sleeping, and a waiting thread
            // with neither bit set is reported as parked.
            if ((s & STATE_IN_OBJECT_WAIT) != 0) {
                buffer.append(", waiting");
            } else if ((s & STATE_SLEEPING) != 0) {
                buffer.append(", sleeping");
            } else {
                buffer.append(", parked");
            }
        }

        return buffer.toString();
    }

    /**
     * Appends to the given builder and returns it, so several snapshots can be collected into one
     * dump; each block ends with a blank line.
     */
    public StringBuilder toString(StringBuilder buf) {
        buf.append("Thread-");
        buf.append(getID());
        buf.append(" \"");
        buf.append(getName());
        buf.append('"');
        buf.append(" <");
        buf.append(describeState());
        buf.append(", priority=");
        buf.append(getPriority());

        if (isDaemon()) {
            buf.append(", DAEMON");
        }

        buf.append("> {\n");

        if (blockedOnMonitor != null) {
            buf.append("    -- Blocked trying to get lock: ");
            buf.append(blockedOnMonitor);
            buf.append("\n");
        }

        if (waitingOnMonitor != null) {
            buf.append("    -- Waiting for notification on: ");
            buf.append(waitingOnMonitor);
            buf.append("\n");
        }

        for (CallTraceElement entry : getStackTrace()) {

            buf.append("    ");
            buf.append(entry);
            buf.append('\n');

            Monitor[] monitors = entry.getMonitors();

            if (monitors != null && monitors.length > 0) {
                for (int j = 0; j < monitors.length; j++) {
                    // Each monitor a frame lists is compared with waitingOnMonitor; only a match
                    // gets the released label, and every other monitor is shown as held.
                    if (monitors[j].equals(waitingOnMonitor)) {
                        // The lock was released by the wait and will be
                        // reacquired once the thread is notified.
                        buf.append("    ^-- Lock released while waiting: ");
                        buf.append(monitors[j]);
                        buf.append("\n");
                    } else {
                        buf.append("    ^-- Holding lock: ");
                        buf.append(monitors[j]);
                        buf.append("\n");
                    }
                }
            }
        }

        buf.append("}\n\n");

        return buf;
    }

    public String toString() {
        // The initial capacity estimates 40 characters plus 40 per frame, so 10 frames give 440;
        // the builder grows if the text runs longer.
        return toString(new StringBuilder(40 + getStackTrace().size() * 40)).
                toString();
    }
}
