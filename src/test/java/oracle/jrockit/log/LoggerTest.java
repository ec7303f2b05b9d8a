/*
 * Tests the logging front end. A logger for a known module writes to the process's output at and
 * above that module's level, while an unknown or null name falls back to a pure Java logger.
 * Module lookup maps aliases onto one module, and a module's levels and verbose flag can be
 * changed at run time. The output check runs in a child JVM, so the level comes from a system
 * property and what the child prints can be captured.
 */
package oracle.jrockit.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoggerTest {

    /** Run in a JVM of its own, whose standard output the test reads. */
    public static class Writer {
        /**
         * Emits one message at each of four levels, one of them with a throwable; the parent test
         * checks which of them appear.
         */
        public static void main(String[] args) {
            Logger log = Logger.loggerFor("gc");
            log.trace("trace text");
            log.debug("debug text");
            log.log(MsgLevel.INFO, "info %d", 42);
            log.warn("warn text", new IllegalStateException("cause"));
        }
    }

    @Test
    void nativeLoggerWritesAtAndAboveItsLevel() throws Exception {
        // The child reuses this JVM's java binary, library path and class path. With the
        // jrockit.log property as given, gc's debug messages appear and its trace messages do not.
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Djrockit.log=memory=debug",
                "-cp", System.getProperty("java.class.path"), Writer.class.getName()));
        // Merging standard error into standard output lets one read collect everything before
        // waitFor, so the child cannot stall on a full second pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The captured output is each assertion's message, so a failure shows what the child
        // printed.
        assertEquals(0, p.waitFor(), out);
        assertFalse(out.contains("trace text"), out);
        assertTrue(out.contains("[gc][DEBUG] debug text"), out);
        assertTrue(out.contains("[gc][INFO] info 42"), out);
        // A throwable is written as its class and message joined by a colon. Each stack frame then
        // follows on its own WARN line, indented with spaces.
        assertTrue(out.contains("[gc][WARN] java.lang.IllegalStateException:cause"), out);
        assertTrue(out.contains("[gc][WARN]    oracle.jrockit.log.LoggerTest$Writer.main"), out);
    }

    @Test
    void loggerForKnownAndUnknownModules() {
        Logger gc = Logger.loggerFor("gc");
        assertTrue(gc instanceof NativeLogger);
        // The name field keeps the module name exactly as it was passed.
        assertEquals("gc", gc.name);
        assertTrue(Logger.loggerFor("no.such.module") instanceof PureJavaLogger);
        assertTrue(Logger.loggerFor(null) instanceof PureJavaLogger);
    }

    @Test
    void modulesAndAliases() {
        List<String> names = new ArrayList<>();
        for (NativeLogModule m : NativeLogModule.getAllModules())
            names.add(m.getName());
        // getAllModules and getModuleNames list the same modules in the same order.
        assertEquals(new ArrayList<>(NativeLogModule.getModuleNames()), names);
        assertTrue(names.contains("gc") && names.contains("jfr") && names.contains("management"));
        NativeLogModule jit = NativeLogModule.getModule("jit");
        // Looking up the alias jit gives the module named codegen, and its own name returns an
        // equal module.
        assertEquals("codegen", jit.getName());
        assertTrue(jit.getAliases().contains("cg"));
        assertEquals(NativeLogModule.getModule("codegen"), jit);
        assertThrows(IllegalArgumentException.class, () -> NativeLogModule.getModule("no.such.module"));
    }

    @Test
    void levelsAndVerbose() {
        NativeLogModule m = NativeLogModule.getModule("thread");
        Logger log = Logger.loggerFor("thread");
        try {
            m.setMessageLevel("debug");
            assertEquals(MsgLevel.DEBUG, m.getMessageLevel());
            assertTrue(log.isDebug());
            assertFalse(log.isTrace());
            assertThrows(IllegalArgumentException.class, () -> m.setMessageLevel("loud"));
            m.setVerbose(true);
            assertTrue(m.isVerbose());
            m.setVerbose(false);
            // Turning verbose off puts the message level back to the module's default.
            assertEquals(m.getDefaultMessageLevel(), m.getMessageLevel());
            assertFalse(m.isVerbose());
            assertTrue(log.isLevel(m.getDefaultMessageLevel()));
            m.setVerbose(true);
            assertTrue(m.isVerbose());
            m.setSanityLevel("check");
            assertEquals(SanityLevel.CHECK, m.getSanityLevel());
            assertEquals("thread(threads)=[" + m.getMessageLevel() + ",CHECK]", m.toString());
        } finally {
            m.setMessageLevel(m.getDefaultMessageLevel());
            m.setSanityLevel(m.getDefaultSanityLevel());
        }
    }
}
