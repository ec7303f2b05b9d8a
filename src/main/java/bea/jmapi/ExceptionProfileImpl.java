/*
 * Profiles thrown exceptions of one Throwable type through native counters, with separate single
 * and composite counts that are each switched on and off in native code. Each enabled flag holds
 * what the native setter returned, and counts read 0 while their flag is off. getResetableInstance
 * wraps a copy in ResetableEntry, which reports counts relative to a baseline taken when counting
 * is enabled. The composite baseline is the sum of per-subtype counts kept in a weak map, so
 * unloaded subtypes drop out of it, and a class-load listener adds newly loaded subtypes with a
 * count of 0.
 */
package bea.jmapi;

import com.bea.jvm.ExceptionProfileEntry;
import com.bea.jvm.event.ClassLoadEvent;
import com.bea.jvm.event.ClassLoadListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

class ExceptionProfileImpl extends JVMComponentImpl implements ExceptionProfileEntry {

	private Class<? extends Throwable> throwableType;

	/**
	 * Each flag stores the native setter's result, not the requested value.
	 */
	private boolean singleEnabled;
	private boolean compositeEnabled;

	private native void checkAvailable();
	
	public ExceptionProfileImpl(JVMImpl jvm, Class<? extends Throwable> throwableType) {
		super(jvm);
		checkAvailable();
		// Generic bounds are erased at run time, so a raw caller could pass a non-Throwable class;
		// it is rejected here with its name.
		if (!Throwable.class.isAssignableFrom(throwableType)) throw new ClassCastException(throwableType.getName());
		this.throwableType = throwableType;
	}
	
	/**
	 * Reapplies both flags through the setters, so in ResetableEntry the overriding setters run
	 * during construction. Its fields have no initializers, so the baselines set here are kept.
	 */
	protected ExceptionProfileImpl(ExceptionProfileImpl other) {
		super(other.jvm);
		this.throwableType = other.throwableType;
		setSingleEnabled(other.isSingleEnabled());
		setCompositeEnabled(other.isCompositeEnabled());
	}

	public Class<? extends Throwable> getProfiled() {
		return throwableType;
	}

	public boolean isSingleEnabled() {
		return singleEnabled;
	}
	
	public void setSingleEnabled(boolean on) {
		singleEnabled = setSingleEnabled0(throwableType, on);
	}

	public native boolean setSingleEnabled0(Class<? extends Throwable> type, boolean on);

	public boolean isCompositeEnabled() {
		return compositeEnabled;
	}
	
	public void setCompositeEnabled(boolean on) {
		compositeEnabled = setCompositeEnabled0(throwableType, on);
	}

	public native boolean setCompositeEnabled0(Class<? extends Throwable> type, boolean on);

	public long getCompositeCount() {
		// When disabled, the count is 0 and no native call is made.
		return compositeEnabled ? getCompositeCount0(throwableType) : 0;
	}

	public long getSingleCount() {
		return singleEnabled ? getSingleCount0(throwableType) : 0;
	}

	private native long getCompositeCount0(Class<? extends Throwable> throwableType);

	private native long getSingleCount0(Class<? extends Throwable> throwableType);

	private native Object[] getSingleCounts0(Class<? extends Throwable> throwableType);

	public Map<Class<? extends Throwable>, Long> getSingleCounts() {
		// The map is empty only when both flags are off; with composite counting alone the
		// per-type counts are still read, which initCompositeCount relies on.
		if (!singleEnabled && !compositeEnabled) return Collections.emptyMap();
		Object[] arrays = getSingleCounts0(this.throwableType);
		// The native result holds two parallel arrays: element 0 holds the classes and element 1
		// their long counts. The loop length comes from the counts array.
		Object[] classes = (Object[])arrays[0];
		long[] counts = (long[])arrays[1];
		HashMap<Class<? extends Throwable>, Long> result = new HashMap<Class<? extends Throwable>, Long>(counts.length);
		for (int i = 0, n = counts.length; i < n; ++i) {
			Class<?> c = (Class<?>)classes[i];
			result.put(c.asSubclass(Throwable.class), new Long(counts[i]));
		}
		return result;
	}

	
	private static String toString(ExceptionProfileEntry e) {
		StringBuilder buf = new StringBuilder();
		buf.append(e.getProfiled().toString());
		// Example output: "class java.io.IOException count=3 composite=5", or "class
		// java.io.IOException - disabled".
		if (!e.isCompositeEnabled() && !e.isSingleEnabled()) buf.append(" - disabled");
		if (e.isSingleEnabled()) buf.append(" count=").append(e.getSingleCount());
		if (e.isCompositeEnabled()) buf.append(" composite=").append(e.getCompositeCount());
		return buf.toString();
	}
	

	public String toString() { return toString(this); }
	
	/**
	 * Turns both native counters off when the entry is collected; in ResetableEntry the overriding
	 * setters also clear the baselines and unregister the class-load listener.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		setSingleEnabled(false);
		setCompositeEnabled(false);
	}

	static private class ResetableEntry extends ExceptionProfileImpl implements ClassLoadListener {
		
		private long singleReset;
		private long compositeReset;
		/**
		 * The keys are weak, so a subtype whose class is unloaded drops out and its count leaves
		 * the composite baseline.
		 */
		private WeakHashMap<Class<? extends Throwable>, Long> types;
		private int numClasses;
		/**
		 * This listener is the one registered with the class library, not this entry itself.
		 */
		private WeakClassListener delegator;

		public ResetableEntry(ExceptionProfileImpl other) {
			super(other);
		}

		public void setCompositeEnabled(boolean on) {
			super.setCompositeEnabled(on);
			// The baseline is taken after the native setter has run, so it matches the counter's
			// new state.
			this.compositeReset = initCompositeCount(on);
		}
		
		public void setSingleEnabled(boolean on) {
			super.setSingleEnabled(on);
			// The baseline is the raw count, not the count relative to the previous baseline.
			this.singleReset = on ? super.getSingleCount() : 0;
		}
		
		/**
		 * Rebuilds the composite baseline as the sum of the tracked subtypes still present.
		 */
		private synchronized void checkDeadSubtypes() {
			if (types == null) return;
			long res = 0;
			for (Long l : types.values()) {
				res += l;
			}
			this.compositeReset = res;
		}
		
		public long getCompositeCount() {
			long now;
			long res;
			// Retries until the baseline is unchanged across reading the raw count. Example: with
			// a baseline of 10 and a raw count of 15, a subtype with count 4 that has dropped out
			// makes the baseline 6; the loop repeats and returns the raw count minus 6.
			do {
				now = compositeReset;
				res = super.getCompositeCount();
				checkDeadSubtypes();
			} while (now != compositeReset);
			return res - now;
		}

		public long getSingleCount() {
			// Example: a raw count of 12 at enable time and 20 now gives 8.
			return super.getSingleCount() - singleReset;
		}

		public ExceptionProfileEntry getResetableInstance() { return this; };

		private void addClass(Class<? extends Throwable> c, Long l) {
			// Classes from the bootstrap loader are tracked too: they are never unloaded, so their
			// counts stay in the baseline.
			synchronized (this) {
				if (this.types == null) {
					this.types = new WeakHashMap<Class<? extends Throwable>, Long>();
					this.numClasses = 0;
				}
				this.types.put(c, l);
				++this.numClasses;
			}
		}
		
		public void onClassLoad(ClassLoadEvent event) {
			Class<?> c = event.getClassObject();
			if (getProfiled().isAssignableFrom(c)) {
				// A newly loaded subtype cannot have been counted yet, so it joins the baseline at
				// 0.
				addClass(c.asSubclass(Throwable.class), new Long(0));
			}
		}

		private synchronized long initCompositeCount(boolean on) {
			long res = on ? super.getCompositeCount() : 0;
			this.types = null;
			// The old listener is removed before the rebuild, so enabling again does not register
			// it twice.
			if (this.delegator != null) jvm.getClassLibrary().removeClassLoadListener(this.delegator);
			// When disabled or nothing has been counted yet, no subtypes are tracked and the
			// baseline is 0. The raw count is asked, not the one relative to the old baseline.
			if (res == 0) return 0;
			if (this.delegator == null) this.delegator = new WeakClassListener(this);
			jvm.getClassLibrary().addClassLoadListener(this.delegator);
			// The baseline becomes the sum of the per-type counts, not the raw composite count.
			// Example: {IOException=3, FileNotFoundException=2} gives 5, and each type is tracked
			// with its count.
			Map<Class<? extends Throwable>, Long> m = getSingleCounts();
			res = 0;
			for (Map.Entry<Class<? extends Throwable>, Long> e : m.entrySet()) {
				long l = e.getValue().longValue();
				addClass(e.getKey(), l);
				res += l;
			}
			return res;
		}
		
		public String toString() { return ExceptionProfileImpl.toString(this); }
		
	}

	public ExceptionProfileEntry getResetableInstance() {
		return new ResetableEntry(this);
	}


}
