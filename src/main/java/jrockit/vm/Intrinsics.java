package jrockit.vm;

/**
 * Compiler intrinsics.
 * <p>
 * Intrinsics are untyped arithmetic, logical and/or bookkeeping functions that do not have a meaningful implementation in Java or break Java
 * semantics. They allow library services to efficiently compose complex behavior.
 */
public final class Intrinsics
{
    /** Prefetch with highest degree of locality. */
    public static final int PREFETCH_HIGHEST = 0;
    /** Prefetch with higher degree of locality. */
    public static final int PREFETCH_HIGHER = 1;
    /** Prefetch with high degree of locality. */
    public static final int PREFETCH_HIGH = 2;
    /** Prefetch with basic degree of locality. */
    public static final int PREFETCH_BASIC = 3;
    /** Denotes a release memory barrier. */
    public static final int MEMBAR_RELEASE = 0;
    /** Denotes an acquire memory barrier. */
    public static final int MEMBAR_ACQUIRE = 1;
    /** Denotes a full memory barrier. */
    public static final int MEMBAR_TOTAL = 2;

    /** The class may not be instantiated. */
    private Intrinsics()
    {
    }

    /** Performs a short pause. */
    public static native void microPause();

    /**
     * Returns the CPU time stamp counter.
     *
     * @return the time stamp.
     */
    public static native long getCPUTimeStamp();

    /**
     * Returns the result of an "unsigned greater than" comparison.
     *
     * @param x the first number.
     * @param y the second number.
     * @return x &gt; y for two unsigned operands.
     */
    public static native boolean cmpugt(long x, long y);

    /**
     * Emits an allocation prefetch.
     *
     * @param hwPrefetchType the hardware prefetch type.
     * @param stepsizeOrMaxBytes the step size or maximum number of bytes.
     * @param relativePointerToPrefetch the relative pointer to prefetch.
     */
    public static native void allocationPrefetch(long hwPrefetchType,
            long stepsizeOrMaxBytes,
            long relativePointerToPrefetch);

    /**
     * Emits a prefetch for the given object.
     *
     * @param obj the object
     */
    public static native void prefetch(Object obj);

    /**
     * Emits a prefetch for the given object.
     *
     * @param obj the object
     * @param degreeOfLocality the degree of locality, one of the PREFETCH_ constants.
     */
    public static native void prefetch(Object obj, int degreeOfLocality);

    /**
     * Emits a prefetch for the given object.
     *
     * @param obj the object
     * @param degreeOfLocality the degree of locality, one of the PREFETCH_ constants.
     * @param offset the number of bytes from the start of the object to prefetch, 0 = prefetch start of the object
     */
    public static native void prefetch(Object obj,
            int degreeOfLocality,
            int offset);

    /**
     * Emits a prefetch for the given address.
     *
     * @param addr the address
     */
    public static native void prefetch(long addr);

    /**
     * Emits a prefetch for the given address.
     *
     * @param addr the address
     * @param degreeOfLocality the degree of locality, one of the PREFETCH_ constants.
     */
    public static native void prefetch(long addr, int degreeOfLocality);

    /**
     * Emits a prefetch for the given address.
     *
     * @param addr the address
     * @param degreeOfLocality the degree of locality, one of the PREFETCH_ constants.
     * @param offset the number of bytes from the given address to prefetch
     */
    public static native void prefetch(long addr,
            int degreeOfLocality,
            int offset);

    /**
     * Apply memory barrier.
     *
     * @param flags the type of barrier, one of the MEMBAR_ constants
     */
    public static native void membar(int flags);

    /** Emits a full memory barrier. */
    public static native void membarFull();

    /**
     * Emits an opcode that does nothing.
     *
     * @param length the length of the no-op.
     */
    public static native void nop(int length);

    /** Emits the target-dependent safepoint check. */
    public static native void safepoll();

    /** String index search using SSE4 instructions. */
    public static native int sse4indexOf(String s1, String s2,
            char[] tmpValue1,
            int tmpOffset1,
            char[] tmpValue2,
            int tmpOffset2,
            int tmpLength2,
            int tmpLength1,
            int tmpFromIndex);
}
