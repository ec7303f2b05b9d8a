/*
 * Exposes the JVM's garbage collector. Strategy and heuristic tables are read natively once in the
 * constructor, and the current ones are found by indexing those tables with native indexes.
 * Collection events go to listeners through the ListenerComponent base. The inner
 * GCStrategyListeners turns them into strategy change events by comparing the current strategy
 * after each collection, and it subscribes to collection events only while it has listeners of its
 * own. The suggest methods find a table index by object identity, and gc() runs the "runsystemgc"
 * diagnostic command, falling back to System.gc().
 */
package bea.jmapi;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.GarbageCollectionHeuristic;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.GarbageCollector;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.FinalizationListener;
import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.bea.jvm.event.GarbageCollectionStrategyChangeEvent;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class GarbageCollectorImpl extends ListenerComponent<GarbageCollectionEvent, GarbageCollectionListener> implements GarbageCollector {

	private final GCStrategyListeners gcStrategyListeners;
	/**
	 * Native indexes select entries from these arrays, and the suggest methods match callers'
	 * objects against them by identity.
	 */
	private final GarbageCollectionStrategy[] strategies;
	private final GarbageCollectionHeuristic[] heuristics;
	/**
	 * Looked up on the first gc() call and reused afterwards.
	 */
	private DiagnosticCommand.Command gcCommand;

	/**
	 * Constructor for GarbageCollectorImpl.
	 */
	public GarbageCollectorImpl(JVMImpl jvm) {
		super(jvm);
		GarbageCollectionStrategy[] s = null;
		GarbageCollectionHeuristic[] h;
		try {
			// If the heuristic read fails after the strategy read has succeeded, s already holds
			// the native strategies.
			s = getStrategies0();
			h = getHeuristics0();
		}
		catch (NotAvailableException e) {
			// With no native lists, one-element placeholders keep index-0 lookups valid. A
			// strategy list already read is kept.
			if (s == null)
				s = new GarbageCollectionStrategy[] { new GCStrategyImpl() };
			h = new GarbageCollectionHeuristic[] { new GCHeuristicImpl() };
		}
		this.strategies = s;
		this.heuristics = h;
		// Created last because its constructor calls getGarbageCollectionStrategy, which reads
		// this.strategies; creating it earlier would index a null array.
		gcStrategyListeners = new GCStrategyListeners(jvm);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// The "Dynamic GC" prefix is added only when isDynamic() holds.
		if(isDynamic()){
			buf.append("Dynamic GC, current strategy: ");
		}
		buf.append(this.getGarbageCollectionStrategy().toString());
		return buf.toString();
	}
	
	private native GarbageCollectionStrategy[] getStrategies0();

	private native GarbageCollectionHeuristic[] getHeuristics0();

	private native int getStrategy0();

	private native int getHeuristic0();

	private class GCStrategyListeners extends ListenerComponent<GarbageCollectionStrategyChangeEvent, GarbageCollectionStrategyChangeListener> implements GarbageCollectionListener {

		/**
		 * The strategy seen after the last checked collection, and the "old" value of the next
		 * change event.
		 */
		private GarbageCollectionStrategy strategy;

		public GCStrategyListeners(JVMImpl jvm) {
			super(jvm);
			this.strategy = getGarbageCollectionStrategy();
		}

		/* (non-Javadoc)
		 * @see bea.jmapi.ListenerComponent#addedFirstListener()
		 */
		protected void addedFirstListener() {
			// Subscribes this component to the outer collector's collection events, so the
			// strategy is compared only while change listeners exist.
			GarbageCollectorImpl.this.addGarbageCollectionListener(this);
		}

		
		/* (non-Javadoc)
		 * @see bea.jmapi.ListenerComponent#removedLastListener()
		 */
		protected void removedLastListener() {
			GarbageCollectorImpl.this.removeGarbageCollectionListener(this);
		}

		/**
		 * @see bea.jmapi.ListenerComponent#sendEvent(java.util.EventListener, java.util.EventObject)
		 */
		protected void sendEvent(GarbageCollectionStrategyChangeListener listener, GarbageCollectionStrategyChangeEvent event) {
			listener.onGarbageCollectionStrategyChange(event);
		}

		public void onGarbageCollection(GarbageCollectionEvent event) {
			GarbageCollectionStrategy s = getGarbageCollectionStrategy();
			// Identity comparison is enough because both values come from the same strategies
			// array.
			if (s != strategy) {
				// The event is stamped with the collection's end time. The stored strategy is
				// updated only after sending, so listeners receive the old one as the previous
				// strategy. The snapshot is not refreshed while unsubscribed, so the first
				// collection after listeners return reports any change made in between.
				GarbageCollectionStrategyChangeEvent event2 = new GarbageCollectionStrategyChangeEvent(GarbageCollectorImpl.this, event.getEndTime(), strategy, s);
				sendEvent(event2);
				strategy = s;
			}
		}
	}

	public boolean isGenerational() throws NotAvailableException {
		return getGarbageCollectionStrategy().isGenerational();
	}

	public native boolean hasCompaction() throws NotAvailableException;

	public boolean isIncremental() throws NotAvailableException {
		return getGarbageCollectionStrategy().isIncremental();
	}

	public boolean isConcurrent() throws NotAvailableException {
		return getGarbageCollectionStrategy().isConcurrent();
	}

	public boolean isParallel() throws NotAvailableException {
		return getGarbageCollectionStrategy().isParallel();
	}

	public native long getTotalGarbageCollectionCount();

	public native long getLastGCStart();

	public native long getLastGCEnd();

	public native long getTotalGarbageCollectionTime();

	private native long getNurserySize0();

	public long getNurserySize() {
		long nurserySize = getNurserySize0();
		// The native size is read first; a non-generational strategy or a size of 0 ends in
		// NotAvailableException.
		if (!isGenerational() || nurserySize ==0) {
			throw new NotAvailableException("getNurserySize is not supported unless the current GC is using a nursery."); //$NON-NLS-1$
		}
		return nurserySize;
	}

	private native void setNurserySize0(long size);

	public void setNurserySize(long nurserySize) {
		// Only the generational check applies here; the size is passed on unchecked.
		if (!isGenerational()) {
			throw new NotAvailableException("setNurserySize is not supported unless the current GC is using a nursery."); //$NON-NLS-1$
		}
		setNurserySize0(nurserySize);
	}

	public void addGarbageCollectionListener(GarbageCollectionListener listener) {
		super.addListener(listener);
	}

	public void removeGarbageCollectionListener(GarbageCollectionListener listener) {
		super.removeListener(listener);
	}

	public void addFinalizationListener(FinalizationListener listener) throws NotAvailableException {
		addFinalizationListener(listener, false);
	}
	
	public void addFinalizationListener(FinalizationListener listener, boolean onlyFailed) throws NotAvailableException {
		// Finalization listeners are not supported: adding or removing one always throws.
		throw new NotAvailableException();
	}

	public void removeFinalizationListener(FinalizationListener listener) throws NotAvailableException {
		throw new NotAvailableException();
	}

	public Collection<GarbageCollectionStrategy> getGarbageCollectionStrategies() throws NotAvailableException {
		// An unmodifiable view over the array, in native order.
		return Collections.unmodifiableCollection(Arrays.asList(this.strategies));
	}

	public GarbageCollectionStrategy getGarbageCollectionStrategy() throws NotAvailableException {
		// There is no fallback here: a native index outside the table throws
		// ArrayIndexOutOfBoundsException.
		return this.strategies[getStrategy0()];
	}

	public GarbageCollectionHeuristic getGarbageCollectionHeuristic() {
		return this.heuristics[getHeuristic0()];
	}

	public Collection<GarbageCollectionHeuristic> getGarbageCollectionHeuristics() throws NotAvailableException {
		return Collections.unmodifiableCollection(Arrays.asList(this.heuristics));
	}

	private native void suggestGCHeuristics(int index);

	public void suggestGarbageCollectionHeuristic(GarbageCollectionHeuristic heuristic) throws NotAvailableException {
		try {
			// Matches by identity, so only objects taken from getGarbageCollectionHeuristics can
			// be suggested; a native UnsupportedOperationException becomes NotAvailableException.
			for (int i = 0; i < this.heuristics.length; i++) {
				if (this.heuristics[i] == heuristic) {
					suggestGCHeuristics(i);
					return;
				}
			}
		}
		catch (UnsupportedOperationException e) {
			throw new NotAvailableException(e.getMessage());
		}
		// Reached when no entry matched; a null heuristic fails with NullPointerException at
		// toString.
		throw new NotAvailableException(heuristic.toString());
	}

	private native void suggestGCStrategy(int index);

	public void suggestGarbageCollectionStrategy(GarbageCollectionStrategy strategy) throws NotAvailableException {
		try {
			for (int i = 0; i < this.strategies.length; i++) {
				// Matches by identity, as for heuristics; an object that is not in the table falls
				// through to NotAvailableException.
				if (this.strategies[i] == strategy) {
					suggestGCStrategy(i);
					return;
				}
			}
		}
		catch (UnsupportedOperationException e) {
			throw new NotAvailableException(e.getMessage());
		}
		throw new NotAvailableException(strategy.toString());
	}

	public boolean isDynamic() throws NotAvailableException {
		// Needs more than one strategy as well as native self-optimization, so the one-entry
		// placeholder table is never dynamic.
		return this.strategies.length > 1 && isSelfOptimizing();
	}

	public native boolean isSelfOptimizing();

	public void addGarbageCollectionStrategyChangeListener(GarbageCollectionStrategyChangeListener listener) {
		// Strategy change listeners are held by the inner component, not by this collector's own
		// listener list.
		gcStrategyListeners.addListener(listener);
	}

	public void removeGarbageCollectionStrategyChangeListener(GarbageCollectionStrategyChangeListener listener) {
		gcStrategyListeners.removeListener(listener);
	}

	private native void setPauseTimeTarget0(long target);

	public void setPauseTimeTarget(long target) throws NotAvailableException {
		try {
			setPauseTimeTarget0(target);
		}
		catch (UnsupportedOperationException e) {
			// The native UnsupportedOperationException is turned into the NotAvailableException
			// this interface declares.
			throw new NotAvailableException(e.getMessage());
		}
	}

	public native long getPauseTimeTarget();

	public native long getMinPauseTimeTarget();

	public native long getMaxPauseTimeTarget();

	public void gc() {
        // While the lookup keeps failing, gcCommand stays null, so each call retries the lookup
        // and falls back to System.gc().
        if (gcCommand == null) {
        	try {
        		gcCommand = jvm.getDiagnosticCommand().getCommand("runsystemgc"); //$NON-NLS-1$
        	}
        	catch (NotAvailableException e) {
        		System.gc();
        		return;
        	}
        }
        // Runs the cached diagnostic command with the "full=true" argument.
        gcCommand.execute("full=true"); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see bea.jmapi.ListenerComponent#addedFirstListener()
	 */
	protected native void addedFirstListener();

	/**
	 * @see bea.jmapi.ListenerComponent#removedLastListener()
	 */
	protected native void removedLastListener();

	/**
	 * @see bea.jmapi.ListenerComponent#sendEvent(java.util.EventListener, java.util.EventObject)
	 */
	protected void sendEvent(GarbageCollectionListener listener, GarbageCollectionEvent event) {
		// Every collection event is delivered through onGarbageCollection; GCStrategyListeners is
		// reached this way when it is registered.
		listener.onGarbageCollection(event);
	}

}
