package oracle.jrockit.management;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import com.bea.jvm.JVMFactory;
import com.oracle.jrockit.management.ThreadInfo;

import sun.management.VMManagement;
import sun.management.counter.Counter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M1, M2, M4, M5, M7, M8, M10, M11, M12 and O1, as a JMX client sees them. */
class ConsoleTest {

    static final String NS = "oracle.jrockit.management:type=";

    private MBeanServer server;
    private final ObjectName console = name(JRockitConsoleMBean.MBEAN_NAME);

    static ObjectName name(String s) {
        try {
            return new ObjectName(s);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @BeforeEach
    void register() throws Exception {
        server = MBeanServerFactory.newMBeanServer();
        server.registerMBean(new JRockitConsole(), console);
    }

    @AfterEach
    void unregister() throws Exception {
        if (server.isRegistered(console))
            server.unregisterMBean(console);
    }

    private Object get(String type, String attribute) throws Exception {
        return server.getAttribute(name(NS + type), attribute);
    }

    @Test
    void registersAndUnregistersEveryBean() throws Exception {
        Set<ObjectName> names = server.queryNames(name("oracle.jrockit.management:*"), null);
        for (String type : List.of("JRockitConsole", "Compilation", "DiagnosticCommand", "GarbageCollector", "Log",
                "MemLeak", "Memory", "PerfCounters", "Profiler", "Runtime", "Threading"))
            assertTrue(names.contains(name(NS + type)), type);
        assertEquals(11, names.size());
        server.unregisterMBean(console);
        assertTrue(server.queryNames(name("oracle.jrockit.management:*"), null).isEmpty());
    }

    @Test
    void consoleDumpsHeapAndSetsVMOptions(@TempDir Path dir) throws Exception {
        File dump = dir.resolve("heap.hprof").toFile();
        server.invoke(console, "dumpHeap", new Object[] { dump.getPath(), true }, new String[] { "java.lang.String", "boolean" });
        assertTrue(dump.length() > 0);
        assertThrows(Exception.class, () -> server.invoke(console, "dumpHeap",
                new Object[] { dump.getPath(), true }, new String[] { "java.lang.String", "boolean" }));
        String[] sig = { "java.lang.String" };
        CompositeData option = (CompositeData) server.invoke(console, "getVMOption", new Object[] { "MinHeapFreeRatio" }, sig);
        String old = (String) option.get("value");
        try {
            server.invoke(console, "setVMOption", new Object[] { "MinHeapFreeRatio", "11" }, new String[] { "java.lang.String", "java.lang.String" });
            option = (CompositeData) server.invoke(console, "getVMOption", new Object[] { "MinHeapFreeRatio" }, sig);
            assertEquals("11", option.get("value"));
        } finally {
            server.invoke(console, "setVMOption", new Object[] { "MinHeapFreeRatio", old }, new String[] { "java.lang.String", "java.lang.String" });
        }
        assertFalse(((List<?>) server.getAttribute(console, "DiagnosticOptions")).isEmpty());
        assertTrue((Boolean) server.invoke(console, "isAssignableFrom", new Object[] { "java.lang.Number", "java.lang.Integer" },
                new String[] { "java.lang.String", "java.lang.String" }));
    }

    @Test
    void compilationTimes() throws Exception {
        long jit = 0;
        for (int i = 0; i < 40 && jit == 0; i++) {
            jit = (Long) get("Compilation", "JITCompilationTime");
            Thread.sleep(100);
        }
        assertTrue(jit > 0);
        assertTrue((Long) get("Compilation", "OptimizingTime") >= 0);
        assertEquals(ManagementFactory.getCompilationMXBean().getTotalCompilationTime(), jit, 1000);
    }

    @Test
    void garbageCollectorBeanNotifiesCollections() throws Exception {
        ObjectName gc = name(NS + "GarbageCollector");
        List<?> strategies = (List<?>) get("GarbageCollector", "Strategies");
        assertEquals(1, strategies.size());
        assertEquals(get("GarbageCollector", "Strategy"), ((CompositeData) strategies.get(0)).get("name"));
        assertEquals("pausetime", get("GarbageCollector", "Heuristic"));
        BlockingQueue<Notification> notes = new ArrayBlockingQueue<>(100);
        server.addNotificationListener(gc, (n, h) -> notes.offer(n), null, null);
        server.invoke(gc, "gc", null, null);
        Notification n = notes.poll(10, TimeUnit.SECONDS);
        assertNotNull(n);
        assertEquals("oracle.jrockit.management.garbage_collection", n.getType());
        CompositeData info = (CompositeData) n.getUserData();
        assertTrue((Boolean) info.get("isMajorGC"));
        assertTrue((Long) info.get("startTime") <= (Long) info.get("endTime"));
        assertEquals(java.lang.Runtime.getRuntime().maxMemory(), (Long) info.get("maxHeap"), java.lang.Runtime.getRuntime().maxMemory() / 10);
        assertTrue((Long) info.get("oldHeap") > 0 && (Long) info.get("endPageFaults") >= (Long) info.get("startPageFaults"));
        assertThrows(Exception.class, () -> server.setAttribute(gc, new Attribute("Strategy", "no such strategy")));
        assertThrows(Exception.class, () -> server.invoke(gc, "setHeuristic", new Object[] { "no such heuristic" },
                new String[] { "java.lang.String" }));
    }

    @Test
    void logModules() throws Exception {
        ObjectName log = name(NS + "Log");
        assertTrue(((List<?>) get("Log", "LogModuleNames")).contains("management"));
        String[] sig = { "java.lang.String", "java.lang.String" };
        server.invoke(log, "setLevel", new Object[] { "mgmt", "debug" }, sig);
        try {
            assertEquals("DEBUG", server.invoke(log, "getLevel", new Object[] { "management" }, new String[] { "java.lang.String" }));
        } finally {
            server.invoke(log, "setLevel", new Object[] { "management", "warn" }, sig);
        }
    }

    @Test
    void memoryAndRuntime() throws Exception {
        assertEquals(JVMFactory.getJVM().getMachine().getPhysicalMemory().getTotalMemory(), get("Memory", "TotalPhysicalMemory"));
        List<String> kinds = new ArrayList<>();
        for (Object o : (List<?>) get("Memory", "VirtualMemoryUsage"))
            kinds.add(String.valueOf(((CompositeData) o).values().iterator().next()));
        assertFalse(kinds.isEmpty());
        assertEquals((int) ProcessHandle.current().pid(), get("Runtime", "ProcessID"));
        int cpus = JVMFactory.getJVM().getMachine().getCPUs().size();
        assertEquals(cpus, ((double[]) get("Runtime", "CPULoads")).length);
        ObjectName runtime = name(NS + "Runtime");
        int[] mask = (int[]) get("Runtime", "ProcessAffinity");
        try {
            server.setAttribute(runtime, new Attribute("ProcessAffinity", new int[] { 1 }));
            assertArrayEquals(new int[] { 1 }, (int[]) get("Runtime", "ProcessAffinity"));
        } finally {
            server.setAttribute(runtime, new Attribute("ProcessAffinity", mask));
        }
        assertArrayEquals(mask, (int[]) get("Runtime", "ProcessAffinity"));
        assertThrows(Exception.class, () -> server.setAttribute(runtime, new Attribute("ProcessAffinity", new int[0])));
        assertThrows(Exception.class, () -> server.setAttribute(runtime, new Attribute("ProcessAffinity", new int[] { 1 << cpus })));
    }

    @Test
    void perfCountersBean() throws Exception {
        assertEquals(1_000_000_000L, get("PerfCounters", "jrockit.rt.counterFrequency"));
        boolean listed = false;
        for (MBeanAttributeInfo a : server.getMBeanInfo(name(NS + "PerfCounters")).getAttributes())
            listed |= a.getName().equals("oracle.gc.pool.heap.max");
        assertTrue(listed);
        assertThrows(AttributeNotFoundException.class, () -> get("PerfCounters", "no.such.counter"));
    }

    @Test
    void allocatedBytesGrow() throws Exception {
        long id = Thread.currentThread().getId();
        ThreadInfo info = new ThreadInfo();
        long before = info.getAllocatedBytes();
        long[] beforeById = (long[]) server.invoke(name(NS + "Threading"), "getAllocatedBytes",
                new Object[] { new long[] { id } }, new String[] { "[J" });
        byte[][] garbage = new byte[64][];
        for (int i = 0; i < garbage.length; i++)
            garbage[i] = new byte[16 * 1024];
        assertTrue(info.getAllocatedBytes() >= before + 64 * 16 * 1024);
        long[] after = (long[]) server.invoke(name(NS + "Threading"), "getAllocatedBytes",
                new Object[] { new long[] { id } }, new String[] { "[J" });
        assertTrue(after[0] >= beforeById[0] + 64 * 16 * 1024);
        assertEquals(info.getAllocatedBytes(id), info.getAllocatedBytes(new long[] { id })[0], 64 * 1024);
    }

    @Test
    void countersOfThisJVM() {
        Counters c = Counters.acquire(0);
        assertSame(c, Counters.acquire());
        Counter freq = c.getPerformanceCounter("jrockit.rt.counterFrequency");
        assertNotNull(freq);
        assertEquals(1_000_000_000L, freq.getValue());
        List<Counter> gc = c.findPerformanceCounters("oracle\\.gc\\.pool\\.heap");
        assertEquals(3, gc.size());
        assertNull(c.getPerformanceCounter("no.such.counter"));
    }

    @Test
    void missingRequiredCounter() throws Exception {
        JVMManagement real = new JVMManagement();
        VMManagement vmm = (VMManagement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { VMManagement.class }, (proxy, m, args) ->
                        List.of(real.getAnyCounter("rt.counterFrequency")));
        JVMManagement partial = new JVMManagement(JVMFactory.getJVM(), vmm);
        assertNull(partial.getCounter("oracle.gc.pool.heap.max"));
        assertThrows(RuntimeException.class, () -> new GarbageCollector(partial));
        VMManagement none = (VMManagement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { VMManagement.class }, (p, m, a) -> List.of());
        assertThrows(InternalError.class, () -> new JVMManagement(JVMFactory.getJVM(), none));
    }
}
