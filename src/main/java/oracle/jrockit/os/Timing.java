package oracle.jrockit.os;

/**
 * The VM's tick counter. Here a tick is a nanosecond of System.nanoTime.
 */
public final class Timing {
    private Timing() {}

    public static long counterTime() {
        return System.nanoTime();
    }

    public static long counterToMilli(long ticks) {
        // Integer division truncates, so 2500000 ticks give 2 ms.
        return ticks / 1000000L;
    }

    public static long nanoToCounter(long nanos) {
        // The identity, since a tick is a nanosecond.
        return nanos;
    }
}
