/*
 * Checks the recorder that exists from VM start: its repository, its four event types and its
 * running default recording. Recordings are created, checked, dumped and stopped with the start,
 * check, dump and stop flight recording diagnostic commands. recordTypes then reads the written
 * chunk files to confirm that a collection record (type 100) and thread start and end records
 * (types 101 and 102) appear. Other tests run a child JVM whose recorder failed to start, register
 * the recorder bean through the console bean, and check the exceptions for bad commands.
 */
package oracle.jrockit.jfr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import bea.jmapi.ChildJVM;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.JVMFactory;
import com.oracle.jrockit.jfr.FlightRecorder;
import com.oracle.jrockit.jfr.management.NoSuchRecordingException;

import oracle.jrockit.jfr.events.EventDescriptor;
import oracle.jrockit.management.JRockitConsole;
import oracle.jrockit.management.JRockitConsoleMBean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** F1-F3: the flight recorder started with the VM, driven by diagnostic commands. */
class FlightRecorderTest {

    private final DiagnosticCommand dc = JVMFactory.getJVM().getDiagnosticCommand();

    /** The types of the records in chunk files, in order (the stand-in engine's format). */
    static List<Integer> recordTypes(Path file) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file));
        List<Integer> types = new ArrayList<>();
        // Each step needs at least 8 bytes. A block whose first int equals the marker is a header
        // and is skipped as 16 bytes. Any other record starts with its total size and then its
        // type. Example: a record at position 16 with size 24 adds its type and moves on to 40.
        while (b.remaining() >= 8) {
            if (b.getInt(b.position()) == 0x464c5200) {
                b.position(b.position() + 16);
                continue;
            }
            int start = b.position(), size = b.getInt();
            types.add(b.getInt());
            // The size counts from the record's start and includes the 8-byte prefix, so records
            // of any layout are skipped without reading their bodies.
            b.position(start + size);
        }
        return types;
    }

    /**
     * Casts the global recorder to the implementation class to reach its repository, events and
     * recordings.
     */
    private static JFRImpl jfr() {
        return (JFRImpl) JFR.get();
    }

    @Test
    void createdAtStartWithItsRepositoryAndDefaultRecording() {
        assertTrue(FlightRecorder.isActive());
        assertTrue(JFR.get() instanceof VMJFR);
        // The expected repository is target/jfr-repository resolved against the working directory.
        assertEquals(new File("target/jfr-repository").getAbsoluteFile(), jfr().getRepository().getPath());
        List<String> paths = new ArrayList<>();
        for (EventDescriptor d : jfr().getEvents())
            paths.add(d.getPath());
        assertEquals(List.of("gc/collection", "thread/start", "thread/end", "cpu/load"), paths);
        // The first recording in the list is expected to be the default one created at start.
        Recording def = jfr().getRecordings().get(0);
        assertEquals("default", def.getName());
        assertTrue(def.isRunning());
        assertTrue(((VMJFR) jfr()).getJFRStats().bytesWritten() > 0);
    }

    @Test
    void recordingDrivenByCommands(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("rec.jfr"), dump = dir.resolve("dump.jfr");
        String started = dc.execute("start_flightrecording", "name=byCommand duration=2s settings=profile filename=" + out);
        // The reply's only digits are the recording id, so removing every non-digit leaves the id.
        // For example, a reply whose only digits are 7 gives 7.
        long id = Long.parseLong(started.replaceAll("\\D", ""));
        assertTrue(dc.execute("check_flightrecording", "recording=" + id).contains("name=\"byCommand\" duration=2s"));
        assertTrue(dc.execute("check_flightrecording", "name=byCommand").contains("(running)"));
        // Forces a collection so that a type 100 record exists before the dump.
        System.gc();
        dc.execute("dump_flightrecording", "recording=" + id + " copy_to_file=" + dump);
        assertTrue(recordTypes(dump).contains(100), "a collection in the dump");
        // The 2s duration stops the recording on its own. This polls up to 100 times at 100 ms,
        // about 10 s, until check reports it stopped.
        for (int i = 0; i < 100 && !dc.execute("check_flightrecording", "recording=" + id).contains("(stopped)"); i++)
            Thread.sleep(100);
        List<Integer> types = recordTypes(out);
        assertTrue(types.contains(0) && types.contains(100), types.toString());
        // The output file must equal the recording's chunks joined together, so its size is the
        // sum of the chunk sizes.
        assertEquals(Files.size(out), jfr().getRecording(id).getChunks().stream().mapToLong(RepositoryChunk::getSize).sum());
        dc.execute("stop_flightrecording", "recording=" + id);
        // Stopping through the command also removes the recording, so a later lookup throws.
        assertThrows(NoSuchRecordingException.class, () -> jfr().getRecording(id));
    }

    @Test
    void stopWithCompressedCopyAndThreadEvents(@TempDir Path dir) throws Exception {
        Path copy = dir.resolve("copy.jfr.gz");
        dc.execute("start_flightrecording", "name=threads settings=profile");
        // An empty thread that is started and joined produces one thread start and one thread end
        // event.
        Thread t = new Thread(() -> { });
        t.start();
        t.join();
        // compress_copy=true writes a gzip copy, which is unpacked to a plain file before its
        // records are read.
        dc.execute("stop_flightrecording", "name=threads compress_copy=true copy_to_file=" + copy);
        Path plain = dir.resolve("copy.jfr");
        try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(Files.newInputStream(copy))) {
            Files.copy(in, plain);
        }
        List<Integer> types = recordTypes(plain);
        assertTrue(types.contains(101) && types.contains(102), types.toString());
    }

    @Test
    void defaultRecordingTakesTheCommandsSettings() throws Exception {
        // Finds the id of cpu/load by its path instead of assuming its position.
        int load = jfr().getEvents().stream().filter(d -> d.getPath().equals("cpu/load")).findFirst().orElseThrow().getId();
        Recording def = jfr().getRecordings().get(0);
        try {
            // defaultrecording=true applies the named settings to the running default recording
            // and does not create a new one. profile sets the cpu/load period to 100 and default
            // sets it to 1000. The finally block restores default so that later tests see the
            // period of 1000.
            assertEquals("Default recording enabled.\n", dc.execute("start_flightrecording", "defaultrecording=true settings=profile"));
            assertEquals(100, def.getEventSettings().get(load).getPeriod());
            assertEquals(100, ((VMJFR) jfr()).getPeriod(load));
        } finally {
            dc.execute("start_flightrecording", "defaultrecording=true settings=default");
        }
        assertEquals(1000, ((VMJFR) jfr()).getPeriod(load));
    }

    /** Run in a JVM of its own, whose recorder could not start. */
    public static class FailedStart {
        /**
         * The start command raises an IllegalStateException when no recorder exists, and main
         * prints its message after the activity flag.
         */
        public static void main(String[] args) {
            System.out.println("active " + FlightRecorder.isActive());
            try {
                JVMFactory.getJVM().getDiagnosticCommand().execute("start_flightrecording", "name=x");
            } catch (IllegalStateException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    @Test
    void aFailedStartLeavesNoRecorder(@TempDir Path dir) throws Exception {
        // The agent option names settings that do not exist, so the recorder fails to start. The
        // expected output is the agent's error line followed by the two lines from FailedStart,
        // and the repository directory must stay empty.
        String out = ChildJVM.run(a -> a.contains("=jfr"),
                List.of("-agentpath:target/native/libjmapi.so=jfr:settings=nosuch,repository=" + dir), 0, FailedStart.class);
        assertEquals(List.of("[jfr][ERROR] Could not start the flight recorder: java.lang.IllegalArgumentException: No settings named nosuch",
                "active false", "The flight recorder is not started: start the VM with the agent option jfr"), out.lines().toList());
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    void beanRegisteredWithTheConsole() throws Exception {
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName console = new ObjectName(JRockitConsoleMBean.MBEAN_NAME);
        ObjectName fr = new ObjectName(FlightRecorder.MBEAN_NAME);
        // Registering the console bean also registers the flight recorder bean, and unregistering
        // the console removes that bean again.
        server.registerMBean(new JRockitConsole(), console);
        assertTrue(server.isRegistered(fr));
        // There is at least one recording id because the default recording exists.
        assertTrue(((long[]) server.getAttribute(fr, "RecordingIds")).length > 0);
        server.unregisterMBean(console);
        assertFalse(server.isRegistered(fr));
    }

    @Test
    void commandErrors() {
        // Unknown recordings arrive as a RuntimeException caused by NoSuchRecordingException. A
        // dump without copy_to_file gives a NullPointerException, and unknown settings give an
        // IllegalArgumentException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> dc.execute("stop_flightrecording", "name=nothing"));
        assertTrue(e.getCause() instanceof NoSuchRecordingException, String.valueOf(e.getCause()));
        e = assertThrows(RuntimeException.class, () -> dc.execute("dump_flightrecording", "recording=9999 copy_to_file=/tmp/x.jfr"));
        assertTrue(e.getCause() instanceof NoSuchRecordingException);
        assertThrows(NullPointerException.class, () -> dc.execute("dump_flightrecording", "recording=1"));
        assertThrows(IllegalArgumentException.class, () -> dc.execute("start_flightrecording", "name=bad settings=no-such-settings"));
        assertThrows(RuntimeException.class, () -> dc.execute("check_flightrecording", "recording=9999"));
    }
}
