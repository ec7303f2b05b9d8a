/*
 * Tests the CompilationSystem from JVMFactory. It forces square through the level-0 strategy and
 * then the level-3 strategy, checking the compiled state and the CompilationEvent a listener
 * receives. It also checks the answers for a method never run, a native method, an unknown level
 * and the optimizing switch.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.bea.jvm.CodeGenerationStrategy;
import com.bea.jvm.CompilationSystem;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.event.CompilationEvent;
import com.bea.jvm.event.CompilationListener;

import org.junit.jupiter.api.Test;

/** J9: compilation strategies, forced compilation and its events. */
class CompilationSystemTest {

    private final CompilationSystem cs = JVMFactory.getJVM().getCompilationSystem();

    static int square(int x) { return x * x; }

    static int neverCalled(int x) { return x - 1; }

    @Test
    void forcedCompilationIsReportedAndHeard() throws Exception {
        List<? extends CodeGenerationStrategy> strategies = cs.getCodeGenerationStrategies();
        // The strategies come in level order, 0 to 3, so an index is also its level; index 3 is
        // described as C2.
        assertEquals(List.of(0, 1, 2, 3), strategies.stream().map(CodeGenerationStrategy::getLevel).toList());
        assertEquals("C2", strategies.get(3).getDescription());
        assertTrue(strategies.get(3).isOptimizing());
        Method m = getClass().getDeclaredMethod("square", int.class);
        BlockingQueue<CompilationEvent> events = new LinkedBlockingQueue<>();
        // Compilations of other methods are dropped, so the queue holds only events for square.
        CompilationListener l = e -> { if (m.equals(e.getSource())) events.offer(e); };
        cs.addCompilationListener(l);
        try {
            CodeGenerationStrategy c1 = strategies.get(0);
            assertTrue(cs.forceCompilation(m, c1));
            assertTrue(cs.isCompiled(m));
            assertSame(c1, cs.getCodeGenerationStrategy(m));
            assertSame(c1, cs.getOptimizationLevel(m));
            // Under the level-0 strategy the method counts as compiled but not as optimized; that
            // changes only after level 3 below.
            assertFalse(cs.isOptimized(m));
            CompilationEvent e = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(e);
            assertEquals(m, e.getMethod());
            assertFalse(e.hasConstructor());
            assertSame(c1, e.getCodeGenerationStrategy());
            assertTrue(cs.forceCompilation(m, strategies.get(3)));
            assertTrue(cs.isOptimized(m));
        } finally {
            // Removed in finally, so a failed assertion leaves no listener behind.
            cs.removeCompilationListener(l);
        }
    }

    @Test
    void uncompiledAndOutOfRange() throws Exception {
        Method m = getClass().getDeclaredMethod("neverCalled", int.class);
        assertFalse(cs.isCompiled(m));
        assertFalse(cs.isOptimized(m));
        // native methods count as compiled, at once
        Method hashCode = Object.class.getDeclaredMethod("hashCode");
        long start = System.nanoTime();
        assertTrue(cs.isCompiled(hashCode) && cs.forceCompilation(hashCode));
        // Both calls together must finish within 1_000_000_000 ns, which is one second.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        CompilationSystemImpl impl = (CompilationSystemImpl) cs;
        assertSame(cs.getCodeGenerationStrategies().get(0), cs.getCodeGenerationStrategy(m));
        // A level beyond the four strategies, here 99, falls back to the level-0 strategy, the
        // same one that an uncompiled method reports.
        assertSame(cs.getCodeGenerationStrategies().get(0), impl.getCodeGenerationStrategy(99));
        boolean optimizing = cs.isOptimizing();
        try {
            cs.setOptimizing(!optimizing);
            assertEquals(!optimizing, cs.isOptimizing());
        } finally {
            // The old value is restored, so the switch does not carry into other tests.
            cs.setOptimizing(optimizing);
        }
    }
}
