package jrockit.memory;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/**
 * Subclasses of ClearedPhantomReference define the clean() method
 * that executes when the referent is reclaimed by GC.
 */
public abstract class ClearedPhantomReference extends PhantomReference {
	// Dummy reference queue that will never be garbage collected
	private final static ReferenceQueue dummyQueue = new ReferenceQueue();
	
	/**
	 * Create a new PhantomReference to the given object,
	 * registered with the internal dummy ReferenceQueue.
	 *
	 */
	public ClearedPhantomReference(Object referent) {
		// The shared static queue stays reachable as long as this class is loaded, so references
		// made this way are never left without a queue.
		super(referent, dummyQueue);
	}
	
	/**
	 * Create a new PhantomReference to the given object,
	 * registered with the given ReferenceQueue.
	 *
	 */
	public ClearedPhantomReference(Object referent, ReferenceQueue queue) {
		super(referent, queue);
	}
	
	/**
	 * Called when the referenced object has been reclaimed.
	 * This method must be implemented by subclasses.
	 *
	 */
	public abstract void clean();
}
