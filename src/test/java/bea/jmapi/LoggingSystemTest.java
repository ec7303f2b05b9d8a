/*
 * Checks the logging system's level names in order and that its modules match NativeLogModule's
 * names in order. It then sets the jfr module's level and verbose flag, sees the change on the
 * native module reached by an alias, and resets to the default level in finally.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.bea.jvm.JVMFactory;
import com.bea.jvm.LoggingModule;
import com.bea.jvm.LoggingSystem;

import oracle.jrockit.log.NativeLogModule;

import org.junit.jupiter.api.Test;

/** J11: the log modules through the logging system. */
class LoggingSystemTest {

    @Test
    void modulesLevelsAndVerbose() {
        LoggingSystem ls = JVMFactory.getJVM().getLoggingSystem();
        assertEquals(List.of("QUIET", "ERROR", "WARN", "INFO", "DEBUG", "TRACE"), ls.getLevels());
        List<String> names = new ArrayList<>();
        LoggingModule jfr = null;
        for (LoggingModule m : ls.getModules()) {
            names.add(m.getName());
            // Holds the module named "jfr"; the test goes on to use it, so it must be among the
            // modules.
            if (m.getName().equals("jfr"))
                jfr = m;
        }
        assertEquals(new ArrayList<>(NativeLogModule.getModuleNames()), names);
        assertTrue(jfr.getAliases().contains("flightrecorder"));
        try {
            // The level is given in lowercase but reads back in uppercase.
            jfr.setLevel("trace");
            assertEquals("TRACE", jfr.getLevel());
            // The alias "flightrecorder" reaches the same native module, so its level shows the
            // change.
            assertEquals("TRACE", NativeLogModule.getModule("flightrecorder").getMessageLevel().name());
            jfr.setVerbose(true);
            assertTrue(jfr.isVerbose());
            // With verbose on, the text reads "jfr:INFO" even though the level set above was
            // TRACE.
            assertEquals("jfr:INFO", jfr.toString());
        } finally {
            // Resetting to the default level also turns verbose off, as the check after the
            // finally shows.
            jfr.setLevel(jfr.getDefaultLevel());
        }
        assertFalse(jfr.isVerbose());
    }
}
