package com.bea.jvm;

import com.bea.jvm.event.FinalizationListener;
import com.bea.jvm.event.GarbageCollectionListener;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;

import java.util.Collection;

/**
 * Provides access and control over JVM garbage collection system.
 */
public interface GarbageCollector extends JVMComponent {

	/**
	 *  Returns a description of this GarbageCollector suitable to display in 
	 *  user oriented applications.
	 */
	public String getDescription();
	
	/**
	 *  Indicates whether this collector supports generational Garbage collection.
	 */
	public boolean isGenerational() throws NotAvailableException;

	/**
	 *  Indicates whether this garbage collector performs compaction.
	 */
	public boolean hasCompaction() throws NotAvailableException;
	
	/**
	 * Indicates whether this garbage collector is incremental.  <code>true</code> if
	 * it is, <code>false</code> otherwise.
	 */
	public boolean isIncremental() throws NotAvailableException;

	/**
	 * Indicates whether this garbage collector performs garbage collection in
	 * a different thread than an application thread.  <code>true</code> if it
	 * is, <code>false</code> otherwise.
	 */
	public boolean isConcurrent() throws NotAvailableException;
	
	/**
	 * Indicates whether this garbage collector performs garbage collection using
	 * multiple threads.  <code>true</code> if it is, <code>false</code> otherwise.
	 */
	public boolean isParallel() throws NotAvailableException;

	/**
	*   Returns the total number of collections that have occurred.
	*   @return total number of collections that have occurred.
	*   @throws NotAvailableException if result cannot be returned.
	*/
	public long getTotalGarbageCollectionCount() throws NotAvailableException;

	/**
	*   Returns the start time of the last garbage collection.
	*/
	public long getLastGCStart() throws NotAvailableException;

	/**
	*   Returns the end time of the last garbage collection.
	*/
	public long getLastGCEnd() throws NotAvailableException;

	/**
	*   Returns the approximate accumulated collection elapsed time.
	*
	*   @return the accumulated collection elapsed time.
	*/
	public long getTotalGarbageCollectionTime() throws NotAvailableException;

	/**
	*   Returns the current size (bytes) of the nursery.
	*   @return size of nursery (bytes)
	*/
	public long getNurserySize() throws NotAvailableException;

	/**
	*   If supported, sets the size of the nursery.
	*/
	public void setNurserySize (long nurserySize) throws NotAvailableException;

	/**
	*   Registers a listener to be invoked by the VM when
	*   a garbage collection occurs.
	*/
	public void addGarbageCollectionListener (GarbageCollectionListener l) throws NotAvailableException;

	/**
	 * Counterpart of addGarbageCollectionListener.
	 */
	public void removeGarbageCollectionListener (GarbageCollectionListener l) throws NotAvailableException;

	/**
	 *  Registers a listener to be notified with finalization events.
	 */
	public void addFinalizationListener (FinalizationListener listener) throws NotAvailableException;

	/**
	 *  Registers a listener to be notified with finalization events.
	 */
	public void addFinalizationListener (FinalizationListener listener, boolean once) throws NotAvailableException;

	/**
	 * The only remove for finalization listeners, covering both addFinalizationListener overloads.
	 */
	public void removeFinalizationListener (FinalizationListener listener) throws NotAvailableException;

	/**
	*   Returns the collection of garbage collection strategies available.
	*/
	public Collection<GarbageCollectionStrategy> getGarbageCollectionStrategies() throws NotAvailableException;

	/**
	 * Strategy in use; suggestGarbageCollectionStrategy only suggests, so read this to see which
	 * strategy is active.
	 */
	public GarbageCollectionStrategy getGarbageCollectionStrategy() throws NotAvailableException;

	/**
	 * Heuristics on offer, the counterpart of getGarbageCollectionStrategies for
	 * suggestGarbageCollectionHeuristic.
	 */
	public Collection<GarbageCollectionHeuristic> getGarbageCollectionHeuristics() throws NotAvailableException;

	/**
	 * Heuristic in use; unlike the strategy getter, declares no NotAvailableException.
	 */
	public GarbageCollectionHeuristic getGarbageCollectionHeuristic();

	/**
	*   Suggests to the VM to change the active GarbageCollectionStrategy.
	*   A suggestion to change to a strategy already in use may be silently ignored by the
	*   implementation.
	*/
	public void suggestGarbageCollectionStrategy (GarbageCollectionStrategy strategy) throws NotAvailableException;

	/**
	*   Suggests to the VM to change the active GarbageCollectionHeuristic.
	*   A suggestion to change to a heuristic already in use may be silently ignored by the
	*   implementation.
	*/
	public void suggestGarbageCollectionHeuristic (GarbageCollectionHeuristic heuristic) throws NotAvailableException;

	public boolean isDynamic() throws NotAvailableException;

	public boolean isSelfOptimizing() throws NotAvailableException;

	/**
	*   Registers a listener to be invoked by the VM when
	*   a change to GarbageCollectionStrategy occurs.
	*/
	public void addGarbageCollectionStrategyChangeListener (GarbageCollectionStrategyChangeListener l) throws NotAvailableException;

	/**
	 * Counterpart of addGarbageCollectionStrategyChangeListener.
	 */
	public void removeGarbageCollectionStrategyChangeListener (GarbageCollectionStrategyChangeListener l) throws NotAvailableException;
	
	/**
	*   Sets the target pause time.
	*/
	public void setPauseTimeTarget (long nanoSeconds) throws NotAvailableException;

	/**
	 * Same unit as setPauseTimeTarget, which takes nanoseconds.
	 */
	public long getPauseTimeTarget() throws NotAvailableException;

	/**
	*   Returns the minimum pause time target.
	*/
	public long getMinPauseTimeTarget();

	/**
	*   Returns the maximum pause time target.
	*/
	public long getMaxPauseTimeTarget();
	
	/**
	 *  Runs garbage collection.
	 */
	public void gc();
}
