/*
 * Tests the console bean and the beans it brings with it, as a JMX client sees them through a
 * fresh MBean server. Their figures are compared with the JDK's own management beans and with the
 * JVM API. Each test registers only the console; the other beans appear under NS with it and
 * vanish when it is unregistered. Tests that change shared state (a VM option, a log level,
 * process affinity, the security manager) put it back in a finally block. One test runs FirstRead
 * in a child JVM so that counters are read before anything else has touched them.
 */
package oracle.jrockit.management;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ManagementPermission;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeData;

import bea.jmapi.ChildJVM;
import bea.jmapi.GarbageCollectorTest;

import com.bea.jvm.JVMFactory;
import com.oracle.jrockit.management.ThreadInfo;
import com.sun.management.GcInfo;

import oracle.jrockit.log.NativeLogModule;

import sun.management.VMManagement;
import sun.management.counter.Counter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M1, M2, M4, M5, M7, M8, M10, M11, M12 and O1, as a JMX client sees them. */
class ConsoleTest {

    /**
     * Domain and key prefix shared by every bean's ObjectName; appending a type gives that bean's
     * name.
     */
    static final String NS = "oracle.jrockit.management:type=";

    private MBeanServer server;
    private final ObjectName console = name(JRockitConsoleMBean.MBEAN_NAME);

    /**
     * Turns the checked exception from ObjectName into an unchecked one, so names can be built in
     * field initialisers, in static code and from BeansTest.
     */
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
        // The check is needed because registersAndUnregistersEveryBean has already unregistered
        // the console by this point.
        if (server.isRegistered(console))
            server.unregisterMBean(console);
    }

    /**
     * Reads one attribute of the bean whose type key is given, for example get("Runtime",
     * "ProcessID").
     */
    private Object get(String type, String attribute) throws Exception {
        return server.getAttribute(name(NS + type), attribute);
    }

    @Test
    void registersAndUnregistersEveryBean() throws Exception {
        // The query covers the whole domain, so the count of 11 also shows that no bean beyond the
        // listed ones is registered.
        Set<ObjectName> names = server.queryNames(name("oracle.jrockit.management:*"), null);
        for (String type : List.of("JRockitConsole", "Compilation", "DiagnosticCommand", "GarbageCollector", "Log",
                "MemLeak", "Memory", "PerfCounters", "Profiler", "Runtime", "Threading"))
            assertTrue(names.contains(name(NS + type)), type);
        assertEquals(11, names.size());
        // Unregistering the console alone removes every bean in the domain.
        server.unregisterMBean(console);
        assertTrue(server.queryNames(name("oracle.jrockit.management:*"), null).isEmpty());
    }

    @Test
    void consoleDumpsHeapAndSetsVMOptions(@TempDir Path dir) throws Exception {
        File dump = dir.resolve("heap.hprof").toFile();
        server.invoke(console, "dumpHeap", new Object[] { dump.getPath(), true }, new String[] { "java.lang.String", "boolean" });
        // The first dump must write a non-empty file, so that the second dump finds it already
        // there.
        assertTrue(dump.length() > 0);
        // an existing file fails the dump with its own IOException, as the bean declares
        MBeanException failed = assertThrows(MBeanException.class, () -> server.invoke(console, "dumpHeap",
                new Object[] { dump.getPath(), true }, new String[] { "java.lang.String", "boolean" }));
        // The cause is the assertion message, so a failure shows what was thrown instead.
        assertTrue(failed.getCause() instanceof IOException, failed.getCause().toString());
        String[] sig = { "java.lang.String" };
        CompositeData option = (CompositeData) server.invoke(console, "getVMOption", new Object[] { "MinHeapFreeRatio" }, sig);
        // The current value is kept so the finally can restore it.
        String old = (String) option.get("value");
        try {
            server.invoke(console, "setVMOption", new Object[] { "MinHeapFreeRatio", "11" }, new String[] { "java.lang.String", "java.lang.String" });
            option = (CompositeData) server.invoke(console, "getVMOption", new Object[] { "MinHeapFreeRatio" }, sig);
            // The value is sent as a string and comes back as a string.
            assertEquals("11", option.get("value"));
        } finally {
            server.invoke(console, "setVMOption", new Object[] { "MinHeapFreeRatio", old }, new String[] { "java.lang.String", "java.lang.String" });
        }
        assertFalse(((List<?>) server.getAttribute(console, "DiagnosticOptions")).isEmpty());
        // True because Integer can be assigned to Number, the first argument being the target
        // type.
        assertTrue((Boolean) server.invoke(console, "isAssignableFrom", new Object[] { "java.lang.Number", "java.lang.Integer" },
                new String[] { "java.lang.String", "java.lang.String" }));
    }

    @Test
    @SuppressWarnings("removal")
    void consoleControlsNeedControlRights(@TempDir Path dir) throws Exception {
        File dump = dir.resolve("heap.hprof").toFile();
        // The security manager refuses only the control permission and allows all else, so only
        // the checks made for control fail.
        Permission control = new ManagementPermission("control");
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
                if (p.equals(control))
                    throw new SecurityException(p.toString());
            }
        });
        try {
            Exception e = assertThrows(RuntimeMBeanException.class, () -> server.invoke(console, "setVMOption",
                    new Object[] { "MinHeapFreeRatio", "11" }, new String[] { "java.lang.String", "java.lang.String" }));
            // SecurityException is unchecked, so the server wraps it in RuntimeMBeanException.
            assertTrue(e.getCause() instanceof SecurityException, e.getCause().toString());
            e = assertThrows(RuntimeMBeanException.class, () -> server.invoke(console, "dumpHeap",
                    new Object[] { dump.getPath(), true }, new String[] { "java.lang.String", "boolean" }));
            assertTrue(e.getCause() instanceof SecurityException, e.getCause().toString());
        } finally {
            // Removing the manager in finally keeps it away from the tests that run after this
            // one.
            System.setSecurityManager(null);
        }
        // Neither refused call had an effect: no dump file exists, and the option is not 11.
        assertFalse(dump.exists());
        assertNotEquals("11", ((CompositeData) server.invoke(console, "getVMOption", new Object[] { "MinHeapFreeRatio" },
                new String[] { "java.lang.String" })).get("value"));
    }

    /** Run in a JVM of its own: the counters as first read, between the JDK's figures. */
    public static class FirstRead {
        /**
         * Prints seven figures separated by spaces: JDK compilation time before registering, the
         * bean's JIT time, JDK compilation time after, the bean's optimizing time, process CPU
         * time divided by 1000000, the heap max counter, and the JDK's heap max.
         */
        public static void main(String[] args) throws Exception {
            long jdk = ManagementFactory.getCompilationMXBean().getTotalCompilationTime();
            MBeanServer server = MBeanServerFactory.newMBeanServer();
            server.registerMBean(new JRockitConsole(), name(JRockitConsoleMBean.MBEAN_NAME));
            long jit = (Long) server.getAttribute(name(NS + "Compilation"), "JITCompilationTime");
            long opt = (Long) server.getAttribute(name(NS + "Compilation"), "OptimizingTime");
            System.out.println(jdk + " " + jit + " " + ManagementFactory.getCompilationMXBean().getTotalCompilationTime() + " "
                    + opt + " " + ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime() / 1000000 + " "
                    + Counters.acquire().getPerformanceCounter("oracle.gc.pool.heap.max").getValue() + " "
                    + ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax());
        }
    }

    @Test
    void countersHoldTheirFiguresFromTheStart() throws Exception {
        String out = ChildJVM.run(a -> a.contains("=jfr"), List.of(), 0, FirstRead.class);
        // f holds the seven figures in the order FirstRead prints them.
        long[] f = Arrays.stream(out.trim().split(" ")).mapToLong(Long::parseLong).toArray();
        // The bean's JIT time must lie between the two JDK readings taken around it, and the first
        // reading must be above zero. Together these show the bean counts from JVM start, not from
        // its own registration.
        assertTrue(f[0] > 0 && f[0] <= f[1] && f[1] <= f[2], out);
        // Optimizing time must not exceed process CPU time, which FirstRead turns from nanoseconds
        // into millions of nanoseconds.
        assertTrue(f[3] <= f[4], out);
        // The heap max counter must equal the JDK's heap max even on the first read.
        assertEquals(f[6], f[5], out);
    }

    /**
     * True only for the notification of the full collection whose start time is given, so stale
     * notifications of earlier collections are passed over.
     */
    private static boolean isFull(CompositeData info, Long start) {
        return (Boolean) info.get("isMajorGC") && info.get("startTime").equals(start);
    }

    @Test
    void garbageCollectorBeanNotifiesCollections() throws Exception {
        ObjectName gc = name(NS + "GarbageCollector");
        List<?> strategies = (List<?>) get("GarbageCollector", "Strategies");
        assertEquals(1, strategies.size());
        // The only strategy listed is the current one.
        assertEquals(get("GarbageCollector", "Strategy"), ((CompositeData) strategies.get(0)).get("name"));
        assertEquals(JVMFactory.getJVM().getMemorySystem().getGarbageCollector().getGarbageCollectionHeuristic().getName(),
                get("GarbageCollector", "Heuristic"));
        BlockingQueue<Notification> notes = new LinkedBlockingQueue<>();
        // The listener only queues notifications, and the test thread drains them with a 10 second
        // poll. If nothing arrives in time, poll gives null and the test fails there instead of
        // hanging.
        server.addNotificationListener(gc, (n, h) -> notes.offer(n), null, null);
        // notifications come in order: once a full collection's is here, so are all before it
        server.invoke(gc, "gc", null, null);
        // Drains every notification up to this full collection, so that the counts below cover
        // only the collections that follow.
        Long full = GarbageCollectorTest.lastFullStart();
        while (!isFull((CompositeData) notes.poll(10, TimeUnit.SECONDS).getUserData(), full))
            ;
        // Index 0 counts the collections reported as not major and index 1 those reported as
        // major, as the two assertions after the loop compare.
        long[] before = GarbageCollectorTest.collections();
        GarbageCollectorTest.youngThenFull(() -> {
            try {
                server.invoke(gc, "gc", null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        full = GarbageCollectorTest.lastFullStart();
        List<CompositeData> heard = new ArrayList<>();
        do {
            Notification n = notes.poll(10, TimeUnit.SECONDS);
            assertEquals("oracle.jrockit.management.garbage_collection", n.getType());
            heard.add((CompositeData) n.getUserData());
        } while (!isFull(heard.get(heard.size() - 1), full));
        long[] after = GarbageCollectorTest.collections();
        long major = heard.stream().filter(d -> (Boolean) d.get("isMajorGC")).count();
        // For example, counts going from {3, 1} to {5, 2} mean three notifications: one marked
        // major and two not.
        assertEquals(after[0] - before[0], heard.size() - major);
        assertEquals(after[1] - before[1], major);
        // the full collection's figures are its own: the full collector's last GC info
        CompositeData info = heard.get(heard.size() - 1);
        // The full collector's last GC info is what the notification's figures must match.
        GcInfo gcInfo = GarbageCollectorTest.lastFull();
        long used = 0, left = 0;
        // Only heap pools are summed, so non-heap pools count toward neither oldHeap nor newHeap.
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP) {
                used += gcInfo.getMemoryUsageBeforeGc().get(pool.getName()).getUsed();
                left += gcInfo.getMemoryUsageAfterGc().get(pool.getName()).getUsed();
            }
        }
        // oldHeap is heap used before the full collection, and newHeap heap used after it, each
        // summed over the heap pools.
        assertEquals(used, info.get("oldHeap"));
        assertEquals(left, info.get("newHeap"));
        assertTrue((Long) info.get("startTime") <= (Long) info.get("endTime"));
        assertEquals(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax(), info.get("maxHeap"));
        // A collection's page fault count can only stay level or grow from start to end.
        assertTrue((Long) info.get("endPageFaults") >= (Long) info.get("startPageFaults"));
        // An unknown strategy or heuristic name is refused.
        assertThrows(Exception.class, () -> server.setAttribute(gc, new Attribute("Strategy", "no such strategy")));
        assertThrows(Exception.class, () -> server.invoke(gc, "setHeuristic", new Object[] { "no such heuristic" },
                new String[] { "java.lang.String" }));
    }

    @Test
    void logModules() throws Exception {
        ObjectName log = name(NS + "Log");
        List<?> names = (List<?>) get("Log", "LogModuleNames");
        // Sets compare the names, and the size check catches duplicates that a set comparison
        // would hide.
        assertEquals(Set.copyOf(NativeLogModule.getModuleNames()), Set.copyOf(names));
        assertEquals(NativeLogModule.getModuleNames().size(), names.size());
        String[] sig = { "java.lang.String", "java.lang.String" };
        // Setting by the alias mgmt and reading by the name management shows both reach one
        // module; the finally sets it to warn.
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
        // The process ID comes back as an int, so the JDK's long pid is narrowed to compare.
        assertEquals((int) ProcessHandle.current().pid(), get("Runtime", "ProcessID"));
        int cpus = JVMFactory.getJVM().getMachine().getCPUs().size();
        // There is one load figure for each CPU the JVM API reports.
        assertEquals(cpus, ((double[]) get("Runtime", "CPULoads")).length);
        ObjectName runtime = name(NS + "Runtime");
        // The affinity is a bit mask held in an int array, and the old mask is kept for restoring
        // in finally.
        int[] mask = (int[]) get("Runtime", "ProcessAffinity");
        try {
            // {1} sets only the lowest bit.
            server.setAttribute(runtime, new Attribute("ProcessAffinity", new int[] { 1 }));
            assertArrayEquals(new int[] { 1 }, (int[]) get("Runtime", "ProcessAffinity"));
        } finally {
            server.setAttribute(runtime, new Attribute("ProcessAffinity", mask));
        }
        assertArrayEquals(mask, (int[]) get("Runtime", "ProcessAffinity"));
        // Both an empty mask and a mask whose only bit is one past the last CPU are refused; with
        // four CPUs, 1 << 4 is 16.
        assertThrows(Exception.class, () -> server.setAttribute(runtime, new Attribute("ProcessAffinity", new int[0])));
        assertThrows(Exception.class, () -> server.setAttribute(runtime, new Attribute("ProcessAffinity", new int[] { 1 << cpus })));
    }

    @Test
    void perfCountersBean() throws Exception {
        // Each counter is an attribute named after the counter.
        assertEquals(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax(), get("PerfCounters", "oracle.gc.pool.heap.max"));
        boolean listed = false;
        for (MBeanAttributeInfo a : server.getMBeanInfo(name(NS + "PerfCounters")).getAttributes())
            listed |= a.getName().equals("oracle.gc.pool.heap.max");
        assertTrue(listed);
        // An unknown counter name gives AttributeNotFoundException.
        assertThrows(AttributeNotFoundException.class, () -> get("PerfCounters", "no.such.counter"));
    }

    @Test
    void allocatedBytesGrow() throws Exception {
        long id = Thread.currentThread().getId();
        // ThreadInfo reports allocation both for the current thread and by thread ID, and both are
        // checked against the Threading bean.
        ThreadInfo info = new ThreadInfo();
        long before = info.getAllocatedBytes();
        long[] beforeById = (long[]) server.invoke(name(NS + "Threading"), "getAllocatedBytes",
                new Object[] { new long[] { id } }, new String[] { "[J" });
        // 64 arrays of 16 KiB are 64 * 16 * 1024 = 1048576 bytes, so each reading must grow by at
        // least that.
        byte[][] garbage = new byte[64][];
        for (int i = 0; i < garbage.length; i++)
            garbage[i] = new byte[16 * 1024];
        assertTrue(info.getAllocatedBytes() >= before + 64 * 16 * 1024);
        long[] after = (long[]) server.invoke(name(NS + "Threading"), "getAllocatedBytes",
                new Object[] { new long[] { id } }, new String[] { "[J" });
        assertTrue(after[0] >= beforeById[0] + 64 * 16 * 1024);
        // The single-ID form and the array form must agree to within 64 KiB, leaving room for
        // allocation between the two calls.
        assertEquals(info.getAllocatedBytes(id), info.getAllocatedBytes(new long[] { id })[0], 64 * 1024);
    }

    @Test
    void countersOfThisJVM() {
        Counters c = Counters.acquire(0);
        // acquire(0) and acquire() give the same instance.
        assertSame(c, Counters.acquire());
        Counter freq = c.getPerformanceCounter("jrockit.rt.counterFrequency");
        assertNotNull(freq);
        // The dots are escaped as in a regular expression, and three counters in this JVM match
        // it.
        List<Counter> gc = c.findPerformanceCounters("oracle\\.gc\\.pool\\.heap");
        assertEquals(3, gc.size());
        // An unknown name gives null here, while the PerfCounters bean throws for one.
        assertNull(c.getPerformanceCounter("no.such.counter"));
    }

    @Test
    void missingRequiredCounter() throws Exception {
        JVMManagement real = new JVMManagement();
        // The proxy answers every VMManagement call with a list holding only the
        // rt.counterFrequency counter, taken from a real JVMManagement.
        VMManagement vmm = (VMManagement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { VMManagement.class }, (proxy, m, args) ->
                        List.of(real.getAnyCounter("rt.counterFrequency")));
        JVMManagement partial = new JVMManagement(JVMFactory.getJVM(), vmm);
        // With only that counter, the heap max counter is missing: getCounter gives null, and
        // GarbageCollector will not build without it.
        assertNull(partial.getCounter("oracle.gc.pool.heap.max"));
        assertThrows(RuntimeException.class, () -> new GarbageCollector(partial));
        VMManagement none = (VMManagement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { VMManagement.class }, (p, m, a) -> List.of());
        // With an empty list, the constructor itself fails with InternalError, while a list
        // holding only the frequency counter was accepted.
        assertThrows(InternalError.class, () -> new JVMManagement(JVMFactory.getJVM(), none));
    }
}
