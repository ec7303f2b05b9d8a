package jrockit.memory;

import java.security.AccessController;
import java.security.PrivilegedAction;

import jrockit.vm.GC;

/**
 * Provides control over finalization
 *
 */
public class Finalizer {
    
    // No instancing of this class in the public interface
    private Finalizer() {}

    /**
     * Invoke finalize method on given object.
     * @param f The object to finalize.
     */
    private static native void runFinalizer(Object f);

    /**
     * Handle the logic for finalizing an object.
     */
    private static void doFinalize(Object f) {
        try {
            // Enums are never finalized
            if (!(f instanceof java.lang.Enum<?>)) {
                // Finalizers are skipped for enum instances, and any Throwable is swallowed so
                // that one bad finalizer cannot stop the thread that drains the queue.
                runFinalizer(f);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Retrieves the next object in the finalizer queue.
     *
     * @param handle Finalization thread handle to use.
     * @return The object or null if no more objects exist in the queue.
     */
    private static native Object getNextFinalizee(long handle);

    /**
     * Retrieves size of finalizer array that can be passed to
     * waitForFinalizee.
     *
     * @param handle Finalization thread handle to use.
     * @return the size of the argument array
     */
    private static native int getFinalizeeArraySize(long handle);

    /**
     * Blocks and waits for an array of finalizees to be
     * available. It then fills the array with references to these
     * objects. Returns the number of items found in the array.
     *
     * @param handle Finalization thread handle to use.
     * @param o Array to be filled with finalizees.
     * @return Number of items in the array.
     */
    private static native int waitForFinalizees(long handle, Object[] o);

    /**
     * Retrieves the next object in the finalizer queue without
     * respecting any state flags.
     *
     * @param handle Finalization thread handle to use.
     * @return The object or null if no more objects exist in the queue.
     */
    private static native Object getUnfinalizedFinalizee(long handle);


    /**
     * Initialize finalization thread specific state.
     * @return Handle which must be used when calling finalization
     * specific functions.
     */
    private static native long createGlobalContext();

    /**
     * Destroy a finalization thread specific state.
     * @param handle Handle to be destroyed.
     */
    private static native void destroyGlobalContext(long handle);

    /**
     * Returns the top-level thread group of the current thread.
     */
    private static ThreadGroup getTopThreadGroup() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();

        // This climbs to the root group. Finalizer threads created there do not belong to whatever
        // group the caller is in.
        for (ThreadGroup pg; (pg = g.getParent()) != null; g = pg);

        return g;
    }

    /**
     * Helper method to create a new/secondary finalizer thread
     * and wait for it to finish.
     * @param target Runnable object to start inside the thread
     */
    private static void forkSecondaryFinalizer(final Runnable target, 
        				       final String threadName) {        
        AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    // Runs privileged so that creating a thread in the root group does not fail
                    // the caller's access checks.
                    Thread t = new Thread(getTopThreadGroup(),
                                          target, threadName);
                    t.start();
                    // The caller blocks until the pass is complete. An interrupt ends the wait
                    // early and is not restored.
                    try { t.join(); } catch (InterruptedException x) { }

                    return null;
		}       
        	      });
    }
 
    // Public interface to finalization //

    /**
     * Execute finalizers for objects that no longer are reachable.
     */
    public static void runFinalization() {
        // Run a GC first so that unreachable objects are queued for finalization
        GC.runNormalGc();

        forkSecondaryFinalizer(new Runnable() {
                public void run() {
                    // Each pass gets its own context, which is destroyed in finally even if
                    // retrieval throws.
                    long id = createGlobalContext();
                    try {
                        do {
                            Object f = getNextFinalizee(id);
                            if (f == null) {
                                break;
                            }
                            doFinalize(f);
                        } while (true);
                    } finally {
                        destroyGlobalContext(id);
                    }
                }
        }, "Secondary Finalizer");
    }

    /**
     * Empties the finalizer queue by polling for finalized objects.
     * This method implements the functionality of a secondary thread
     * that polls for finalized objects.
     */
    private static void runAllFinalizers() {
        forkSecondaryFinalizer(new Runnable() {
                public void run() {
                    long id = createGlobalContext();
                    try {
                        do {                     
                            // Only after the queue is found empty is a GC forced, followed by one
                            // more try. The loop ends when both tries return null.
                            Object f = getUnfinalizedFinalizee(id);
                            if (f == null) {
                                // make sure unreachable finalizers
                                // aren't stuck on the queue without
                                // executing their finalize() method.
                                GC.runNormalGc();
 
                                f = getUnfinalizedFinalizee(id);
                            }

                            if (f == null) {
                                break;
                            }

                            doFinalize(f);
                        } while (true);
                    } finally {
                        destroyGlobalContext(id);
                    }
                }
        }, "Unsafe Secondary Finalizer");
    }

    /**
     * The primary finalizer thread. Calls the finalizers.
     */
    private static void startFinalizerThread(final long id) {
        Thread primaryFinalizerThread = new Thread(getTopThreadGroup(),
                                                   new Runnable() {
                public void run() {
                    // The array is sized once from the native side. Slots are set to null after
                    // use so finalized objects are not held until the next batch.
                    Object[] finalizee = new Object[getFinalizeeArraySize(id)];

                    int n = waitForFinalizees(id, finalizee);
                    // A count of zero or less ends the primary thread.
                    while (n > 0) {
                        for (int i = 0; i < n; ++i) {
                            doFinalize(finalizee[i]);
                            finalizee[i] = null;
                        }

                        n = waitForFinalizees(id, finalizee);
                    }
                }
            }, "Finalizer");

        // Runs above normal priority so finalization keeps up. As a daemon thread it does not keep
        // the JVM alive.
        primaryFinalizerThread.setPriority(Thread.NORM_PRIORITY+3);
        primaryFinalizerThread.setDaemon(true);
        primaryFinalizerThread.start();
    }

}
