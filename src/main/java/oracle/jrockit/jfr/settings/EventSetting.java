/*
 * Holds one event's setting as an immutable value and converts it to and from a JMX open-type
 * CompositeData, so settings can cross an MBean interface; toCompositeData builds the record with
 * type(), and from() reads one back by item name.
 */
package oracle.jrockit.jfr.settings;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * The setting of one event, by its id: on or off, with stack traces, a threshold in nanoseconds
 * for timed events and a period in milliseconds for requestable ones.
 */
public final class EventSetting {
    /**
     * Item names, which also serve as their descriptions; their order must match the OpenType
     * array in type() and the value array in toCompositeData, or values land under the wrong
     * items.
     */
    private static final String[] ITEMS = { "id", "enabled", "stacktrace", "threshold", "period" };

    private final int id;
    private final boolean enabled;
    private final boolean stacktrace;
    private final long threshold;
    private final long period;

    public EventSetting(int id, boolean enabled, boolean stacktrace, long threshold, long period) {
        this.id = id;
        this.enabled = enabled;
        this.stacktrace = stacktrace;
        this.threshold = threshold;
        this.period = period;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isStacktraceEnabled() {
        return stacktrace;
    }

    public long getThreshold() {
        return threshold;
    }

    public long getPeriod() {
        return period;
    }

    static CompositeType type() throws OpenDataException {
        return new CompositeType("EventSetting", "The setting of one event", ITEMS, ITEMS,
                new OpenType<?>[] { SimpleType.INTEGER, SimpleType.BOOLEAN, SimpleType.BOOLEAN, SimpleType.LONG, SimpleType.LONG });
    }

    public CompositeData toCompositeData() throws OpenDataException {
        return new CompositeDataSupport(type(), ITEMS, new Object[] { id, enabled, stacktrace, threshold, period });
    }

    /**
     * Each item is unboxed, so a record holding null for any item fails with NullPointerException
     * instead of taking a default.
     */
    public static EventSetting from(CompositeData d) {
        return new EventSetting((Integer) d.get("id"), (Boolean) d.get("enabled"), (Boolean) d.get("stacktrace"),
                (Long) d.get("threshold"), (Long) d.get("period"));
    }

    /**
     * For example, id 5, enabled, with stack traces, threshold 20000000 and period 0 gives "5
     * enabled stacktrace threshold=20000000ns period=0ms".
     */
    public String toString() {
        return id + (enabled ? " enabled" : " disabled") + (stacktrace ? " stacktrace" : "")
                + " threshold=" + threshold + "ns period=" + period + "ms";
    }
}
