/*
 * Drives three of the console's beans through a fresh MBean server: diagnostic commands, the
 * memory leak server and the method profiler. Each is reached only by ObjectName, attribute name
 * and operation signature, as a JMX client would. Only the console is registered before each test
 * and unregistered after it, so the other beans come into being through its registration. Failures
 * are checked by how the server wraps them: a checked exception from a bean arrives as
 * MBeanException, an unchecked one as RuntimeMBeanException, with the bean's own exception as the
 * cause.
 */
package oracle.jrockit.management;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** M3, M6 and M9 through an MBean server with the console registered. */
class BeansTest {

    private MBeanServer server;
    /**
     * Names come from ConsoleTest's helper, which turns a malformed name into
     * IllegalArgumentException so it can run in a field initialiser.
     */
    private final ObjectName console = ConsoleTest.name(JRockitConsoleMBean.MBEAN_NAME);
    private final ObjectName dc = ConsoleTest.name(DiagnosticCommandMBean.MBEAN_NAME);
    private final ObjectName memleak = ConsoleTest.name(MemLeakMBean.MBEAN_NAME);
    private final ObjectName profiler = ConsoleTest.name(ProfilerMBean.MBEAN_NAME);
    /**
     * Signature for every operation that takes a single String.
     */
    private static final String[] STRING = { "java.lang.String" };

    @BeforeEach
    void register() throws Exception {
        server = MBeanServerFactory.newMBeanServer();
        server.registerMBean(new JRockitConsole(), console);
    }

    @AfterEach
    void unregister() throws Exception {
        server.unregisterMBean(console);
    }

    @Test
    void diagnosticCommands() throws Exception {
        List<?> all = (List<?>) server.getAttribute(dc, "AllCommands");
        assertTrue(all.containsAll(List.of("print_threads", "runsystemgc", "memleakserver")));
        assertEquals("Print all threads with their stack traces",
                server.invoke(dc, "getDescription", new Object[] { "print_threads" }, STRING));
        assertTrue(((String) server.invoke(dc, "getHelp", new Object[] { "hprofdump" }, STRING)).contains("filename"));
        Collection<?> params = (Collection<?>) server.invoke(dc, "getParameters", new Object[] { "set_vmflag" }, STRING);
        // The first parameter of set_vmflag is the flag name, and it is marked as required.
        CompositeData flag = (CompositeData) params.iterator().next();
        assertEquals("flag", flag.get("name"));
        assertEquals(true, flag.get("isRequired"));
        String out = (String) server.invoke(dc, "execute", new Object[] { "print_threads" }, STRING);
        // The thread dump quotes each thread's name, so the running test thread must appear in
        // quotes.
        assertTrue(out.contains("\"" + Thread.currentThread().getName() + "\""));
        assertThrows(Exception.class, () -> server.invoke(dc, "execute", new Object[] { "no_such_command" }, STRING));
        assertThrows(Exception.class, () -> server.invoke(dc, "getDescription", new Object[] { "no_such_command" }, STRING));
    }

    @Test
    void memoryLeakServerStartsAndStops() throws Exception {
        // Port 0 lets the server pick a free port, and the reply is the port it actually bound.
        // The first argument, 4, comes back as the only entry of ProtocolVersions.
        int port = (Integer) server.invoke(memleak, "startServer", new Object[] { 4, 0 }, new String[] { "int", "int" });
        try {
            assertTrue(port > 0);
            assertEquals(port, server.getAttribute(memleak, "ServerPort"));
            assertArrayEquals(new int[] { 4 }, (int[]) server.getAttribute(memleak, "ProtocolVersions"));
            // Opening and closing a socket proves something is listening on that port.
            new Socket("127.0.0.1", port).close();
        } finally {
            // Shutdown runs in finally so that a failed check does not leave the port open.
            server.invoke(memleak, "shutDownServer", null, null);
        }
        // After shutdown the port reads 0, and a new connection is refused.
        assertEquals(0, server.getAttribute(memleak, "ServerPort"));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
        // Ports below 0 or above 65535 are refused, and no server is left running afterwards.
        for (int bad : new int[] { -1, 65536, 70000 })
            assertThrows(Exception.class, () -> server.invoke(memleak, "startServer", new Object[] { 4, bad }, new String[] { "int", "int" }));
        assertEquals(0, server.getAttribute(memleak, "ServerPort"));
    }

    /**
     * Target of the profiler test: a public static method of this class, so getMethods lists it.
     */
    public static int profiled(int x) { return x * 3; }

    /** The method ID as a remote client sends it, naming another method of the same class. */
    static MethodID renamed(MethodID m, String from, String to) throws Exception {
        // Serializes the ID, swaps the method name inside the bytes and reads it back, giving an
        // ID for a method that does not exist. ISO-8859-1 maps each byte to one char and back, so
        // the rest of the stream survives. Both names have eight characters, so the string's
        // length prefix stays valid.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(m);
        }
        String s = bytes.toString(StandardCharsets.ISO_8859_1).replace(from, to);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)))) {
            return (MethodID) in.readObject();
        }
    }

    @Test
    void profilerCountsMethodsAndExceptions() throws Exception {
        // getMethods takes a class name and returns one ID per method; here the class is this test
        // class.
        MethodID[] methods = (MethodID[]) server.invoke(profiler, "getMethods", new Object[] { getClass().getName() }, STRING);
        MethodID m = Arrays.stream(methods).filter(id -> id.getMethodName().equals("profiled")).findFirst().orElseThrow();
        assertArrayEquals(new String[] { "int" }, m.getParamTypeNames());
        MethodID none = Arrays.stream(methods).filter(id -> id.getMethodName().equals("register")).findFirst().orElseThrow();
        // register takes no parameters, so its type list is empty, not null.
        assertArrayEquals(new String[0], none.getParamTypeNames());
        String[] sig = { MethodID.class.getName(), "boolean" };
        String[] one = { MethodID.class.getName() };
        // Both counting and timing are enabled on profiled, and the finally turns both off again.
        server.invoke(profiler, "setInvocationCountEnabled", new Object[] { m, true }, sig);
        server.invoke(profiler, "setTimingEnabled", new Object[] { m, true }, sig);
        try {
            for (int i = 0; i < 5; i++)
                profiled(i);
            // Five calls to profiled give a count of exactly 5.
            assertEquals(5L, server.invoke(profiler, "getInvocationCount", new Object[] { m }, one));
            assertEquals(true, server.invoke(profiler, "isInvocationCountEnabled", new Object[] { m }, one));
        } finally {
            server.invoke(profiler, "setInvocationCountEnabled", new Object[] { m, false }, sig);
            server.invoke(profiler, "setTimingEnabled", new Object[] { m, false }, sig);
        }
        // Once disabled, the count reads 0 again.
        assertEquals(0L, server.invoke(profiler, "getInvocationCount", new Object[] { m }, one));

        String ex = IllegalStateException.class.getName();
        String[] exSig = { "java.lang.String", "boolean", "boolean" };
        // The arguments are the exception class name and two flags; the first flag turns counting
        // on.
        server.invoke(profiler, "setExceptionCountEnabled", new Object[] { ex, true, false }, exSig);
        try {
            // Thrown and caught once here, so the count is 1.
            try { throw new IllegalStateException(); } catch (IllegalStateException e) { }
            assertEquals(1L, server.invoke(profiler, "getExceptionCount", new Object[] { ex }, STRING));
        } finally {
            server.invoke(profiler, "setExceptionCountEnabled", new Object[] { ex, false, false }, exSig);
        }
        MethodID missing = renamed(m, "profiled", "profilez");
        // An ID naming a missing method fails with NoSuchMethodException, which the server wraps
        // in MBeanException.
        Exception e = assertThrows(MBeanException.class, () -> server.invoke(profiler, "setInvocationCountEnabled",
                new Object[] { missing, true }, sig));
        assertTrue(e.getCause() instanceof NoSuchMethodException);
        // String is not a Throwable, so exception counting on it fails with ClassCastException;
        // being unchecked, it arrives as RuntimeMBeanException.
        e = assertThrows(RuntimeMBeanException.class, () -> server.invoke(profiler, "setExceptionCountEnabled",
                new Object[] { String.class.getName(), true, false }, exSig));
        assertTrue(e.getCause() instanceof ClassCastException);
        // An unknown class name gives ClassNotFoundException inside MBeanException.
        e = assertThrows(MBeanException.class, () -> server.invoke(profiler, "getMethods", new Object[] { "no.Such" }, STRING));
        assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
}
