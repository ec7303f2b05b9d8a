/*
 * Tests the DiagnosticCommand from JVMFactory: listing and describing commands, running them with
 * output as a string or to a stream, passing parameters by map or by text, and refusing unknown,
 * hidden or malformed requests. Tests that change the VM, through HeapDumpPath or a heap dump
 * file, restore the flag or delete the file in finally.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.NotAvailableException;
import com.sun.management.HotSpotDiagnosticMXBean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12: the diagnostic commands. */
class DiagnosticCommandTest {

    private final DiagnosticCommand dc = JVMFactory.getJVM().getDiagnosticCommand();

    @Test
    void listsDescribesAndExecutes() throws Exception {
        assertTrue(Arrays.asList(dc.getAvailableCommandNames()).containsAll(
                List.of("print_threads", "runsystemgc", "hprofdump", "set_vmflag")));
        DiagnosticCommand.Command c = dc.getCommand("print_threads");
        assertEquals("Print all threads with their stack traces", c.getDescription());
        assertTrue(c.help().startsWith("print_threads: "));
        String me = "\"" + Thread.currentThread().getName() + "\"";
        // The dump must contain this thread's name in quotes, and the stream form below must write
        // the same.
        assertTrue(c.execute().contains(me));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.execute(out);
        assertTrue(out.toString(StandardCharsets.UTF_8).contains(me));

        // Copied to a list so the parameters can be read by position: flag comes first and is
        // required, and the next one is typed String.
        List<DiagnosticCommand.Parameter> params = new ArrayList<>(dc.getParameters("set_vmflag"));
        assertEquals("flag", params.get(0).getName());
        assertTrue(params.get(0).isRequired());
        assertEquals(String.class, params.get(1).getTypeClass());
        DiagnosticCommand.Parameter full = dc.getCommand("runsystemgc").getParameters().iterator().next();
        // The first parameter of runsystemgc defaults to true and has the primitive boolean type.
        assertEquals(Boolean.TRUE, full.getDefaultValue());
        assertEquals(boolean.class, full.getTypeClass());
    }

    @Test
    void hprofdumpWritesAHeapDump(@TempDir Path dir) throws Exception {
        // The named file has a space and no extension; the default dump goes to heap_<pid>.hprof
        // in the working directory, for example heap_4242.hprof for pid 4242.
        Path named = dir.resolve("a dump"), dflt = Path.of("heap_" + ProcessHandle.current().pid() + ".hprof");
        try {
            dc.execute("hprofdump", Map.of("filename", named.toString()));
            dc.execute("hprofdump");
            for (Path p : List.of(named, dflt))
                assertEquals("JAVA PROFILE", new String(Files.readAllBytes(p), 0, 12, StandardCharsets.US_ASCII));
            // The given name is used as it stands, with no .hprof added.
            assertFalse(Files.exists(dir.resolve("a dump.hprof")));
        } finally {
            Files.deleteIfExists(dflt);
        }
    }

    @Test
    void parametersReachTheCommandQuoted() {
        HotSpotDiagnosticMXBean hs = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        String old = hs.getVMOption("HeapDumpPath").getValue();
        try {
            // A value with a space must reach the flag whole, both from a map here and from quoted
            // text below.
            dc.execute("set_vmflag", Map.of("flag", "HeapDumpPath", "value", "/tmp/a dir"));
            assertEquals("/tmp/a dir", hs.getVMOption("HeapDumpPath").getValue());
            dc.getCommand("set_vmflag").execute("HeapDumpPath \"/tmp/b dir\"");
            assertEquals("/tmp/b dir", hs.getVMOption("HeapDumpPath").getValue());
        } finally {
            hs.setVMOption("HeapDumpPath", old);
        }
        // Text values with a space are quoted and numbers are not; a Long parameter reports the
        // JVM type code J.
        assertEquals("value=\"a b\"", new DiagnosticCommand.Parameter("value", "a b").toString());
        assertEquals("n=5", new DiagnosticCommand.Parameter("n", 5).toString());
        assertEquals('J', new DiagnosticCommand.Parameter("n", (Object) 5L).getType());
    }

    @Test
    void executeDefaultRunsTheCommand() {
        long before = collections();
        dc.getCommand("runsystemgc").executeDefault("full=true");
        // The collection count summed over all collectors must rise, showing that the run with
        // default arguments did collect.
        assertTrue(collections() > before);
    }

    private static long collections() {
        long n = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
            n += gc.getCollectionCount();
        return n;
    }

    @Test
    void hiddenAndUnknownCommands() {
        assertFalse(Arrays.asList(dc.getAvailableCommandNames()).contains("help"));
        DiagnosticCommand.Command help = dc.getCommand("help");
        // help is left out of the list but is still reachable; its toString marks it internal, and
        // its output names the commands.
        assertTrue(help.toString().contains("(internal)"));
        assertTrue(help.execute().contains("print_threads"));
        assertThrows(NotAvailableException.class, () -> dc.getCommand("no_such_command"));
        // Executing an unknown name, an unknown or missing parameter, or a name with a space fails
        // with IllegalArgumentException, while getCommand on an unknown name throws
        // NotAvailableException.
        assertThrows(IllegalArgumentException.class, () -> dc.execute("no_such_command"));
        assertThrows(IllegalArgumentException.class, () -> dc.execute("help", "no_such_command"));
        assertThrows(IllegalArgumentException.class, () -> dc.execute("print_threads", "bogus=1"));
        assertThrows(IllegalArgumentException.class, () -> dc.execute("set_vmflag", "flag=HeapDumpPath"));
        assertThrows(IllegalArgumentException.class, () -> dc.execute("print threads", ""));
    }
}
