/*
 * Checks the collector wrapper against the JDK's own collector beans: events and totals, the
 * strategy and heuristic names for whichever collector flag is on, the pause-time target, listener
 * bookkeeping, and refusals under a collector with no young generation. The static helpers find
 * the young and full beans by their names under serial, parallel and G1. They read collection
 * counts and the last full collection's wall-clock start. They also force a young collection
 * before a full one, so a listener hears both kinds. The last test starts WithoutNursery in a JVM
 * of its own under ZGC and compares the lines it prints.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import com.bea.jvm.GarbageCollectionHeuristic;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.GarbageCollector;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.sun.management.GcInfo;
import com.sun.management.HotSpotDiagnosticMXBean;

import org.junit.jupiter.api.Test;

/** J6: the garbage collector. */
public class GarbageCollectorTest {

    /**
     * Taken from the factory for each test instance; listenerRemovalRules casts it to
     * GarbageCollectorImpl, so the factory is expected to return that class here.
     */
    private final GarbageCollector gc = JVMFactory.getJVM().getMemorySystem().getGarbageCollector();

    /** The JDK's bean of the host's young or full collections (serial, parallel or G1). */
    static GarbageCollectorMXBean bean(boolean young) {
        // The first bean whose name is in the list wins; under any other collector, such as ZGC,
        // orElseThrow fails the caller.
        List<String> names = young ? List.of("Copy", "PS Scavenge", "G1 Young Generation")
                : List.of("MarkSweepCompact", "PS MarkSweep", "G1 Old Generation");
        return ManagementFactory.getGarbageCollectorMXBeans().stream().filter(b -> names.contains(b.getName())).findFirst().orElseThrow();
    }

    /** The JDK's collection counts: the young collector's and the full one's. */
    public static long[] collections() {
        // Index 0 is the young count and index 1 the full count; tests take one array before and
        // one after and subtract element by element.
        return new long[] { bean(true).getCollectionCount(), bean(false).getCollectionCount() };
    }

    /** The full collector's last collection's GC info, and its start as events tell it. */
    public static GcInfo lastFull() {
        // The cast to the com.sun.management bean reaches getLastGcInfo; callers run a full
        // collection first so there is a last one to read.
        return ((com.sun.management.GarbageCollectorMXBean) bean(false)).getLastGcInfo();
    }

    public static long lastFullStart() {
        // GcInfo's start is in milliseconds since the JVM started, so adding the runtime's start
        // gives wall-clock milliseconds to match event start times, e.g. start 1_000_000 plus
        // 2_500 gives 1_002_500.
        return ManagementFactory.getRuntimeMXBean().getStartTime() + lastFull().getStartTime();
    }

    /**
     * A volatile static write keeps each allocation observable, so the loop cannot be dropped as
     * dead code; each new array replaces the last, so only one stays reachable.
     */
    static volatile Object sink;

    /** Allocates until the young collector has run, then collects the whole heap through run. */
    public static void youngThenFull(Runnable full) {
        // Snapshot of the young count; the loop allocates 64 KiB arrays (1 << 16 bytes) until that
        // count moves, so at least one young collection precedes full.run.
        long young = collections()[0];
        while (collections()[0] == young)
            sink = new byte[1 << 16];
        full.run();
    }

    /** Whether the event is of the full collection that started then (a young one may start in the same ms). */
    static boolean isFull(GarbageCollectionEvent e, long start) {
        // The start passed in comes from lastFullStart, so the match needs that wall-clock
        // millisecond to equal the event's start exactly.
        return e.getEventType() == GarbageCollectionEvent.GC_COLLECTION_MAJOR && e.getStartTime() == start;
    }

    @Test
    void eachCollectionIsHeardOnceWithItsKind() throws Exception {
        BlockingQueue<GarbageCollectionEvent> events = new LinkedBlockingQueue<>();
        // The listener parks for 0.4 s only when the queue is empty, so while it waits, later
        // collections are raised and must still each arrive once.
        GarbageCollectionListener l = e -> {
            if (events.isEmpty())
                LockSupport.parkNanos(400_000_000L); // a slow listener: collections go on meanwhile
            events.add(e);
        };
        gc.addGarbageCollectionListener(l);
        try {
            // events come in order: once a full collection is heard, so are all before it
            gc.gc();
            long full = lastFullStart();
            while (!isFull(events.poll(10, TimeUnit.SECONDS), full))
                ;
            // Taken after the drain, so after minus before counts exactly the collections the
            // window below should hear.
            long[] before = collections();
            youngThenFull(gc::gc);
            full = lastFullStart();
            List<GarbageCollectionEvent> heard = new ArrayList<>();
            // Polls until the event of the new full collection arrives; that event stays as the
            // last element.
            do
                heard.add(events.poll(10, TimeUnit.SECONDS));
            while (!isFull(heard.get(heard.size() - 1), full));
            long[] after = collections();
            // Every minor event must match a young collection and every other event a full one;
            // e.g. young 10 to 13 and full 4 to 5 needs three minor events and one other.
            long minor = heard.stream().filter(e -> e.getEventType() == GarbageCollectionEvent.GC_COLLECTION_MINOR).count();
            assertEquals(after[0] - before[0], minor);
            assertEquals(after[1] - before[1], heard.size() - minor);
            GarbageCollectionEvent e = heard.get(heard.size() - 1);
            assertSame(gc, e.getGarbageCollector());
            assertTrue(e.getStartTime() <= e.getEndTime());
            // End times are wall-clock milliseconds, so the last one must lie within 10 s of now.
            assertTrue(Math.abs(e.getEndTime() - System.currentTimeMillis()) < 10000);
        } finally {
            // Removing the listener in finally keeps a failed assertion from leaving this parking
            // listener attached for later tests.
            gc.removeGarbageCollectionListener(l);
        }
        long count = 0, time = 0;
        // Sums over every platform collector bean, not just the two named ones, since the
        // wrapper's totals are compared with the whole.
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
            count += b.getCollectionCount();
            time += b.getCollectionTime();
        }
        assertEquals(count, gc.getTotalGarbageCollectionCount());
        assertEquals(time, gc.getTotalGarbageCollectionTime());
        assertTrue(gc.getLastGCStart() <= gc.getLastGCEnd() && gc.getLastGCEnd() > 0);
    }

    @Test
    void strategiesAndHeuristicsAreTheHosts() {
        HotSpotDiagnosticMXBean hs = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        // Picks the first of the three flags whose value is "true"; any other collector fails
        // here.
        String flag = Stream.of("UseSerialGC", "UseParallelGC", "UseG1GC")
                .filter(f -> hs.getVMOption(f).getValue().equals("true")).findFirst().orElseThrow();
        GarbageCollectionStrategy s = gc.getGarbageCollectionStrategy();
        assertTrue(gc.getGarbageCollectionStrategies().contains(s));
        // Maps the host flag to the strategy name the wrapper must report.
        assertEquals(Map.of("UseSerialGC", "serial", "UseParallelGC", "parallel", "UseG1GC", "g1").get(flag), s.getName());
        assertTrue(s.isGenerational());
        // Only serial is not parallel, and only G1 is both concurrent and incremental.
        assertEquals(!flag.equals("UseSerialGC"), s.isParallel());
        assertEquals(flag.equals("UseG1GC"), s.isConcurrent() && s.isIncremental());
        assertEquals("true", s.getStrategyProperties().get("generational"));
        assertTrue(gc.hasCompaction());
        assertFalse(gc.isDynamic());
        GarbageCollectionHeuristic h = gc.getGarbageCollectionHeuristic();
        assertEquals(Map.of("UseSerialGC", "footprint", "UseParallelGC", "throughput", "UseG1GC", "pausetime").get(flag), h.getName());
        assertTrue(gc.getGarbageCollectionHeuristics().contains(h));
        // Suggesting the current strategy and heuristic must be accepted; fresh GCStrategyImpl and
        // GCHeuristicImpl objects are not ones the collector handed out, and are refused.
        gc.suggestGarbageCollectionStrategy(s);
        gc.suggestGarbageCollectionHeuristic(h);
        assertThrows(NotAvailableException.class, () -> gc.suggestGarbageCollectionStrategy(new GCStrategyImpl()));
        assertThrows(NotAvailableException.class, () -> gc.suggestGarbageCollectionHeuristic(new GCHeuristicImpl()));
    }

    @Test
    void nurseryAndPauseTargetKeepWhatIsSet() {
        assertTrue(gc.getNurserySize() > 0);
        long target = gc.getPauseTimeTarget();
        // The default target the test expects before it changes anything.
        assertEquals(200_000_000L, target);
        try {
            gc.setPauseTimeTarget(50_000_000L);
            assertEquals(50_000_000L, gc.getPauseTimeTarget());
            // Values one below the minimum and one above the maximum are both refused.
            assertThrows(NotAvailableException.class, () -> gc.setPauseTimeTarget(gc.getMinPauseTimeTarget() - 1));
            assertThrows(NotAvailableException.class, () -> gc.setPauseTimeTarget(gc.getMaxPauseTimeTarget() + 1));
        } finally {
            // Restored in finally so later tests see the default.
            gc.setPauseTimeTarget(target);
        }
    }

    @Test
    void listenerRemovalRules() {
        GarbageCollectorImpl impl = (GarbageCollectorImpl) gc;
        GarbageCollectionListener a = e -> { }, b = e -> { };
        // Removing a listener that was never added reports false.
        assertFalse(impl.removeListener(a));
        impl.addListener(a);
        // Removing a different listener reports false and leaves a registered.
        assertFalse(impl.removeListener(b));
        assertTrue(impl.hasListeners());
        assertTrue(impl.removeListener(a));
        assertFalse(impl.hasListeners());
        // The strategies collection is read-only to callers.
        assertThrows(UnsupportedOperationException.class, () -> gc.getGarbageCollectionStrategies().clear());
    }

    /** Run in a JVM of its own with a collector that has no young generation. */
    public static class WithoutNursery {
        public static void main(String[] args) {
            GarbageCollector gc = JVMFactory.getJVM().getMemorySystem().getGarbageCollector();
            // Prints the strategy name and whether it is generational, e.g. "z false" under ZGC.
            System.out.println(gc.getGarbageCollectionStrategy().getName() + " " + gc.isGenerational());
            // Each of the three actions prints one line, allowed or refused, in this order, which
            // the parent compares line by line.
            for (Runnable r : new Runnable[] { gc::getNurserySize, () -> gc.setNurserySize(1 << 20),
                    () -> gc.setPauseTimeTarget(10_000_000L) }) {
                try {
                    r.run();
                    System.out.println("allowed");
                } catch (NotAvailableException e) {
                    System.out.println("refused");
                }
            }
        }
    }

    @Test
    void collectorWithoutNursery() throws Exception {
        String out = ChildJVM.run(a -> a.startsWith("-XX:+Use") && a.endsWith("GC"), List.of("-XX:+UseZGC"), 0,
                WithoutNursery.class);
        // Under ZGC, reading and setting the nursery size and setting a pause target are each
        // refused.
        assertEquals(List.of("z false", "refused", "refused", "refused"), out.lines().toList());
    }
}
