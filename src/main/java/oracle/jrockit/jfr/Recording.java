package oracle.jrockit.jfr;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import oracle.jrockit.jfr.settings.EventSettings;

/**
 * A recording: the chunks of the repository that cover its time, with its event settings. It is
 * created, started (at once or at its start time), stopped (by hand or after its duration) and
 * closed. Its recorder, the observer of its lifecycle, is told when it starts, is stopping and stops.
 */
public final class Recording {
    private final JFRImpl recorder;
    private final long id;
    private final String name;
    private final EventSettings settings = new EventSettings();
    private final LinkedList<RepositoryChunk> chunks = new LinkedList<RepositoryChunk>();

    private long duration;
    private String destination;
    private boolean compressed;
    private long maxAge;
    private long maxSize;
    private TimerTask startTask;
    private TimerTask stopTask;
    /**
     * -1 means not yet. Set values are System.currentTimeMillis times.
     */
    private long startedAt = -1;
    private long stoppedAt = -1;
    /**
     * Once closed, start is refused and chunks handed over are ignored.
     */
    private boolean closed;

    Recording(JFRImpl recorder, long id, String name) {
        this.recorder = recorder;
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public EventSettings getEventSettings() {
        return settings;
    }

    public synchronized long getDuration(TimeUnit unit) {
        return unit.convert(duration, TimeUnit.MILLISECONDS);
    }

    /** Milliseconds after its start that the recording stops; 0 for no end. */
    public synchronized void setDuration(long millis) {
        duration = millis;
        // While running, the stop is rescheduled from the original start. For example, started at
        // t with 60000 it stops at t + 60000; a time already past stops it at once.
        if (isRunning())
            scheduleStop();
    }

    public synchronized String getDestination() {
        return destination;
    }

    /** The file the recording is written to when it stops, or null for none. */
    public synchronized void setDestination(String destination) {
        this.destination = destination;
    }

    public synchronized boolean isDestinationCompressed() {
        return compressed;
    }

    public synchronized void setDestinationCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    /** Chunks older than this many milliseconds are dropped; 0 for no limit. */
    public synchronized void setMaxAge(long millis) {
        maxAge = millis;
        // The new limit applies at once to chunks already held.
        trim();
    }

    /** The oldest chunks are dropped while the recording holds more bytes than this; 0 for no limit. */
    public synchronized void setMaxSize(long bytes) {
        maxSize = bytes;
        trim();
    }

    /** Starts the recording then; null cancels a start not yet made. */
    public synchronized void setStartTime(Date start) {
        if (startTask != null)
            startTask.cancel();
        startTask = null;
        // No task is made for a recording already started. A time already past starts it at once.
        if (start != null && !isStarted()) {
            startTask = new TimerTask() {
                public void run() {
                    start();
                }
            };
            recorder.timer().schedule(startTask, start);
        }
    }

    public synchronized boolean isStarted() {
        return startedAt >= 0;
    }

    public synchronized boolean isRunning() {
        return startedAt >= 0 && stoppedAt < 0;
    }

    public synchronized boolean isStopped() {
        return stoppedAt >= 0;
    }

    public synchronized long getStartedAt() {
        return startedAt;
    }

    public synchronized long getStoppedAt() {
        return stoppedAt;
    }

    public void start() {
        synchronized (this) {
            // A recording starts at most once; it cannot be restarted after a stop.
            if (closed || isStarted())
                throw new IllegalStateException("Recording " + id + " is already started or closed");
            if (startTask != null)
                startTask.cancel();
            startTask = null;
            // Set before the recorder is told, so covers accepts the first chunk.
            startedAt = System.currentTimeMillis();
            scheduleStop();
        }
        // Called outside this lock: the recorder calls into recordings while holding its own lock,
        // so taking both here in the other order could deadlock.
        recorder.started(this);
    }

    private void scheduleStop() {
        if (stopTask != null)
            stopTask.cancel();
        stopTask = null;
        // A duration of 0 or less means no timed stop.
        if (duration <= 0)
            return;
        stopTask = new TimerTask() {
            public void run() {
                try {
                    stop();
                } catch (IOException e) {
                    recorder.logger.error("Could not write recording " + id + " to " + destination, e);
                }
            }
        };
        // Measured from startedAt, not from now.
        recorder.timer().schedule(stopTask, new Date(startedAt + duration));
    }

    /**
     * Stops the recording and writes it to its destination, if it has one. A recording not yet
     * started stops empty.
     */
    public void stop() throws IOException {
        synchronized (this) {
            if (startTask != null)
                startTask.cancel();
            if (stopTask != null)
                stopTask.cancel();
            // Pending start and stop tasks are cancelled even when the recording has already
            // stopped.
            startTask = stopTask = null;
            if (isStopped())
                return;
            if (!isStarted()) {
                // A recording never started is marked started and stopped at once. It is then
                // neither running nor startable, and nothing is written.
                startedAt = stoppedAt = System.currentTimeMillis();
                return;
            }
        }
        // Rotates while still running, so the final chunk reaches this recording.
        recorder.stopping(this);
        synchronized (this) {
            stoppedAt = System.currentTimeMillis();
        }
        recorder.stopped(this);
        String dest = getDestination();
        // Reached only on the first stop, so the destination is written once.
        if (dest != null)
            copyTo(dest, isDestinationCompressed());
    }

    /** Stops the recording if it runs, and lets its chunks go. */
    public void close() throws IOException {
        try {
            stop();
        } finally {
            synchronized (this) {
                closed = true;
                for (RepositoryChunk c : chunks)
                    c.release();
                chunks.clear();
            }
            recorder.removeRecording(this);
        }
    }

    /**
     * True when the recording runs and ran within the chunk's time. The engine hands chunks over
     * one at a time and in order, and the stop's rotation hands over the last chunk the
     * recording has: a stopped one takes no more.
     */
    synchronized boolean covers(RepositoryChunk c) {
        // A chunk ending before the start holds no data of this recording.
        return isRunning() && startedAt <= c.getEndTime();
    }

    synchronized void addChunk(RepositoryChunk c) {
        if (closed)
            return;
        // Each held chunk carries one acquire, released by trim or close.
        c.acquire();
        chunks.add(c);
        trim();
    }

    public synchronized List<RepositoryChunk> getChunks() {
        return new ArrayList<RepositoryChunk>(chunks);
    }

    /** Drops the oldest chunks past the maximum age or size; the newest chunk always stays. */
    private void trim() {
        // Sums the sizes once, then subtracts as chunks are dropped.
        long now = System.currentTimeMillis(), size = 0;
        for (RepositoryChunk c : chunks)
            size += c.getSize();
        // Always keeps at least one chunk, even one over the limits. For example, maxSize 100 with
        // chunks of 60, 50 and 30 drops the 60, leaving 80.
        while (chunks.size() > 1 && (maxAge > 0 && chunks.getFirst().getEndTime() < now - maxAge
                || maxSize > 0 && size > maxSize)) {
            RepositoryChunk c = chunks.removeFirst();
            size -= c.getSize();
            c.release();
        }
    }

    /** Writes the recording's chunks, in order, to the file; gzip when compressed. */
    public void copyTo(String file, boolean compress) throws IOException {
        List<RepositoryChunk> parts;
        synchronized (this) {
            parts = getChunks();
            // Acquired under the lock, so trim or close cannot release the files while they are
            // copied.
            for (RepositoryChunk c : parts)
                c.acquire();
        }
        // An existing file is truncated and overwritten.
        try (OutputStream out = compress ? new GZIPOutputStream(new FileOutputStream(file))
                : new BufferedOutputStream(new FileOutputStream(file))) {
            for (RepositoryChunk c : parts)
                Files.copy(c.getFile().toPath(), out);
        } finally {
            for (RepositoryChunk c : parts)
                c.release();
        }
    }

    /** A new recording with this one's settings, destination and chunks; stopped now, or running. */
    synchronized Recording copy(long newId, String newName, boolean stopped) {
        Recording r = new Recording(recorder, newId, newName);
        r.settings.putAll(settings);
        r.destination = destination;
        r.compressed = compressed;
        r.maxAge = maxAge;
        r.maxSize = maxSize;
        r.startedAt = startedAt;
        // A running copy keeps the source's stoppedAt, which is -1.
        r.stoppedAt = stopped ? System.currentTimeMillis() : stoppedAt;
        for (RepositoryChunk c : chunks)
            r.addChunk(c);
        return r;
    }

    public String toString() {
        return "Recording " + id + " \"" + name + "\"";
    }
}
