/*
 * Checks the profiling system's invocation counts, timing and exception counts. Static helper
 * methods, a constructor and a small exception hierarchy serve as targets; a JDK method and
 * exception cover boot classes. Counting is switched on for a member or type, the target is called
 * or thrown a known number of times, and the counts are compared. Every test switches counting off
 * again in finally, which also zeroes counts. Profile entries are exercised as well: resetable
 * ones zero on re-enabling, and an entry's per-subtype counts include subtypes first thrown after
 * it was made.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.StringJoiner;
import java.util.zip.DataFormatException;

import com.bea.jvm.ExceptionProfileEntry;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.MethodProfileEntry;
import com.bea.jvm.ProfilingSystem;
import com.bea.jvm.UnapplicableMethodException;

import org.junit.jupiter.api.Test;

/** J10: invocation counts and timing of methods and constructors, exception counts. */
class ProfilingSystemTest {

    private final ProfilingSystem ps = JVMFactory.getJVM().getProfilingSystem();

    /**
     * Targets for counting; they are called directly, so each call is one counted invocation.
     */
    static int counted(int x) { return x + 1; }

    static int other(int x) { return x - 1; }

    static void sleepy(long ms) throws InterruptedException { Thread.sleep(ms); }

    static class Made {
        Made() { }
    }

    /**
     * Its abstract and native methods have no bytecode body, and both are refused as targets.
     */
    abstract static class Shape {
        abstract int sides();
        native int nativeSides();
    }

    /**
     * SubEx and LateEx extend ProfiledEx and CompositeSub extends CompositeEx, so subtype counting
     * can be switched on or off per base type.
     */
    static class ProfiledEx extends RuntimeException { }
    static class SubEx extends ProfiledEx { }
    static class LateEx extends ProfiledEx { }
    static class CompositeEx extends RuntimeException { }
    static class CompositeSub extends CompositeEx { }
    /**
     * A checked subtype of the JDK's DataFormatException, to test subtype counting of a boot
     * class.
     */
    static class BadData extends DataFormatException { }

    private static Method method(String name, Class<?>... types) throws Exception {
        return ProfilingSystemTest.class.getDeclaredMethod(name, types);
    }

    @Test
    void countsAndTimesMethodCalls() throws Exception {
        Method m = method("counted", int.class), s = method("sleepy", long.class);
        // Only counting is on for counted and only timing for sleepy, which the checks below tell
        // apart.
        ps.setInvocationCountEnabled(m, true);
        ps.setTimingEnabled(s, true);
        try {
            for (int i = 0; i < 7; i++)
                counted(i);
            sleepy(40);
            assertEquals(7, ps.getInvocationCount(m));
            // Timing must be at least 40 after a 40 ms sleep.
            assertTrue(ps.getTiming(s) >= 40, "timing " + ps.getTiming(s));
            assertTrue(ps.isInvocationCountEnabled(m) && ps.isTimingEnabled(s));
            assertFalse(ps.isTimingEnabled(m));
        } finally {
            ps.setInvocationCountEnabled(m, false);
            ps.setTimingEnabled(s, false);
        }
        // After switching off, this call is not counted and the count reads 0.
        counted(0);
        assertEquals(0, ps.getInvocationCount(m));
        assertFalse(ps.isInvocationCountEnabled(m));
    }

    @Test
    void countsExceptionsByTypeAndSubtype() {
        // The third argument off means ProfiledEx counts only its own throws: 3 ProfiledEx plus 3
        // SubEx give 3. CompositeEx has it on, so CompositeEx and CompositeSub together give 2.
        ps.setExceptionCountEnabled(ProfiledEx.class, true, false);
        ps.setExceptionCountEnabled(CompositeEx.class, true, true);
        try {
            for (int i = 0; i < 3; i++) {
                try { throw new ProfiledEx(); } catch (ProfiledEx e) { }
                try { throw new SubEx(); } catch (ProfiledEx e) { }
            }
            try { throw new CompositeEx(); } catch (CompositeEx e) { }
            try { throw new CompositeSub(); } catch (CompositeEx e) { }
            assertEquals(3, ps.getExceptionCount(ProfiledEx.class));
            assertEquals(2, ps.getExceptionCount(CompositeEx.class));
            assertTrue(ps.isExceptionCountEnabled(ProfiledEx.class));
        } finally {
            ps.setExceptionCountEnabled(ProfiledEx.class, false, false);
            ps.setExceptionCountEnabled(CompositeEx.class, false, false);
        }
        // Switching off drops the count to 0.
        assertEquals(0, ps.getExceptionCount(ProfiledEx.class));
    }

    @Test
    void exceptionCountsResetOnSwitchingOnAgain() {
        ps.setExceptionCountEnabled(ProfiledEx.class, true, false);
        // Subtypes are counted for the JDK type, so DataFormatException and BadData together give
        // 2.
        ps.setExceptionCountEnabled(DataFormatException.class, true, true);
        try {
            for (int i = 0; i < 3; i++)
                try { throw new ProfiledEx(); } catch (ProfiledEx e) { }
            // one subtype from the boot class path, one of ours
            try { throw new DataFormatException(); } catch (DataFormatException e) { }
            try { throw new BadData(); } catch (DataFormatException e) { }
            assertEquals(3, ps.getExceptionCount(ProfiledEx.class));
            assertEquals(2, ps.getExceptionCount(DataFormatException.class));
            // Switching on a type that is already on zeroes its count; a second pass shows this
            // holds each time.
            for (int reset = 0; reset < 2; reset++) {
                ps.setExceptionCountEnabled(ProfiledEx.class, true, false);
                ps.setExceptionCountEnabled(DataFormatException.class, true, true);
                assertEquals(0, ps.getExceptionCount(ProfiledEx.class));
                assertEquals(0, ps.getExceptionCount(DataFormatException.class));
            }
            try { throw new ProfiledEx(); } catch (ProfiledEx e) { }
            try { throw new BadData(); } catch (DataFormatException e) { }
            // Counting continues after the reset: one throw each gives 1.
            assertEquals(1, ps.getExceptionCount(ProfiledEx.class));
            assertEquals(1, ps.getExceptionCount(DataFormatException.class));
        } finally {
            ps.setExceptionCountEnabled(ProfiledEx.class, false, false);
            ps.setExceptionCountEnabled(DataFormatException.class, false, false);
        }
    }

    @Test
    void entriesOfOneClassStayInstrumentedAndResetOnSwitchingOn() throws Exception {
        MethodProfileEntry a = ps.newMethodProfileEntry(method("counted", int.class));
        // b is the resetable instance, a a plain entry; the two behave differently on re-enabling.
        MethodProfileEntry b = (MethodProfileEntry) ps.newMethodProfileEntry(method("other", int.class)).getResetableInstance();
        a.setInvocationCountEnabled(true);
        b.setInvocationCountEnabled(true);
        try {
            counted(1);
            other(1);
            other(2);
            assertEquals(1, a.getInvocations());
            assertEquals(2, b.getInvocations());
            // Re-enabling resetable b zeroes its 2; the next call brings it to 1.
            b.setInvocationCountEnabled(true);
            assertEquals(0, b.getInvocations());
            other(3);
            assertEquals(1, b.getInvocations());
            // Switching b off zeroes it and stops counting, while a goes on: counted(2) takes it
            // to 2.
            b.setEnabled(false, false);
            other(4);
            assertEquals(0, b.getInvocations());
            counted(2);
            assertEquals(2, a.getInvocations());
            // a second entry on a counted method counts too, and resets on its own
            MethodProfileEntry c = (MethodProfileEntry) ps.newMethodProfileEntry(method("counted", int.class)).getResetableInstance();
            c.setInvocationCountEnabled(true);
            try {
                counted(3);
                assertEquals(3, a.getInvocations());
                assertEquals(1, c.getInvocations());
                // Re-enabling c zeroes only c: after counted(4), a reads 4 and c reads 1.
                c.setInvocationCountEnabled(true);
                counted(4);
                assertEquals(4, a.getInvocations());
                assertEquals(1, c.getInvocations());
            } finally {
                c.setEnabled(false, false);
            }
        } finally {
            a.setEnabled(false, false);
            b.setEnabled(false, false);
        }
    }

    @Test
    void countsCallsOfAJDKMethod() throws Exception {
        // A JDK class method, so instrumentation of boot classes is covered.
        Method add = StringJoiner.class.getDeclaredMethod("add", CharSequence.class);
        ps.setInvocationCountEnabled(add, true);
        try {
            // Counting leaves the method's result unchanged while it counts the three calls.
            assertEquals("a,b,c", new StringJoiner(",").add("a").add("b").add("c").toString());
            assertEquals(3, ps.getInvocationCount(add));
        } finally {
            ps.setInvocationCountEnabled(add, false);
        }
        // After switching off, the JDK method still works.
        assertEquals("a-b", new StringJoiner("-").add("a").add("b").toString());
    }

    @Test
    void constructorsAndUnapplicableMembers() throws Exception {
        Constructor<Made> c = Made.class.getDeclaredConstructor();
        // Constructors are counted like methods: two instances give 2.
        ps.setInvocationCountEnabled(c, true);
        try {
            new Made();
            new Made();
            assertEquals(2, ps.getInvocationCount(c));
        } finally {
            ps.setInvocationCountEnabled(c, false);
        }
        assertThrows(UnapplicableMethodException.class,
                () -> ps.setInvocationCountEnabled(Shape.class.getDeclaredMethod("sides"), true));
        assertThrows(UnapplicableMethodException.class,
                () -> ps.newMethodProfileEntry(Shape.class.getDeclaredMethod("nativeSides")));
    }

    @Test
    void queriesCreateNoEntry() throws Exception {
        // Comparing toString before and after shows that queries alone register nothing.
        String before = ps.toString();
        Method m = getClass().getDeclaredMethod("queriesCreateNoEntry");
        assertFalse(ps.isInvocationCountEnabled(m));
        assertFalse(ps.isTimingEnabled(m));
        assertEquals(0, ps.getInvocationCount(m));
        assertEquals(0, ps.getTiming(m));
        assertFalse(ps.isExceptionCountEnabled(IllegalStateException.class));
        assertEquals(0, ps.getExceptionCount(IllegalStateException.class));
        assertEquals(before, ps.toString());
    }

    @Test
    void singleCountsPerSubtypeAndLateSubtypes() {
        // r is made before counting is on for ProfiledEx, with subtypes included.
        ExceptionProfileEntry r = ps.newExceptionProfileEntry(ProfiledEx.class).getResetableInstance();
        ps.setExceptionCountEnabled(ProfiledEx.class, true, true);
        try {
            try { throw new SubEx(); } catch (ProfiledEx e) { }
            // Composite counting on r starts after the SubEx throw, so it reads 0. Two LateEx and
            // one ProfiledEx then give 3, while the per-subtype counts still hold SubEx's earlier
            // 1.
            r.setCompositeEnabled(true);
            assertEquals(0, r.getCompositeCount());
            for (int i = 0; i < 2; i++)
                try { throw new LateEx(); } catch (ProfiledEx e) { }
            try { throw new ProfiledEx(); } catch (ProfiledEx e) { }
            assertEquals(3, r.getCompositeCount());
            assertEquals(2L, r.getSingleCounts().get(LateEx.class));
            assertEquals(1L, r.getSingleCounts().get(SubEx.class));
            assertEquals(1L, r.getSingleCounts().get(ProfiledEx.class));
        } finally {
            r.setCompositeEnabled(false);
            ps.setExceptionCountEnabled(ProfiledEx.class, false, false);
        }
        // Switching counting off empties the per-subtype counts too.
        assertTrue(r.getSingleCounts().isEmpty());
    }
}
