package oracle.jrockit.jfr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

import com.oracle.jrockit.jfr.management.NoSuchRecordingException;

import oracle.jrockit.jfr.events.EventControl;
import oracle.jrockit.jfr.events.EventDescriptor;
import oracle.jrockit.jfr.settings.EventSetting;
import oracle.jrockit.jfr.settings.EventSettings;
import oracle.jrockit.json.JSONElement;
import oracle.jrockit.log.Logger;

/**
 * The flight recorder: its repository, producers and their event controls, default event
 * settings and recordings. The engine that writes the events into chunk files is the subclass's
 * (the VM's); each chunk it finishes goes to every recording running over its time.
 */
public abstract class JFRImpl extends JFR implements RecordingObserver {
    protected final Logger logger = Logger.loggerFor("jfr");

    private final Options options;
    private final Repository repository;
    /**
     * Kept in event id order. A later control with the same id replaces the earlier one.
     */
    private final Map<Integer, EventControl> controls = new TreeMap<Integer, EventControl>();
    private final EventSettings eventSettings = new EventSettings();
    /**
     * Creation order, so id lists and the shutdown stops run oldest first.
     */
    private final Map<Long, Recording> recordings = new LinkedHashMap<Long, Recording>();
    private final Timer timer = new Timer("Flight recorder timer", true);
    /**
     * Ids start at 1 and are never reused, even after a recording is closed.
     */
    private long nextId = 1;
    /**
     * Number of running recordings. The engine runs while this is above zero.
     */
    private int running;

    protected JFRImpl(Options options) {
        this.options = options;
        try {
            this.repository = new Repository(options.repository());
        } catch (IOException e) {
            // Without a repository the recorder cannot work, so construction fails.
            throw new IllegalStateException(e);
        }
        // At VM exit, the running recordings still get their destinations written.
        Runtime.getRuntime().addShutdownHook(new Thread("Flight recorder shutdown") {
            public void run() {
                shutdownRecorder();
            }
        });
    }

    public Repository getRepository() {
        return repository;
    }

    Timer timer() {
        return timer;
    }

    /* ---- the engine, the VM's ---- */

    protected abstract void add(ProducerDescriptor d);

    /** Starts the engine writing events. */
    protected abstract void start(boolean enable);

    protected abstract void stop();

    /** Finishes the current chunk, which reaches addChunk before this returns, and starts a new one. */
    protected abstract void rotate();

    protected abstract void shutdown();

    protected abstract void onStartRecording();

    protected abstract void onStopRecording();

    protected abstract void onCloneRecording();

    /* ---- producers and events ---- */

    protected synchronized void addProducer(ProducerDescriptor p, List<? extends EventControl> events) {
        for (EventControl c : events)
            controls.put(c.getDescriptor().getId(), c);
        add(p);
        // New controls at once get what the running recordings already ask for.
        applySettings();
    }

    public synchronized Collection<EventDescriptor> getEvents() {
        List<EventDescriptor> res = new ArrayList<EventDescriptor>();
        for (EventControl c : controls.values())
            res.add(c.getDescriptor());
        return res;
    }

    /** The settings a new recording starts from. */
    public EventSettings getEventSettings() {
        return eventSettings;
    }

    /** Loads a settings set into target; into the defaults, it reaches the default recording too. */
    public void loadDefaultSettings(EventSettings target, String name) throws IOException, ParseException {
        EventSettings set = findEventDefaultSet(name);
        target.putAll(set);
        // Only loading into the defaults also updates the running default recording.
        if (target != eventSettings)
            return;
        synchronized (this) {
            Recording r = defaultRecording();
            if (r != null) {
                r.getEventSettings().putAll(set);
                applySettings();
            }
        }
    }

    /**
     * A settings set: one shipped with the recorder by name ("default", "profile"), else the
     * settings file of that path.
     */
    public EventSettings findEventDefaultSet(String name) throws IOException, ParseException {
        // A shipped set wins over a file of the same name; for example, "default" reads
        // settings/default.jfs from the class path.
        InputStream in = JFRImpl.class.getResourceAsStream("settings/" + name + ".jfs");
        if (in == null) {
            // A name that is neither shipped nor a regular file gives IllegalArgumentException,
            // not IOException.
            if (!new File(name).isFile())
                throw new IllegalArgumentException("No settings named " + name);
            in = new FileInputStream(name);
        }
        try {
            return EventSettings.parse(JSONElement.parse(in), getEvents());
        } finally {
            in.close();
        }
    }

    /**
     * Turns each event on where a running recording has it on, with the shortest threshold and
     * period those recordings ask for, and off elsewhere.
     */
    private synchronized void applySettings() {
        for (Map.Entry<Integer, EventControl> e : controls.entrySet()) {
            boolean on = false, stacktrace = false;
            // MAX_VALUE means none found yet, so the first enabled setting sets both.
            long threshold = Long.MAX_VALUE, period = Long.MAX_VALUE;
            for (Recording r : recordings.values()) {
                EventSetting s = r.isRunning() ? r.getEventSettings().get(e.getKey()) : null;
                if (s == null || !s.isEnabled())
                    continue;
                on = true;
                stacktrace |= s.isStacktraceEnabled();
                threshold = Math.min(threshold, s.getThreshold());
                // A period of 0 or less takes no part in the minimum.
                if (s.getPeriod() > 0)
                    period = Math.min(period, s.getPeriod());
            }
            // Events that are off get threshold and period 0. For example, two recordings asking
            // periods of 20 and 1000 ms give 20.
            e.getValue().apply(new EventSetting(e.getKey(), on, stacktrace, on ? threshold : 0,
                    on && period != Long.MAX_VALUE ? period : 0));
        }
    }

    /* ---- recordings ---- */

    public synchronized Recording createRecording(String name) {
        // One counter serves both new recordings and clones.
        long id = nextId++;
        Recording r = new Recording(this, id, name != null ? name : "Recording " + id);
        // Starts from the default settings as they are now.
        r.getEventSettings().putAll(eventSettings);
        recordings.put(id, r);
        return r;
    }

    public synchronized Recording getRecording(long id) throws NoSuchRecordingException {
        Recording r = recordings.get(id);
        if (r == null)
            throw new NoSuchRecordingException("No recording with id " + id);
        return r;
    }

    public synchronized List<Recording> getRecordings() {
        // A copy, so callers may iterate while recordings are added or closed.
        return new ArrayList<Recording>(recordings.values());
    }

    synchronized void removeRecording(Recording r) {
        recordings.remove(r.getId());
    }

    /** A copy of the recording with the data it has up to now; stopped, or running on. */
    public Recording cloneRecording(Recording r, String name, boolean stop) {
        // rotate hands the current chunk to addChunk before the copy is made, so the copy holds
        // data up to now.
        onCloneRecording();
        if (r.isRunning())
            rotate();
        Recording copy;
        synchronized (this) {
            // A source that is not running always yields a stopped copy, whatever stop says.
            copy = r.copy(nextId++, name, stop || !r.isRunning());
            recordings.put(copy.getId(), copy);
        }
        // A running copy is counted like any started recording, so its later stop keeps running
        // balanced.
        if (copy.isRunning())
            started(copy);
        return copy;
    }

    /**
     * Loads the default settings (from the options' settings files, or the shipped "default"
     * set) and starts the default recording if the options ask for it.
     */
    public void startDefaultRecording() {
        try {
            List<String> files = options.settingsFiles();
            // With no settings files, the shipped "default" set is used. Files load in order.
            for (String s : files.isEmpty() ? List.of("default") : files)
                loadDefaultSettings(eventSettings, s);
        } catch (IOException | ParseException e) {
            logger.error("Could not load the default settings", e);
        }
        if (options.defaultRecording())
            enableDefaultRecording();
    }

    private synchronized Recording defaultRecording() {
        for (Recording r : recordings.values())
            if (r.getName().equals("default") && r.isRunning())
                return r;
        return null;
    }

    /** Starts the default recording, unless one runs: it keeps what the options' age and size allow. */
    public synchronized Recording enableDefaultRecording() {
        // At most one default recording runs from here; a running one is returned as it is.
        Recording r = defaultRecording();
        if (r != null)
            return r;
        r = createRecording("default");
        r.setMaxAge(options.defaultRecordingMaxAge());
        r.setMaxSize(options.defaultRecordingMaxSize());
        r.start();
        return r;
    }

    public synchronized void started(Recording r) {
        // The first running recording starts the engine.
        if (running++ == 0)
            start(true);
        applySettings();
        onStartRecording();
    }

    /** A stopping recording gets the data up to now: the current chunk is finished. */
    public void stopping(Recording r) {
        // Runs before the recording marks itself stopped, so covers still accepts the final chunk.
        rotate();
    }

    public synchronized void stopped(Recording r) {
        applySettings();
        onStopRecording();
        // The last running recording to stop also stops the engine.
        if (--running == 0)
            stop();
    }

    /* ---- chunks ---- */

    /** Gives a finished chunk to every recording that ran over its time. */
    protected void addChunk(RepositoryChunk chunk) {
        // Iterates a copy, so a recording closed during the loop does not break it.
        for (Recording r : getRecordings())
            if (r.covers(chunk))
                r.addChunk(chunk);
    }

    /** The engine is done with a chunk it handed over: nothing waits for that here. */
    protected void chunkDone() {
    }

    /** At exit: every running recording stops, writing its destination, then the engine stops. */
    private void shutdownRecorder() {
        // A failure to write one recording is logged, and the others still stop.
        for (Recording r : getRecordings()) {
            try {
                if (r.isRunning())
                    r.stop();
            } catch (IOException e) {
                logger.error("Could not write " + r, e);
            }
        }
        // The engine shuts down only after every recording's final rotation.
        shutdown();
    }
}
