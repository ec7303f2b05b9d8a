/*
 * Works directly on the recorder implementation rather than through commands. It parses event
 * settings from the shipped "default" set and from JSON text, where events may be named by path or
 * by URI and unknown names are dropped, and merges sets with EventSettingsBuilder. It follows a
 * recording through the created, running, stopped, cloned and closed states with the client
 * classes, and runs a delayed start with a fixed duration. It also builds recordings from
 * hand-made chunk files to check that copies join chunks in order, plain or gzipped, and that age
 * and size limits remove the oldest chunks together with their files.
 */
package oracle.jrockit.jfr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.oracle.jrockit.jfr.client.EventSettingsBuilder;
import com.oracle.jrockit.jfr.client.FlightRecorderClient;
import com.oracle.jrockit.jfr.client.FlightRecordingClient;
import com.oracle.jrockit.jfr.management.NoSuchRecordingException;

import oracle.jrockit.jfr.events.EventDescriptor;
import oracle.jrockit.jfr.settings.EventSetting;
import oracle.jrockit.jfr.settings.EventSettings;
import oracle.jrockit.json.JSONElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The flight recorder's own rules: settings, recording states, chunks, copies, limits. */
class RecordingTest {

    @TempDir
    Path dir;

    private final JFRImpl jfr = (JFRImpl) JFR.get();

    /**
     * Scans the registered descriptors for the path. An unknown path fails the test with an
     * AssertionError.
     */
    private int id(String path) {
        for (EventDescriptor d : jfr.getEvents())
            if (d.getPath().equals(path))
                return d.getId();
        throw new AssertionError(path);
    }

    @Test
    void settingsFromTheShippedSetAndFromText() throws Exception {
        EventSettings def = jfr.findEventDefaultSet("default");
        // The shipped default set has one setting for each of the four events.
        assertEquals(4, def.getSettings().size());
        assertEquals(1000, def.get(id("cpu/load")).getPeriod());
        assertFalse(def.get(id("thread/start")).isStacktraceEnabled());
        // The first registered event is named by its URI instead of its path. The check below on
        // gc/collection shows that this form resolves too.
        URI uri = jfr.getEvents().iterator().next().getURI();
        EventSettings text = EventSettings.parse(JSONElement.parse("{\"events\": {\"thread/start\": {\"enabled\": true,"
                + " \"stacktrace\": true}, \"" + uri + "\": {\"enabled\": true, \"threshold\": 5000000},"
                + " \"no/such/event\": {\"enabled\": true}}}"), jfr.getEvents());
        // Only two settings result, because "no/such/event" is skipped without an error.
        assertEquals(2, text.getSettings().size());
        assertTrue(text.get(id("thread/start")).isStacktraceEnabled());
        assertEquals(5000000, text.get(id("gc/collection")).getThreshold());
        // A document without an events object is rejected, and so is an unknown set name.
        assertThrows(IllegalArgumentException.class, () -> EventSettings.parse(JSONElement.parse("{}"), jfr.getEvents()));
        assertThrows(IllegalArgumentException.class, () -> jfr.findEventDefaultSet("no-such-settings"));
        EventSettingsBuilder b = new EventSettingsBuilder();
        b.addSettings(def);
        b.addSettings(text);
        // Index 1 of the merged defaults is expected to be thread/start. Its stacktrace flag is
        // on, as in the text set, even though the default set has it off.
        EventSetting merged = EventSetting.from(b.createDefaultSettings().get(1));
        assertEquals(id("thread/start"), merged.getId());
        assertTrue(merged.isStacktraceEnabled());
    }

    @Test
    void statesAsTheBeanSeesThem(@TempDir Path out) throws Exception {
        FlightRecorderClient client = new FlightRecorderClient();
        FlightRecordingClient r = client.createRecordingObject("states");
        long id = r.getId();
        Recording rec = jfr.getRecording(id);
        assertEquals("states", r.getName());
        assertFalse(rec.isStarted());
        r.start();
        assertTrue(rec.isRunning());
        // Starting a recording that is already running throws.
        assertThrows(IllegalStateException.class, r::start);
        System.gc();
        r.stop();
        assertTrue(rec.isStopped() && !rec.isRunning());
        assertFalse(rec.getChunks().isEmpty());
        int chunks = rec.getChunks().size();
        // rotate opens a new repository chunk, and a recording that has already stopped must not
        // receive it.
        jfr.rotate();
        assertEquals(chunks, rec.getChunks().size(), "a stopped recording takes no later chunk");
        // The clone is expected to hold as many chunks as the original.
        FlightRecordingClient copy = r.cloneRecordingObject("copy", true);
        assertEquals(rec.getChunks().size(), jfr.getRecording(copy.getId()).getChunks().size());
        copy.close();
        r.close();
        List<Long> ids = new ArrayList<>();
        for (FlightRecordingClient c : client.getRecordingObjects())
            ids.add(c.getId());
        // A closed recording leaves the client listing, and any lookup of it then throws
        // NoSuchRecordingException.
        assertFalse(ids.contains(id));
        assertThrows(NoSuchRecordingException.class, r::getName);
        assertThrows(NoSuchRecordingException.class, () -> jfr.getRecording(id));
    }

    @Test
    void delayedStartAndDuration() throws Exception {
        Recording r = jfr.createRecording("timed");
        // With a start 200 ms ahead and a 300 ms duration, the recording starts and stops by
        // itself. The loop waits up to 100 times 20 ms, about 2 s, for the stop.
        r.setDuration(300);
        r.setStartTime(new java.util.Date(System.currentTimeMillis() + 200));
        assertFalse(r.isStarted());
        for (int i = 0; i < 100 && !r.isStopped(); i++)
            Thread.sleep(20);
        assertTrue(r.isStarted() && r.isStopped());
        assertTrue(r.getStoppedAt() - r.getStartedAt() >= 300);
        r.close();
        Recording never = jfr.createRecording("never");
        never.setStartTime(new java.util.Date(System.currentTimeMillis() + 60000));
        // Setting the start time back to null cancels the scheduled start. Stopping the recording
        // then still marks it stopped, with no chunks.
        never.setStartTime(null);
        never.stop();
        assertTrue(never.isStopped() && never.getChunks().isEmpty());
        never.close();
    }

    /**
     * Writes the text to a temp file and wraps it as a finished chunk covering start to end, in
     * milliseconds.
     */
    private RepositoryChunk chunk(String name, String text, long start, long end) throws Exception {
        File f = Files.writeString(dir.resolve(name), text).toFile();
        RepositoryChunk c = new RepositoryChunk(jfr.getRepository(), jfr.logger, f);
        c.finish(start, end);
        return c;
    }

    @Test
    void copiesChunksInOrderPlainAndCompressed() throws Exception {
        Recording r = new Recording(jfr, -1, "copies");
        long now = System.currentTimeMillis();
        RepositoryChunk a = chunk("a.jfr", "first-", now - 2000, now - 1000), b = chunk("b.jfr", "second", now - 1000, now);
        r.addChunk(a);
        r.addChunk(b);
        // Releasing the test's own hold leaves the recording holding the chunks. Their files must
        // exist until the recording is closed, and closing deletes them.
        a.release();
        b.release();
        assertTrue(a.getFile().exists());
        Path plain = dir.resolve("plain.jfr"), packed = dir.resolve("packed.jfr.gz");
        r.copyTo(plain.toString(), false);
        r.copyTo(packed.toString(), true);
        // Chunks are joined in the order they were added: "first-" then "second".
        assertEquals("first-second", Files.readString(plain));
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(packed))) {
            assertEquals("first-second", new String(in.readAllBytes()));
        }
        r.close();
        assertFalse(a.getFile().exists() || b.getFile().exists());
    }

    @Test
    void maxAgeAndMaxSizeDropTheOldest() throws Exception {
        Recording r = new Recording(jfr, -2, "limits");
        long now = System.currentTimeMillis();
        RepositoryChunk old = chunk("old.jfr", "0123456789", now - 60000, now - 50000);
        RepositoryChunk mid = chunk("mid.jfr", "0123456789", now - 2000, now - 1000);
        RepositoryChunk last = chunk("new.jfr", "0123456789", now - 1000, now);
        for (RepositoryChunk c : List.of(old, mid, last)) {
            r.addChunk(c);
            c.release();
        }
        // With a maximum age of 10 s, the chunk that ended 50 s ago is dropped and its file
        // deleted. mid and last ended within the past 1 s and stay.
        r.setMaxAge(10000);
        assertEquals(List.of(mid, last), r.getChunks());
        assertFalse(old.getFile().exists());
        // Each chunk is 10 bytes. A 15-byte limit keeps only the newest, since 20 > 15. A 1-byte
        // limit still keeps that last remaining chunk.
        r.setMaxSize(15);
        assertEquals(List.of(last), r.getChunks());
        r.setMaxSize(1);
        assertEquals(List.of(last), r.getChunks());
        r.close();
    }
}
