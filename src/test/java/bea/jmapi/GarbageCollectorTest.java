package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.bea.jvm.GarbageCollectionHeuristic;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.GarbageCollector;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;

import org.junit.jupiter.api.Test;

/** J6: the garbage collector. */
class GarbageCollectorTest {

    private final GarbageCollector gc = JVMFactory.getJVM().getMemorySystem().getGarbageCollector();

    @Test
    void forcedCollectionIsCountedAndHeard() throws Exception {
        BlockingQueue<GarbageCollectionEvent> events = new ArrayBlockingQueue<>(100);
        GarbageCollectionListener l = events::offer;
        long before = gc.getTotalGarbageCollectionCount();
        long time = gc.getTotalGarbageCollectionTime();
        gc.addGarbageCollectionListener(l);
        try {
            gc.gc();
            GarbageCollectionEvent e = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(e);
            assertSame(gc, e.getGarbageCollector());
            assertEquals(GarbageCollectionEvent.GC_COLLECTION_MAJOR, e.getEventType());
            assertTrue(e.getStartTime() <= e.getEndTime());
            assertTrue(Math.abs(e.getEndTime() - System.currentTimeMillis()) < 10000);
        } finally {
            gc.removeGarbageCollectionListener(l);
        }
        assertTrue(gc.getTotalGarbageCollectionCount() > before);
        assertTrue(gc.getTotalGarbageCollectionTime() >= time);
        assertTrue(gc.getLastGCStart() <= gc.getLastGCEnd() && gc.getLastGCEnd() > 0);
    }

    @Test
    void strategiesAndHeuristicsAreTheHosts() {
        GarbageCollectionStrategy s = gc.getGarbageCollectionStrategy();
        assertTrue(gc.getGarbageCollectionStrategies().contains(s));
        assertEquals("g1", s.getName());
        assertTrue(s.isGenerational() && s.isParallel() && s.isConcurrent() && s.isIncremental());
        assertEquals("true", s.getStrategyProperties().get("generational"));
        assertTrue(gc.hasCompaction());
        assertFalse(gc.isDynamic());
        GarbageCollectionHeuristic h = gc.getGarbageCollectionHeuristic();
        assertEquals("pausetime", h.getName());
        assertTrue(gc.getGarbageCollectionHeuristics().contains(h));
        gc.suggestGarbageCollectionStrategy(s);
        gc.suggestGarbageCollectionHeuristic(h);
        assertThrows(NotAvailableException.class, () -> gc.suggestGarbageCollectionStrategy(new GCStrategyImpl()));
        assertThrows(NotAvailableException.class, () -> gc.suggestGarbageCollectionHeuristic(new GCHeuristicImpl()));
    }

    @Test
    void nurseryAndPauseTargetKeepWhatIsSet() {
        assertTrue(gc.getNurserySize() > 0);
        long target = gc.getPauseTimeTarget();
        assertEquals(200_000_000L, target);
        try {
            gc.setPauseTimeTarget(50_000_000L);
            assertEquals(50_000_000L, gc.getPauseTimeTarget());
            assertThrows(NotAvailableException.class, () -> gc.setPauseTimeTarget(gc.getMinPauseTimeTarget() - 1));
            assertThrows(NotAvailableException.class, () -> gc.setPauseTimeTarget(gc.getMaxPauseTimeTarget() + 1));
        } finally {
            gc.setPauseTimeTarget(target);
        }
    }

    @Test
    void listenerRemovalRules() {
        GarbageCollectorImpl impl = (GarbageCollectorImpl) gc;
        GarbageCollectionListener a = e -> { }, b = e -> { };
        assertFalse(impl.removeListener(a));
        impl.addListener(a);
        assertFalse(impl.removeListener(b));
        assertTrue(impl.hasListeners());
        assertTrue(impl.removeListener(a));
        assertFalse(impl.hasListeners());
        assertThrows(UnsupportedOperationException.class, () -> gc.getGarbageCollectionStrategies().clear());
    }

    /** Run in a JVM of its own with a collector that has no young generation. */
    public static class WithoutNursery {
        public static void main(String[] args) {
            GarbageCollector gc = JVMFactory.getJVM().getMemorySystem().getGarbageCollector();
            System.out.println(gc.getGarbageCollectionStrategy().getName() + " " + gc.isGenerational());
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
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-XX:+UseZGC"));
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (!a.startsWith("-XX:+Use") || !a.endsWith("GC"))
                cmd.add(a);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), WithoutNursery.class.getName()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertEquals(List.of("z false", "refused", "refused", "refused"), out.lines().toList());
    }
}
