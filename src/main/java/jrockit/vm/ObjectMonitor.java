package jrockit.vm;

import jrockit.memory.ClearedPhantomReference;

/**
 * The ObjectMonitor contains the monitor data structure for each inflated
 * monitor in the JVM.
 */
public final class ObjectMonitor extends ClearedPhantomReference {

    Thread lockQueue = null;
    Thread lockLast = null;
    Thread waitQueue = null;
    Thread waitLast = null;
    int currentTIdx;        /* Identity of the current holder */
    int lastHolderTIdx;     /* Identity of the last holder */
    int mIndex;             /* Index into all monitors */
    int lockQueueLength;    /* Number of waiting threads */
    int fatLockDeflationCount;
    boolean doNotSpin;

    ObjectMonitor(Object referent) {
        super(referent);
    }

    /**
     * Hands this monitor to Locks.releaseMonitor. This class holds the queue and holder fields for
     * other classes in the package to use.
     */
    public void clean(){
        Locks.releaseMonitor(this);
    }
}
