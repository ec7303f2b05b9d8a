package oracle.jrockit.os;

/**
 * The VM's tick counter. Here a tick is a nanosecond of System.nanoTime.
 */
public final class Timing {
    /** Ticks per second. */
    public static final long COUNTER_FREQUENCY = 1000000000L;

    private Timing() {}

    public static long counterTime() {
        return System.nanoTime();
    }

    public static long counterToMilli(long ticks) {
        return ticks / 1000000L;
    }

    public static long nanoToCounter(long nanos) {
        return nanos;
    }
}
