/*
 * Checks the JVM facade's identity, load, machine, affinity, operating system and memory system
 * against system properties, platform management beans, /proc/stat and the network interfaces.
 * Tests that change a setting restore it in finally, so later tests see the original. The
 * out-of-memory test starts OutOfMemory in a child JVM twice, once per setting, and checks what it
 * prints.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.bea.jvm.CPU;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.Machine;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.NIC;
import com.bea.jvm.OperatingSystem;

import org.junit.jupiter.api.Test;

/** J1-J5: the JVM, its machine, affinity, operating system and memory system. */
class JVMTest {

    private final JVM jvm = JVMFactory.getJVM();

    @Test
    void describesThisJVM() {
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        // The factory hands out the same instance on every call.
        assertSame(jvm, JVMFactory.getJVM());
        assertEquals(System.getProperty("java.vm.name"), jvm.getName());
        assertEquals(System.getProperty("java.vm.vendor"), jvm.getVendor());
        assertEquals(System.getProperty("java.vm.version"), jvm.getVersion());
        assertTrue(jvm.getDescription().contains(jvm.getVersion()));
        // Start times must agree within a second; the message shows both values.
        assertTrue(Math.abs(jvm.getStartTime() - rt.getStartTime()) < 1000,
                jvm.getStartTime() + " vs " + rt.getStartTime());
        // The init arguments are the runtime bean's input arguments, joined by single spaces.
        assertEquals(String.join(" ", rt.getInputArguments()), jvm.getJVMInitArgs());
        assertEquals(ProcessHandle.current().info().commandLine().orElseThrow(), jvm.getJavaCommandLine());
    }

    @Test
    void jvmLoadIsThisProcesssShareOfTheCPUs() throws Exception {
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Counts the per-CPU lines cpu0, cpu1 and so on; the pattern needs a digit, so the
        // aggregate "cpu " line is skipped, e.g. four CPUs give 4.
        long cpus = Files.readAllLines(Path.of("/proc/stat")).stream().filter(l -> l.matches("cpu\\d+ .*")).count();
        // This first result is discarded; the measured window starts after it.
        jvm.getJVMLoad();
        long cpu = os.getProcessCpuTime(), wall = System.nanoTime();
        // Keeps this thread busy on the CPU for 0.4 s of wall time.
        while (System.nanoTime() - wall < 400_000_000L)
            Math.sqrt(wall);
        double load = jvm.getJVMLoad();
        // Process CPU nanoseconds over wall nanoseconds over CPU count, e.g. one busy thread for
        // 400 ms on 8 CPUs gives 400e6 / 400e6 / 8 = 0.125, within 0.1 of the load.
        double expected = (os.getProcessCpuTime() - cpu) / (double) (System.nanoTime() - wall) / cpus;
        assertEquals(expected, load, 0.1);
    }

    @Test
    void describesTheMachine() throws Exception {
        Machine m = jvm.getMachine();
        List<? extends CPU> cpus = m.getCPUs();
        // The machine may list more CPUs than this process may use, never fewer.
        assertTrue(cpus.size() >= Runtime.getRuntime().availableProcessors());
        for (CPU cpu : cpus)
            assertEquals(System.getProperty("os.arch"), cpu.getDescription());
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long total = m.getPhysicalMemory().getTotalMemory();
        assertTrue(total >= os.getTotalMemorySize());
        assertTrue(m.getPhysicalMemory().getUsedMemory() > 0 && m.getPhysicalMemory().getUsedMemory() < total);

        List<NetworkInterface> nifs = Collections.list(NetworkInterface.getNetworkInterfaces());
        List<NIC> nics = new ArrayList<>(m.getNICs());
        // Both lists must hold the same interfaces in the same order, since they are compared
        // index by index.
        assertEquals(nifs.size(), nics.size());
        for (int i = 0; i < nics.size(); i++) {
            assertEquals(nifs.get(i).getMTU(), nics.get(i).getMTU());
            byte[] hw = nifs.get(i).getHardwareAddress();
            // Interfaces with no hardware address, such as loopback, are skipped.
            if (hw != null) {
                StringBuilder mac = new StringBuilder();
                for (byte b : hw)
                    mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", b));
                assertEquals(mac.toString(), nics.get(i).getMAC());
            }
        }
        // Components number one more than CPUs and NICs together.
        assertEquals(1 + cpus.size() + nics.size(), m.getHardwareComponents().size());
        String id = m.getPhysicalMachineID();
        // The ID may be null but, when present, not blank.
        assertTrue(id == null || !id.isBlank());
    }

    @Test
    void processAffinityReadsBackWhatWasSuggested() {
        Collection<CPU> all = jvm.getProcessAffinity();
        assertTrue(jvm.getMachine().getCPUs().containsAll(all));
        // Before any suggestion, affinity covers exactly the processors this process may use.
        assertEquals(Runtime.getRuntime().availableProcessors(), all.size());
        CPU first = all.iterator().next();
        try {
            // Narrowing to one CPU must read back as exactly that CPU; the finally restores the
            // full set, which is then checked.
            jvm.suggestProcessAffinity(List.of(first));
            assertEquals(List.of(first), new ArrayList<>(jvm.getProcessAffinity()));
        } finally {
            jvm.suggestProcessAffinity(all);
        }
        assertEquals(all, jvm.getProcessAffinity());
    }

    @Test
    void affinityRefusesCPUsFromElsewhere() {
        // A CPU built here belongs to no machine, so suggesting it is refused.
        CPU stranger = new CPU() {
            public double getLoad() { return 0; }
            public String getDescription() { return "elsewhere"; }
        };
        assertThrows(IllegalArgumentException.class, () -> jvm.suggestProcessAffinity(List.of(stranger)));
        // A negative CPU index is refused.
        assertThrows(IllegalArgumentException.class, () -> ((MachineImpl) jvm.getMachine()).getCPU(-1));
    }

    @Test
    void describesTheOperatingSystem() {
        OperatingSystem os = jvm.getOperatingSystem();
        assertEquals(ProcessHandle.current().pid(), os.getProcessID());
        assertEquals(System.getProperty("os.name"), os.getName());
        long total = os.getVirtualMemory().getTotalMemory();
        // Virtual memory must total at least the physical memory.
        assertTrue(total >= jvm.getMachine().getPhysicalMemory().getTotalMemory());
        assertTrue(os.getVirtualMemory().getUsedMemory() > 0 && os.getVirtualMemory().getUsedMemory() < total);
    }

    @Test
    void memorySystemReadsTheHeapAndKeepsItsSettings() {
        MemorySystem ms = jvm.getMemorySystem();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // Max and initial heap sizes equal the heap bean's.
        assertEquals(heap.getMax(), ms.getMaxHeapSize());
        assertEquals(heap.getInit(), ms.getInitialHeapSize());
        assertTrue(ms.getUsedHeapSize() > 0 && ms.getUsedHeapSize() <= ms.getTotalHeapSize());
        assertSame(jvm.getMemorySystem().getGarbageCollector(), ms.getGarbageCollector());
        long suggested = ms.getSuggestedHeapSize();
        boolean locked = ms.isHeapSizeLocked();
        try {
            // 64 << 20 is 64 MiB, 67_108_864 bytes.
            ms.suggestHeapSize(64 << 20);
            assertEquals(64 << 20, ms.getSuggestedHeapSize());
            // Flips the lock flag so the read back shows a change either way.
            ms.setHeapSizeLocked(!locked);
            assertEquals(!locked, ms.isHeapSizeLocked());
        } finally {
            ms.suggestHeapSize(suggested);
            ms.setHeapSizeLocked(locked);
        }
    }

    /** Run in a JVM of its own: sets exit on out-of-memory as asked, then runs out of memory. */
    public static class OutOfMemory {
        public static void main(String[] args) {
            MemorySystem ms = JVMFactory.getJVM().getMemorySystem();
            // args[0] is "true" or "false", as the parent passes it.
            ms.setExitOnOutOfMemory(Boolean.parseBoolean(args[0]));
            System.out.println(ms.isExitOnOutOfMemory());
            try {
                // About 16 GiB of longs is far beyond the child's 64 MB heap, so this allocation
                // fails.
                System.out.println(new long[Integer.MAX_VALUE - 16].length);
            } catch (OutOfMemoryError e) {
                System.out.println("caught");
            }
        }
    }

    @Test
    void exitOnOutOfMemoryTakesEffect() throws Exception {
        // Each run starts with the launch flag opposite to what the API sets, so the output shows
        // the API call, not the flag, took effect.
        for (boolean exit : new boolean[] { true, false }) {
            String out = ChildJVM.run(a -> a.startsWith("-Xmx") || a.contains("=jfr"),
                    List.of("-Xmx64m", exit ? "-XX:-ExitOnOutOfMemoryError" : "-XX:+ExitOnOutOfMemoryError"),
                    exit ? 3 : 0, OutOfMemory.class, "" + exit);
            // Only with exit on does the JVM print the terminating message; only with it off is
            // the error caught; the first line always echoes the setting.
            assertEquals(exit, out.contains("Terminating due to java.lang.OutOfMemoryError"), out);
            assertEquals(!exit, out.contains("caught"), out);
            assertTrue(out.startsWith(exit + "\n"), out);
        }
    }
}
