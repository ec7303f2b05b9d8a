/*
 * Exposes the JRockit garbage collector as a management bean. Getters and setters delegate to the
 * com.bea.jvm collector and memory system, and most writes pass checkControlAccess first.
 * Heuristics are reported and selected by name, strategies by description. Collection and
 * strategy-change callbacks from the JVM become JMX notifications that carry open-type
 * CompositeData and are numbered from one shared sequence. Heap and page-fault figures are read
 * from performance counters when a collection callback runs: old-collection counters for major
 * events, nursery counters otherwise.
 */
package oracle.jrockit.management;

import com.bea.jvm.GarbageCollectionHeuristic;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.bea.jvm.event.GarbageCollectionStrategyChangeEvent;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import sun.management.counter.Counter;
import sun.management.counter.LongCounter;

class GarbageCollector extends NotificationBeanBase implements GarbageCollectorMBean, GarbageCollectionStrategyChangeListener, GarbageCollectionListener {
    /**
     * Shared by both notification types, so sequence numbers rise across them; incrementAndGet
     * makes the first notification sent number 1.
     */
    private final AtomicLong sequence;
    /**
     * Nursery figures for young collections; DummyGCCounters, which report zero for everything,
     * when the nursery counters cannot be found.
     */
    private final GCCounters ycInfo;
    private final GCCounters ocInfo;
    private final ObjectName objectName;
    private final MemoryMXBean membean;
    private final com.bea.jvm.GarbageCollector gc;
    private final MemorySystem memsystem;
    /**
     * Heuristic object that currentHeuristic was last built from; getHeuristic compares against it
     * by identity.
     */
    private transient GarbageCollectionHeuristic cachedHeuristic;
    private transient CompositeData currentHeuristic;
    /**
     * Strategy object that currentStrategy was last built from; getStrategy compares against it
     * with equals.
     */
    private transient GarbageCollectionStrategy cachedStrategy;
    private transient CompositeData currentStrategy;

    public GarbageCollector(JVMManagement mgmt, MemoryMXBean membean) {

        super(mgmt);
        this.sequence = new AtomicLong();
        GCCounters oc;
        try {
            // Old-collection counters are required: failing to find or cast any one of the five
            // ends construction with a RuntimeException.
            oc = new GCCounterImpl(getGCCounter("pool.heap.beforeGC.used"), getGCCounter("pool.heap.afterGC.used"), getGCCounter("pool.heap.max"), getGCCounter("mgr.latest.oc.start.pageFaults"), getGCCounter("mgr.latest.oc.end.pageFaults"));
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }

        GCCounters yc;
        try {
            // Nursery counters are optional: if any of the five lookups throws, young-collection
            // notifications report zero for every heap and page-fault field.
            yc = new GCCounterImpl(getGCCounter("pool.nursery.beforeGC.used"), getGCCounter("pool.nursery.afterGC.used"), getGCCounter("pool.nursery.max"), getGCCounter("mgr.latest.yc.start.pageFaults"), getGCCounter("mgr.latest.yc.end.pageFaults"));
        } catch (Throwable t) {
            yc = new DummyGCCounters();
        }

        this.ocInfo = oc;
        this.ycInfo = yc;

        try {
            this.objectName = new ObjectName(MBEAN_NAME);
        } catch (MalformedObjectNameException e) {
            throw new RuntimeException(e);
        }

        this.membean = membean;
        this.memsystem = this.jvm.getMemorySystem();
        this.gc = this.memsystem.getGarbageCollector();
        CompositeType myType = null;
        CompositeType gcType = null;

        try {
            // namedTypeOpenNames serves as both item names and item descriptions, so each named
            // item has two string fields, name and description.
            myType = new CompositeType("Named Item", "Named Item", namedTypeOpenNames, namedTypeOpenNames, new OpenType[]{SimpleType.STRING, SimpleType.STRING});
            // The eight OpenTypes match gcEventOpenNames and the values createGCInfo passes by
            // position; reordering one of the three without the others makes CompositeDataSupport
            // reject the data.
            gcType = new CompositeType("oracle.jrockit.management.garbage_collection", "Garbage collection callback event", gcEventOpenNames, gcEventOpenNames, new OpenType[]{SimpleType.LONG, SimpleType.LONG, SimpleType.BOOLEAN, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG});
        } catch (OpenDataException e) {
            throw new RuntimeException(e);
        }

        this.namedItemOpenType = myType;
        this.gcEventOpenType = gcType;
    }

    public GarbageCollector(JVMManagement mgmt) {
        this(mgmt, ManagementFactory.getMemoryMXBean());
    }

    // Looks the counter up under the "oracle." and "jrockit." prefixes, with and without "gc."
    private LongCounter getGCCounter(String extension) {
        // For "pool.heap.max" the lookups run oracle.gc.pool.heap.max, jrockit.gc.pool.heap.max,
        // oracle.pool.heap.max, jrockit.pool.heap.max, and the first non-null result wins; a
        // counter that is not a LongCounter raises InternalError, as does finding none.
        for (String s : new String[]{"gc.", ""}) {
            try {
                Counter c = this.getCounter("oracle." + s + extension);
                if (c == null) {
                    c = this.getCounter("jrockit." + s + extension);
                }
                if (c != null) {
                    return (LongCounter)c;
                }
            } catch (ClassCastException e) {
                throw new InternalError(e.getMessage());
            }
        }

        throw new InternalError("required counter not found : " + extension);
    }

    public long getAllocatedHeapSize() {
        // Committed heap size, not used size, as the platform MemoryMXBean reports it.
        return this.membean.getHeapMemoryUsage().getCommitted();
    }

    public String getHeuristic() {
        GarbageCollectionHeuristic gch = this.gc.getGarbageCollectionHeuristic();
        // Identity check: the item is rebuilt only when the collector returns a different
        // heuristic object, and the first call builds it because cachedHeuristic starts null.
        if (this.cachedHeuristic != gch) {
            this.currentHeuristic = this.createNamedItem(gch.getName(), gch.getDescription());
            this.cachedHeuristic = gch;
        }

        return (String)this.currentHeuristic.get(KEY_NAME);
    }

    public long getMaxPauseTimeTarget() {
        return this.gc.getMaxPauseTimeTarget();
    }

    public long getMinPauseTimeTarget() {
        return this.gc.getMinPauseTimeTarget();
    }

    public long getNurserySize() {
        try {
            return this.gc.getNurserySize();
        } catch (NotAvailableException na) {
            return 0L;
        }
    }

    public long getPauseTimeTarget() {
        return this.gc.getPauseTimeTarget();
    }

    public String getStrategy() {
        GarbageCollectionStrategy gcs = this.gc.getGarbageCollectionStrategy();
        // Unlike the heuristic check, this uses equals, with the null test covering the first
        // call.
        if (this.cachedStrategy == null || !this.cachedStrategy.equals(gcs)) {
            // A strategy has no separate name: its description fills the name item and its
            // properties' toString fills the description, so getStrategy returns the same text
            // setStrategy searches for.
            this.currentStrategy = this.createNamedItem(gcs.getDescription(), gcs.getStrategyProperties().toString());
            this.cachedStrategy = gcs;
        }

        return (String)this.currentStrategy.get(KEY_NAME);
    }

    public boolean isHeapSizeLocked() {
        return this.memsystem.isHeapSizeLocked();
    }

    public void setAllocatedHeapSizeTarget(long heapSize) throws SecurityException {
        this.checkControlAccess();
        this.memsystem.suggestHeapSize(heapSize);
    }

    public long getAllocatedHeapSizeTarget() throws SecurityException {
        return this.memsystem.getSuggestedHeapSize();
    }

    public void setHeapSizeLocked(boolean locked) throws SecurityException {
        this.checkControlAccess();
        this.memsystem.setHeapSizeLocked(locked);
    }

    public void setNurserySize(long nurserySize) {
        this.checkControlAccess();
        try {
            this.gc.setNurserySize(nurserySize);
        } catch (NotAvailableException na) {
            // The checked NotAvailableException is rethrown unchecked, so management clients see
            // an unsupported operation.
            throw new UnsupportedOperationException(na.getMessage());
        }

    }

    public void setPauseTimeTarget(long target) throws IllegalAccessException {
        this.checkControlAccess();

        try {
            this.gc.setPauseTimeTarget(target);
        } catch (IllegalStateException e) {
            IllegalAccessException accessException = new IllegalAccessException(e.getMessage());
            accessException.initCause(e);
            throw accessException;
        } catch (NotAvailableException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    public void setStrategy(String name) {
        this.checkControlAccess();

        try {
            Iterator<GarbageCollectionStrategy> i = this.gc.getGarbageCollectionStrategies().iterator();

            GarbageCollectionStrategy s;
            // Linear scan for the first strategy whose description equals name exactly; with no
            // match, the exception inside the loop is thrown before anything is suggested to the
            // collector.
            do {
                if (!i.hasNext()) {
                    throw new UnsupportedOperationException("Could not find a strategy with the description " + name);
                }

                s = i.next();
            } while(!s.getDescription().equals(name));

            this.gc.suggestGarbageCollectionStrategy(s);
        } catch (NotAvailableException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    public void setHeuristic(String name) {
        this.checkControlAccess();

        try {
            Iterator<GarbageCollectionHeuristic> i = this.gc.getGarbageCollectionHeuristics().iterator();

            GarbageCollectionHeuristic h;
            // Same scan as setStrategy, but heuristics are matched on getName rather than on their
            // description.
            do {
                if (!i.hasNext()) {
                    throw new UnsupportedOperationException("Could not find a heuristic with the name " + name);
                }

                h = i.next();
            } while(!h.getName().equals(name));

            this.gc.suggestGarbageCollectionHeuristic(h);
        } catch (NotAvailableException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    public List<CompositeData> getStrategies() {
        // A fresh list is built on every call, one name/description item per strategy, in the
        // collector's iteration order.
        this.checkMonitorAccess();
        ArrayList<CompositeData> names = new ArrayList<CompositeData>();
        for (GarbageCollectionStrategy s : this.gc.getGarbageCollectionStrategies()) {
            names.add(this.createNamedItem(s.getDescription(), s.getStrategyProperties().toString()));
        }

        return names;
    }

    public void gc() {
        this.gc.gc();
    }

    protected void onAddedFirst() {
        this.checkMonitorAccess();
        // Registers this bean for both kinds of callback on the collector from the memory system;
        // if checkMonitorAccess throws, no listener is added.
        com.bea.jvm.GarbageCollector gc = this.jvm.getMemorySystem().getGarbageCollector();
        gc.addGarbageCollectionListener(this);
        gc.addGarbageCollectionStrategyChangeListener(this);
    }

    protected void onRemovedLast() {
        // Undoes both registrations made in onAddedFirst.
        com.bea.jvm.GarbageCollector gc = this.jvm.getMemorySystem().getGarbageCollector();
        gc.removeGarbageCollectionListener(this);
        gc.removeGarbageCollectionStrategyChangeListener(this);
    }

    /**
     * A single info entry announces both notification types; their user data is CompositeData from
     * createGCInfo or createNamedItem.
     */
    private final MBeanNotificationInfo[] notifications = new MBeanNotificationInfo[]{new MBeanNotificationInfo(new String[]{NOTIFICATION_STRATEGY_CHANGED, NOTIFICATION_EVENT}, "oracle.jrockit.management.Notification", "Garbage collection event notification")};
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";

    public MBeanNotificationInfo[] getNotificationInfo() {
        return this.notifications;
    }

    public void onGarbageCollection(GarbageCollectionEvent event) {
        boolean isMajor;
        GCCounters info;
        // A major event type means an old collection. Any other value is treated as a young
        // collection and reads the nursery counters.
        if (event.getEventType() == GarbageCollectionEvent.GC_COLLECTION_MAJOR) {
            isMajor = true;
            info = this.ocInfo;
        } else {
            isMajor = false;
            info = this.ycInfo;
        }

        // The notification timestamp is the collection's end time, not the time it is sent.
        Notification notif = new Notification(NOTIFICATION_EVENT, this.objectName, this.sequence.incrementAndGet(), event.getEndTime(), "Garbage collection");
        // Counters are read now, after the collection, and passed in gcEventOpenNames order: the
        // before-GC used size becomes oldHeap and the after-GC used size becomes newHeap.
        notif.setUserData(this.createGCInfo(event.getStartTime(), event.getEndTime(), isMajor, info.getOldUsedHeapSize(), info.getUsedHeapSize(), info.getMaxHeapSize(), info.getStartPageFaults(), info.getEndPageFaults()));
        this.sendNotification(notif);
    }

    public void onGarbageCollectionStrategyChange(GarbageCollectionStrategyChangeEvent event) {
        // Uses the event's own time; the user data describes the new strategy from getNext in the
        // same shape as the entries getStrategies returns.
        Notification notif = new Notification(NOTIFICATION_STRATEGY_CHANGED, this.objectName, this.sequence.incrementAndGet(), event.getTime(), "Garbage Collector strategy changed");
        GarbageCollectionStrategy s = event.getNext();
        notif.setUserData(this.createNamedItem(s.getDescription(), s.getStrategyProperties().toString()));
        this.sendNotification(notif);
    }

    static final class DummyGCCounters extends GCCounters {
        public long getEndPageFaults() {
            return 0L;
        }

        public long getMaxHeapSize() {
            return 0L;
        }

        public long getOldUsedHeapSize() {
            return 0L;
        }

        public long getStartPageFaults() {
            return 0L;
        }

        public long getUsedHeapSize() {
            return 0L;
        }
    }

    /**
     * Reads each counter's current value on every call and caches nothing, so a notification shows
     * the latest values the counters hold.
     */
    static final class GCCounterImpl extends GCCounters {
        private final LongCounter oldHeap;
        private final LongCounter usedHeap;
        private final LongCounter maxHeap;
        final LongCounter startPageFaults;
        final LongCounter endPageFaults;

        public GCCounterImpl(LongCounter oldHeap, LongCounter usedHeap, LongCounter maxHeap, LongCounter startPageFaults, LongCounter endPageFaults) {
            this.oldHeap = oldHeap;
            this.usedHeap = usedHeap;
            this.maxHeap = maxHeap;
            this.startPageFaults = startPageFaults;
            this.endPageFaults = endPageFaults;
        }

        public long getOldUsedHeapSize() {
            return this.oldHeap.longValue();
        }

        public long getUsedHeapSize() {
            return this.usedHeap.longValue();
        }

        public long getMaxHeapSize() {
            return this.maxHeap.longValue();
        }

        public long getStartPageFaults() {
            return this.startPageFaults.longValue();
        }

        public long getEndPageFaults() {
            return this.endPageFaults.longValue();
        }
    }

    /**
     * The five figures a collection notification reports; GCCounterImpl reads them from counters
     * and DummyGCCounters returns zero.
     */
    abstract static class GCCounters {
        public GCCounters() {
        }

        public abstract long getOldUsedHeapSize();

        public abstract long getUsedHeapSize();

        public abstract long getMaxHeapSize();

        public abstract long getStartPageFaults();

        public abstract long getEndPageFaults();
    }

    public List<CompositeData> getHeuristics() {
        this.checkMonitorAccess();
        ArrayList<CompositeData> names = new ArrayList<CompositeData>();
        // Name and description pairs, the same shape getHeuristic builds, so a name from here can
        // be passed to setHeuristic.
        for (GarbageCollectionHeuristic h : this.gc.getGarbageCollectionHeuristics()) {
            names.add(this.createNamedItem(h.getName(), h.getDescription()));
        }

        return names;
    }

    private static final String[] namedTypeOpenNames = new String[]{"name", "description"};
    private static final String[] gcEventOpenNames = new String[]{"startTime", "endTime", "isMajorGC", "oldHeap", "newHeap", "maxHeap", "startPageFaults", "endPageFaults"};
    private final CompositeType namedItemOpenType;
    private final CompositeType gcEventOpenType;

    /**
     * The checked OpenDataException, raised if names or values do not fit namedItemOpenType, is
     * wrapped in RuntimeException.
     */
    private CompositeData createNamedItem(String name, String description) {
        try {
            return new CompositeDataSupport(this.namedItemOpenType, namedTypeOpenNames, new Object[]{name, description});
        } catch (OpenDataException e) {
            throw new RuntimeException(e);
        }
    }

    private CompositeData createGCInfo(long startTime, long endTime, boolean isMajorGC, long oldHeapSize, long newHeapSize, long maxHeapSize, long startPageFaults, long endPageFaults) {
        try {
            // Primitives autobox to Long and Boolean, which match the SimpleType.LONG and
            // SimpleType.BOOLEAN items of gcEventOpenType.
            return new CompositeDataSupport(this.gcEventOpenType, gcEventOpenNames, new Object[]{startTime, endTime, isMajorGC, oldHeapSize, newHeapSize, maxHeapSize, startPageFaults, endPageFaults});
        } catch (OpenDataException e) {
            throw new RuntimeException(e);
        }
    }
}
