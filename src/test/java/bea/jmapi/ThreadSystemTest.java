/*
 * Checks thread lookup and snapshots: state, stack with the monitors each frame holds, the monitor
 * a thread is blocked or waiting on, and the stack dump. The tests hold a shared lock field to put
 * threads into known states, polling until the JDK reports them. The last two tests build
 * ThreadSnapshotImpl and MonitorImpl directly, to pin down the text for each state bit and lock
 * type.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;

import com.bea.jvm.CallTraceElement;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.NoSuchThreadException;
import com.bea.jvm.ThreadSnapshot;
import com.bea.jvm.ThreadSystem;

import org.junit.jupiter.api.Test;

/** J7: threads, snapshots with state, stack and monitors, the stack dump. */
class ThreadSystemTest {

    private final ThreadSystem ts = JVMFactory.getJVM().getThreadSystem();
    /**
     * JUnit makes a fresh instance for each test by default, so each test gets its own lock.
     */
    private final Object lock = new Object();

    @Test
    void snapshotOfOwnThreadWithHeldMonitor() throws Exception {
        Thread me = Thread.currentThread();
        // Holding lock while taking the snapshot makes this frame show exactly one held monitor.
        synchronized (lock) {
            ThreadSnapshot s = ts.getThreadSnapshot(me);
            assertEquals(me.getName(), s.getName());
            assertEquals(me.getId(), s.getID());
            assertEquals(me.getPriority(), s.getPriority());
            assertFalse(s.isDaemon());
            assertEquals(ThreadSnapshot.THREAD_STATE_ACTIVE, s.getState());
            assertTrue((s.getStateBitmap() & ThreadSnapshot.STATE_RUNNABLE) != 0);
            CallTraceElement here = null;
            // Keeps the last frame whose text names this test method.
            for (CallTraceElement e : s.getStackTrace())
                if (e.toString().contains("snapshotOfOwnThreadWithHeldMonitor"))
                    here = e;
            assertNotNull(here, s.toString());
            assertTrue(here.toString().contains("ThreadSystemTest.java:"), here.toString());
            assertEquals(1, here.getMonitors().length);
            assertEquals(Object.class.getName(), here.getMonitors()[0].getClassName());
            assertEquals(me.getId(), here.getMonitors()[0].getOwnerThreadID());
            assertTrue(s.toString().contains("^-- Holding lock: java.lang.Object@"), s.toString());
        }
        assertSame(me, ts.getThread(me.getId()));
        assertEquals(me.getName(), ts.getThreadSnapshot(me.getId()).getName());
        assertTrue(ts.getThreads(me.getName()).contains(me));
        assertTrue(ts.getAllThreads().contains(me));
        // The current thread is not a daemon, so the total exceeds the daemon count, which must
        // itself be positive.
        assertTrue(ts.getTotalThreadCount() > ts.getDaemonThreadCount());
        assertTrue(ts.getDaemonThreadCount() > 0);
        assertTrue(ts.getThreadStackDump().contains("\"" + me.getName() + "\""));
    }

    @Test
    void blockedAndWaitingThreads() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Counts down first, then blocks on lock, which the test thread already holds.
        Thread blocked = new Thread(() -> { started.countDown(); synchronized (lock) { } }, "blocked-one");
        Thread waiting = new Thread(() -> {
            // Inside the lambda, this is the test instance, so the thread waits on its monitor,
            // hence the class name checked below.
            synchronized (this) {
                try { wait(); } catch (InterruptedException e) { }
            }
        }, "waiting-one");
        // A daemon, so a waiter left stuck cannot keep the JVM alive.
        waiting.setDaemon(true);
        synchronized (lock) {
            blocked.start();
            waiting.start();
            started.await();
            // Polls every 5 ms until the JDK reports both states, so the snapshots below are not
            // taken too early.
            while (blocked.getState() != Thread.State.BLOCKED || waiting.getState() != Thread.State.WAITING)
                Thread.sleep(5);
            ThreadSnapshot b = ts.getThreadSnapshot(blocked);
            assertEquals(ThreadSnapshot.THREAD_STATE_LOCKED, b.getState());
            assertEquals(Thread.State.BLOCKED, b.getThreadState());
            assertEquals(Object.class.getName(), b.getBlockedOnMonitor().getClassName());
            // The blocking monitor is owned by the test thread, which holds lock.
            assertEquals(Thread.currentThread().getId(), b.getBlockedOnMonitor().getOwnerThreadID());
            ThreadSnapshot w = ts.getThreadSnapshot(waiting);
            assertTrue(w.isDaemon());
            assertEquals(ThreadSnapshot.THREAD_STATE_WAITING, w.getState());
            assertEquals(Thread.State.WAITING, w.getThreadState());
            assertEquals(getClass().getName(), w.getWaitingOnMonitor().getClassName());
        }
        // Leaving the synchronized block let blocked finish; waiting needs an interrupt to end.
        blocked.join();
        waiting.interrupt();
        waiting.join();
        // A snapshot of the terminated thread object still works, but a lookup by its ID now
        // throws.
        assertEquals(Thread.State.TERMINATED, ts.getThreadSnapshot(waiting).getThreadState());
        assertThrows(NoSuchThreadException.class, () -> ts.getThread(waiting.getId()));
        // No thread has ID Long.MAX_VALUE.
        assertThrows(NoSuchThreadException.class, () -> ts.getThreadSnapshot(Long.MAX_VALUE));
    }

    private static String describe(int bitmap) {
        // Only the state bitmap varies; the other arguments are fixed values.
        return new ThreadSnapshotImpl("t", 0, bitmap, 1, false, 5, new CallTraceElement[0], null, null).describeState();
    }

    @Test
    void stateDescriptionBits() {
        // No bits means not started; the terminated bit hides the suspended one; a blocked thin
        // lock hides the waiting bit; sleeping and parked replace plain waiting.
        assertEquals("not started", describe(0));
        assertEquals("terminated", describe(ThreadSnapshot.STATE_TERMINATED | ThreadSnapshot.STATE_SUSPENDED));
        assertEquals("alive, in native, suspended, interrupted", describe(ThreadSnapshot.STATE_ALIVE
                | ThreadSnapshot.STATE_IN_NATIVE | ThreadSnapshot.STATE_SUSPENDED | ThreadSnapshot.STATE_INTERRUPTED));
        assertEquals("alive, in suspend critical mode", describe(ThreadSnapshot.STATE_ALIVE | ThreadSnapshot.STATE_SUSPENDCRITICAL));
        assertEquals("alive, blocked (on thin lock)", describe(ThreadSnapshot.STATE_ALIVE
                | ThreadSnapshot.STATE_BLOCKED_ON_MONITOR_ENTER | ThreadSnapshot.STATE_THIN_LOCK | ThreadSnapshot.STATE_WAITING));
        assertEquals("alive, sleeping", describe(ThreadSnapshot.STATE_ALIVE | ThreadSnapshot.STATE_WAITING | ThreadSnapshot.STATE_SLEEPING));
        assertEquals("alive, parked", describe(ThreadSnapshot.STATE_ALIVE | ThreadSnapshot.STATE_WAITING | ThreadSnapshot.STATE_PARKED));
    }

    @Test
    void monitorLockTypeTexts() {
        Object o = new Object();
        String[] texts = { "unknown", "not locked", "thin lock", "fat lock", "recursive lock", "unknown" };
        // Type -1 to 4 maps to texts[type + 1], e.g. type 2 gives texts[3], "fat lock"; -1 and 4
        // give "unknown".
        for (int type = -1; type <= 4; type++)
            assertEquals(texts[type + 1], new MonitorImpl(o, 1, type).getLockTypeString());
        // Identity hash in lowercase hex, as in the default Object text.
        String hash = Long.toHexString(System.identityHashCode(o));
        // Type -1 adds no suffix, while type 2 appends "[fat lock]".
        assertEquals("java.lang.Object@" + hash, new MonitorImpl(o, 1, -1).toString());
        assertEquals("java.lang.Object@" + hash + "[fat lock]", new MonitorImpl(o, 1, 2).toString());
        // Equality follows the object alone; the other two arguments differ here yet the monitors
        // are equal.
        assertEquals(new MonitorImpl(o, 1, 2), new MonitorImpl(o, 7, 3));
        assertNotEquals(new MonitorImpl(o, 1, 2), new MonitorImpl(new Object(), 1, 2));
    }
}
