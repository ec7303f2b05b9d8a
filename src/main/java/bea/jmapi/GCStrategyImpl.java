/*
 * Describes one garbage collection strategy as a name plus six feature flags, which are fixed at
 * construction. A Properties view built from the generational, mark and sweep flags is made on
 * first use and cached, and both toString and getDescription are built on it. The combined
 * isConcurrent and isParallel queries are true when either the mark or the sweep phase has that
 * feature.
 */
package bea.jmapi;

import com.bea.jvm.GarbageCollectionStrategy;

import java.util.Map;
import java.util.Properties;

public class GCStrategyImpl implements GarbageCollectionStrategy {

	private String name;
	
	private boolean isGenerational;
	private boolean isParallelMark;
	private boolean isParallelSweep;
	private boolean isConcurrentMark;
	private boolean isConcurrentSweep;
	private boolean isIncremental;
	/**
	 * Built on the first getStrategyProperties call and reused afterwards.
	 */
	private transient Properties strategyProperties;
	

	private GCStrategyImpl(String name, boolean isGenerational, boolean isParallelMark, boolean isParallelSweep, boolean isConcurrentMark, boolean isConcurrentSweep, boolean isIncremental) {
		this.name = name;
		this.isGenerational = isGenerational;
		this.isParallelMark = isParallelMark;
		this.isParallelSweep = isParallelSweep;
		this.isConcurrentMark = isConcurrentMark;
		this.isConcurrentSweep = isConcurrentSweep;
		this.isIncremental = isIncremental;
	}
	
	GCStrategyImpl() {
		// A placeholder named "<unknown>" with every flag false.
		this("<unknown>", false, false, false, false, false, false);
	}


	public boolean isConcurrentMark() {
		return isConcurrentMark;
	}

	public boolean isConcurrentSweep() {
		return isConcurrentSweep;
	}

	public boolean isParallelMark() {
		return isParallelMark;
	}

	public boolean isParallelSweep() {
		return isParallelSweep;
	}

	public String getName() {
		return name;
	}

	public Properties getStrategyProperties() {
		if (strategyProperties == null) {
			Properties p = new Properties();
			p.put("generational", isGenerational() ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
			// Parallel takes precedence when both flags are set for a phase; with neither set the
			// value is "<unknown>". The incremental flag is not included.
			p.put("mark", isParallelMark() ? "parallel" : (isConcurrentMark() ? "concurrent" : "<unknown>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			p.put("sweep", isParallelSweep() ? "parallel" : (isConcurrentSweep() ? "concurrent" : "<unknown>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			strategyProperties = p;
		}
		return strategyProperties;
	}

	public String getDescription() {
		return toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(this.name);
		// Properties extends Hashtable, so the entry order is not defined; the placeholder prints
		// as "<unknown>" followed by generational=false, mark=<unknown> and sweep=<unknown> in
		// some order.
		for (Map.Entry<Object, Object> e : getStrategyProperties().entrySet()) {
			buf.append(", ").append(e.getKey()).append("=").append(e.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return buf.toString();
	}
	
	public boolean isConcurrent() {
		return isConcurrentMark() || isConcurrentSweep();
	}

	/**
	 * @return Returns the isGenerational.
	 */
	public boolean isGenerational() {
		return isGenerational;
	}

	public boolean isParallel() {
		return isParallelMark() || isParallelSweep();
	}

	public boolean isIncremental() {
		return isIncremental;
	}
}
