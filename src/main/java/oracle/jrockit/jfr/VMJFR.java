/*
 * Connects the flight recorder framework to native VM code. The constructor asks native code for
 * options, a statistics buffer and the VM producer, then starts the default recording. Each thread
 * writes events into its own native buffer, reached through a ByteBuffer header that the
 * ThreadBuffer class reads and updates. Native methods handle constant pools, producers, event
 * settings and chunk rotation. Private helpers start, find, stop, dump and print recordings
 * through the recorder client API.
 */
package oracle.jrockit.jfr;

import com.oracle.jrockit.jfr.client.EventSettingsBuilder;
import com.oracle.jrockit.jfr.client.FlightRecorderClient;
import com.oracle.jrockit.jfr.client.FlightRecordingClient;
import com.oracle.jrockit.jfr.management.NoSuchRecordingException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceNotFoundException;
import javax.management.openmbean.OpenDataException;

import oracle.jrockit.jfr.events.EventDescriptor;
import oracle.jrockit.jfr.settings.EventSetting;
import oracle.jrockit.os.Timing;

public final class VMJFR extends JFRImpl {
    /**
     * Pointer width in bytes, from the JVM data model property: 64 gives 8 and 32 gives 4. It
     * sizes every header field in the thread buffer layout below.
     */
    private static final int addressSize = Integer.parseInt(System.getProperty("sun.arch.data.model")) / 8; 
    
    /**
     * The VM's own producer. The add and remove overrides compare against it so that it is never
     * handed to native code.
     */
    private final NativeProducerDescriptor vm;
    private final NativeJFRStats jfrStats;
    
    VMJFR() {
        // The base class is built from options supplied by native code, so they exist before any
        // field here is set.
        super(options());
        
        // Native setup gets the locale, the raw UTC offset and the repository path, and returns
        // the shared statistics region.
        ByteBuffer statsbuf = init(Locale.getDefault().toString(), 
            TimeZone.getDefault().getRawOffset(), getRepository().getPath().getPath());
        
        // Native code writes the statistics in platform byte order, so the buffer must use native
        // order before NativeJFRStats reads it.
        this.jfrStats = new NativeJFRStats(
            statsbuf.order(ByteOrder.nativeOrder()));
        
        /* create and register vm producer */
        try {
            // The VM producer always has id 1. A failure here is fatal and is rethrown as an
            // InternalError that keeps the cause.
            this.vm = new NativeProducerDescriptor(1, this);
        } catch (Exception e) {
            throw (Error) new InternalError().initCause(e);
        }
        // Registration and the default recording follow the producer, because recordings need the
        // producer's controls already in place.
        addProducer(this.vm, this.vm.controls());
        
        /* create default recording */
        startDefaultRecording();
    }
    
    private static native Options options();
    private native ByteBuffer init(String locale, int tzOffset, String repository);
    
    /**
     * Wraps one thread's native event buffer: a header laid out by the offset constants, followed
     * by the event data. The USED byte marks the buffer as in use from ensure until finish.
     */
    private final class ThreadBuffer {
        private final ByteBuffer base;
        private final ByteBuffer buffer;
        
        /**
         * The slice begins at DATA, so slice index 0 matches the native START address. Writers
         * never touch the header through it.
         */
        public ThreadBuffer(ByteBuffer buffer) {
            this.base = buffer.order(ByteOrder.nativeOrder());
            buffer.position(DATA);
            this.buffer = buffer.slice();
        }
        
        public void acquire() {
            this.base.put(USED, (byte) 1);
        }
        
        public void release() {
            this.base.put(USED, (byte) 0);
        }
        
        /**
         * Ends a write started by ensure. A heap buffer from the oversize path is written straight
         * to native code when ok is true. Otherwise the native POS pointer moves past the bytes
         * written. When ok is false, POS is left alone, so the partial event is dropped.
         */
        public void finish(ByteBuffer buf, boolean ok) {
            if (buf != this.buffer && ok) {
                /* large buffer use - write it out directly */
                
                buf.flip();
                // The heap buffer never acquired the native buffer, so this path returns without
                // calling release.
                VMJFR.this.write(buf.array(), buf.arrayOffset(), buf.limit());
                return;
            }
            if (ok) {
                // The slice position is an offset from START, so adding it to START gives the new
                // native write pointer. For example, START 1000 and position 264 store POS 1264.
                int pos = buffer.position(); 
                if (addressSize == 8) {
                    long start = base.getLong(START),
                         top   = start + pos; 
                    base.putLong(POS, top);
                }
                if (addressSize == 4) {
                    int start = base.getInt(START),
                        top   = start + pos;
                    base.putInt(POS, top);
                }
            }
            release();
        }

        /**
         * Returns a buffer with at least size bytes free, positioned at the current write offset.
         * On the native path the buffer stays acquired until finish is called.
         */
        public ByteBuffer ensure(int size) {
            assert(size != 0);
            // An event bigger than the whole data area can never fit, so a private heap buffer is
            // used instead, with 512 bytes of slack. For example, size 5000 against capacity 4096
            // allocates 5512 bytes.
            if (buffer.capacity() < size) {
                return ByteBuffer.allocate(size + 512);
            }

            // Acquire before reading POS and END, so the values read belong to this use of the
            // buffer.
            for (;;) {
                acquire();
                
                if (addressSize == 8) {
                    long end  = base.getLong(END);
                    long pos  = base.getLong(POS);

                    // When too little space is left, the buffer is released so native flush can
                    // empty it, then the check runs again with fresh pointers.
                    if (end - pos < size) {
                        release();                    
                        flush();
                        continue;
                    }

                    // Turns the native POS address into a slice offset. For example, START 1000,
                    // POS 1200 and END 2000 with size 300 leave 800 bytes, so the slice is placed
                    // at offset 200.
                    int off = (int) (pos - base.getLong(START));
                    buffer.position(off);
                    return this.buffer;
                }
                
                if (addressSize == 4) {
                    int end  = base.getInt(END),
                        pos  = base.getInt(POS);
    
                    if (end - pos < size) {
                        release();
                        flush();
                        continue;
                    }
                    
                    int off = pos - base.getInt(START);
                    buffer.position(off);
                    return this.buffer;
                }
            }
        }
    }
    
    /**
     * Each thread lazily gets its own ThreadBuffer on top of a native buffer from buffer(), so
     * writers never share a header.
     */
    private final ThreadLocal<ThreadBuffer> bufferLocal = new ThreadLocal<ThreadBuffer>() {
        protected ThreadBuffer initialValue() {
            return new ThreadBuffer(buffer());
        };
    };

    public boolean isNativeImplementation() {
        return true;
    }

    /** {@inheritDoc} */
    public ByteBuffer getThreadBuffer(int neededSize) {
        return bufferLocal.get().ensure(neededSize);
    }
    
    /** {@inheritDoc} */
    public void releaseThreadBuffer(ByteBuffer buf, boolean ok) {
        bufferLocal.get().finish(buf, ok);
    }

    private native void addConstPool(ByteBuffer data, int index, boolean emptyOnRotation);
    
    private native void removeConstPool(int index);
    
    private native boolean storeConstPool(int index);
    
    /**
     * Constant pools are known to native code only by index. The data buffer is passed just once,
     * when the pool is added.
     */
    protected void addConstpool(StringConstantPool pool) {
        addConstPool(pool.getConstantData(), pool.getConstantIndex(), pool.emptyOnRotation());
    }
    
    protected void removeConstpool(StringConstantPool pool) {
        removeConstPool(pool.getConstantIndex());
    }
    
    protected boolean storeConstpool(StringConstantPool pool) {
        return storeConstPool(pool.getConstantIndex());
    }
    
    public native long classID(Class<?> clazz);
    
    public long counterTime() {
        return Timing.counterTime();
    }
    
    public long nanoToCounter(long ct) {
        return Timing.nanoToCounter(ct);
    }
    
    public native long stackTraceID(int index);
    
    public native int threadID();
    
    public int getpid() {
        return oracle.jrockit.os.Process.current.pid();
    }
    
    public JFRStats getJFRStats() {
        return this.jfrStats;
    }

    protected native void rotate();
    
    protected native void shutdown();
    
    protected native void start(boolean enable);
    
    protected native void stop();

    protected native void onCloneRecording();
    
    protected native void onStartRecording();
    
    protected native void onStopRecording();
    
    private native ByteBuffer buffer();
    
    private native void flush();
    
    private native void write(byte[] data, int offset, int limit);
    
    private native void add(int id, byte[] data, int offset, int length);
    
    private native void remove(int id);

    native void setEnabled(int id, boolean enabled);
    
    native void setThreshold(int id, long threshold);
    
    native void setPeriod(int id, long period);
    
    native long getPeriod(int id);
    
    native int descriptors(int id, ByteBuffer[] buffers);
    
    /**
     * Passes the binary descriptor's backing array with its full capacity, not its limit.
     */
    protected void add(ProducerDescriptor d) {
        /* the vm producer is not passed on to the native side */
        if (d == vm) return;
        ByteBuffer buf = d.getBinaryDescriptor();
        add(d.getId(), buf.array(), buf.arrayOffset(), buf.capacity());
    }
    
    protected void remove(ProducerDescriptor d) {
        if (d == vm) return;
        remove(d.getId());
    }

    /**
     * Wraps a finished chunk file, stamps its time range and hands it to the repository. Release
     * and chunkDone run in the finally block, so they happen even if finishing or adding the chunk
     * fails.
     */
    private void finishChunk(String path, long startTime, long endTime, boolean newChunk) throws IOException {
        RepositoryChunk chunk = new RepositoryChunk(getRepository(), logger, new File(path));
        try {
            chunk.finish(startTime, endTime);
            addChunk(chunk);
        } finally {
            chunk.release();
            chunk = null;
            chunkDone();
        }
    }
    
    /**
     * Times arrive in nanoseconds and are converted to milliseconds for the client API. In default
     * mode the settings are only merged into the default event settings, and the method returns 0
     * instead of a recording id.
     */
    private long startRecording(String name, String[] settings, boolean setDefault, long delay, 
            long duration, String dest, boolean compress, long maxage, long maxsize) throws Throwable {
        FlightRecorderClient fr = new FlightRecorderClient();
        if (setDefault) {
            fr.enableDefaultRecording();
            if (settings != null) {
                for (int i=0; i<settings.length; ++i) {
                    loadDefaultSettings(getEventSettings(), settings[i]);
                }
            }
            return 0;

        } else {
            /* create recording */
            if (dest != null && name == null) {
                File f = new File(dest);
                name = f.getName();
            }
            FlightRecordingClient r = fr.createRecordingObject(name);
            boolean ok = false;
            try {
                
                if (settings != null) {
                    EventSettingsBuilder b = new EventSettingsBuilder();
                    for (int i=0; i<settings.length; ++i) {
                        b.addSettings(findEventDefaultSet(settings[i]));
                    }
                    r.addEventDefaults(b.createDefaultSettings());
                }
                
                // Duration has a floor of one second: 500000000 ns becomes 500 ms and is then
                // raised to 1000. Zero stays zero.
                if (duration != 0) duration = Math.max(1000, TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS));
                if (delay != 0) delay = TimeUnit.MILLISECONDS.convert(delay, TimeUnit.NANOSECONDS);
                if (maxage != 0) maxage = TimeUnit.MILLISECONDS.convert(maxage, TimeUnit.NANOSECONDS);
                
                r.setDuration(duration);
                r.setDestination(dest);
                r.setDestinationCompressed(compress);
                r.setMaxAge(maxage);
                r.setMaxSize(maxsize);
                // A nonzero delay schedules the start relative to now. Otherwise the recording
                // starts at once.
                if (delay != 0) {
                    r.setStartTime(new Date(System.currentTimeMillis() + delay));
                } else {           
                    r.start();
                }

                ok = true;
                
            } finally {
                // Any failure before ok is set closes the half-configured recording instead of
                // leaving it registered.
                if (!ok) {
                    r.close();
                }
            }
            return r.getId();
        }
    }
    
    private FlightRecordingClient findRecording(String name, long id) throws InstanceNotFoundException, 
            NullPointerException, IOException, OpenDataException, NoSuchRecordingException {
        FlightRecorderClient fr = new FlightRecorderClient();
        List<FlightRecordingClient> l = fr.getRecordingObjects();
        for (FlightRecordingClient r : l) {
            // Because && binds tighter than ||, a name only matches when id is -1. Otherwise the
            // first recording with an equal id is returned.
            if (id == -1 && name != null && name.equals(r.getName()) || r.getId() == id) {
                return r;
            }
        }
        throw new NoSuchRecordingException(name + ":" + id);
    }
    
    private void stopRecording(String name, long id, boolean discard, String copyTo, 
            boolean copyCompressed) throws NoSuchRecordingException, IOException, 
            OpenDataException, InstanceNotFoundException, NullPointerException {
        FlightRecordingClient r = findRecording(name, id);
        try {
            // Clearing the destination means stopping writes no output file.
            if (discard) {
                r.setDestination(null);
            }
            // A null start time cancels a delayed start that is still pending, before the
            // recording is stopped.
            r.setStartTime(null);
            r.stop();
            if (copyTo != null) {
                r.copyTo(copyTo, copyCompressed);
            }
        } finally {
            r.close();
        }
    }
    
    private void dumpRecording(String name, long id, String copyTo, boolean copyCompressed) 
            throws InstanceNotFoundException, NullPointerException, IOException, 
            OpenDataException, NoSuchRecordingException {
        if (copyTo == null) throw new NullPointerException("copyTo");
        FlightRecordingClient r = findRecording(name, id);
        // The copy is given a unique name from the name plus nanoTime. It is always closed after
        // copying, and the source recording keeps running.
        FlightRecordingClient copy = 
            r.cloneRecordingObject(name + "_copy_" + System.nanoTime(), true);
        try {
            copy.copyTo(copyTo, copyCompressed);
        } finally {
            copy.close();
        }
    }
    
    private String checkRecording(String name, long id, boolean verbose) 
            throws NoSuchRecordingException, InstanceNotFoundException, 
            NullPointerException, OpenDataException, IOException {
        // When neither a name nor an id is given, every recording is printed, one per line.
        // Recordings that vanish during the loop are skipped.
        if (id == -1 && name == null) {
            StringBuilder buf = new StringBuilder();
            FlightRecorderClient fr = new FlightRecorderClient();
            for (FlightRecordingClient r : fr.getRecordingObjects()) {
                try {
                    buf.append(this.printRecording(getRecording(r.getId()), verbose));
                    buf.append('\n');
                } catch (NoSuchRecordingException e) {
                    /* skip recordings that are gone */
                }
            }
            return buf.toString();
        }
        FlightRecordingClient r = findRecording(name, id);
        return printRecording(getRecording(r.getId()), verbose);
    }
    
    private String printRecording(Recording r, boolean verbose) {
        StringBuilder buf = new StringBuilder();
        buf.append("Recording : id=" + r.getId() + " name=\"" + r.getName() + "\" duration=" + r.getDuration(TimeUnit.SECONDS) + "s");
        String dest = r.getDestination();
        if (dest != null)
            buf.append(" dest=\"" + dest + "\" compress=" + r.isDestinationCompressed());
        if (!r.isStarted())
            buf.append(" (unstarted)");
        if (r.isRunning())
            buf.append(" (running)");
        if (r.isStopped())
            buf.append(" (stopped)");
        if (!verbose) return buf.toString();
        buf.append('\n');
        Collection<EventDescriptor> descriptors = getEvents();
        Collection<EventSetting> settings = r.getEventSettings().getSettings();
        // Events sorted by URI string put events of the same producer next to each other, so each
        // group header prints once.
        TreeMap<String, EventDescriptor> sorted = new TreeMap<String, EventDescriptor>();
        for (EventDescriptor d : descriptors) {
            sorted.put(d.getURI().toString(), d);
        }
        HashMap<Integer, EventSetting> map = new HashMap<Integer, EventSetting>();
        for (EventSetting s : settings) {
            map.put(s.getId(), s);
        }
        String base = null;
        for (Map.Entry<String, EventDescriptor> e : sorted.entrySet()) {
            String uri = e.getKey();
            EventDescriptor d = e.getValue();

            // The group prefix is the URI minus the event path. For example, URI "p/q/r" with path
            // "q/r" gives base "p/", and later URIs with that prefix stay in the group.
            if (base == null || !uri.startsWith(base)) {
                base = uri.substring(0, uri.length() - d.getPath().length());
                buf.append(base).append(":\n");
            }
            EventSetting s = map.get(d.getId());
            // Events without a setting in this recording are left out, although their group header
            // may already have been printed.
            if (s == null) continue;
            buf.append('\t').append(d.getPath()).append(" : ");
            buf.append(s.isEnabled() ? "enabled" : "disabled");
            if (d.hasStackTrace() && s.isStacktraceEnabled()) buf.append(" stacktrace");
            if (d.isTimed()) buf.append(" threshold=").append(s.getThreshold());
            if (d.isRequestable()) buf.append(" period=").append(s.getPeriod());
            buf.append('\n');
        }
        return buf.toString();
    }

    static JFR create() {
        return new VMJFR();
    }

    /**
     * Byte offsets of the native buffer header. Pointer fields are spaced addressSize apart,
     * followed by two 4-byte fields. With 8-byte addresses, USED is at 48, RESERVED at 52 and DATA
     * at 56. With 4-byte addresses, DATA is at 32.
     */
    static final int PREV = 0 * addressSize,
                     NEXT = 1 * addressSize,
                    START = 2 * addressSize,
                      TOP = 3 * addressSize,
                      POS = 4 * addressSize,
                      END = 5 * addressSize,
                     USED = 6 * addressSize,
                 RESERVED = USED + 4,
                     DATA = RESERVED + 4;
}
