/*
 * Holds VM-wide settings in package-private static fields and offers system property lookup and
 * process uptime through native calls.
 */
package jrockit.vm;

public class VM {
    /**
     * No initializers appear here, so until assigned these read as false or 0.
     */
    static boolean isSMP;
    static int numCPUs;
    static boolean lockProfilingEnabled;
    static boolean profMonitors;
    static int thinLockContendedSpinCount;
    static int thinLockContendedPollCount;
    static int thinLockConvertToFatThreshold;
    static int fatLockContendedSpinCount;
    static int fatLockContendedPollCount;
    static int monitorContendedSpinCount;
    static int monitorContendedPollCount;
    static boolean useFatLockDeflation;
    static int fatLockDeflationThreshold;
    static boolean useLockQueueLength;
    static boolean useFatSpin;
    static boolean useAdaptiveFatSpin;
    static boolean reacquireShouldAlwaysSpin;
    static boolean useLazyUnlocking;
    static boolean lazyUnlockingIsGreedy;
    static boolean lazyUnlockingEnabledInJit;
    static int lazyUnlockingTransfers;
    static int lazyUnlockingRevertNotifyInterval;
    static long javaLockEnterControl;
    static boolean threadContentionMonitoringIsSupported;

    /**
     * Protected so the class can be subclassed but not created from outside the package or
     * subclasses.
     */
    protected VM() {
    }

    /**
     * Passing null as the default makes a missing property come back as whatever the native lookup
     * returns for that default.
     */
    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public native static String getProperty(String s, String defaultValue);
    public native static long getStartTime();
    /**
     * Subtracts getStartTime() from System.currentTimeMillis(); with now at 5000 and a start of
     * 2000 the result is 3000.
     */
    public static long getUptime() {
        long now = System.currentTimeMillis();
        long start = getStartTime();
        return now - start;
    }
}
