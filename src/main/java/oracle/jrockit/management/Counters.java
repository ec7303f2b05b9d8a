/*
 * Gives access to the JVM's performance counters by attaching read-only to a VM's perf data and
 * reading it through PerfInstrumentation. acquire() shares one instance for VM id 0, while other
 * ids get a new instance on each call; both require AllPermission under a security manager. The
 * counter list is cached after the first read and re-read only on flush. Lookups scan that list by
 * exact name or by regex prefix.
 */
package oracle.jrockit.management;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.AllPermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.management.counter.Counter;
import sun.management.counter.perf.PerfInstrumentation;
import jdk.internal.perf.Perf;

public final class Counters {

	private static Counters instance;

	private final int vmid;

	private Counters(int vmid) {
		this.vmid = vmid;
		// Field initializers run before this body, so perfInstr starts as null and then holds the
		// attach result.
		this.perfInstr = getPerfInstrumentation(vmid);
	}

	private PerfInstrumentation perfInstr = null;
	private boolean noPerfData = false;

	/**
	 * An empty buffer or an IllegalArgumentException sets noPerfData, so later calls return null
	 * without attaching again. An IOException becomes an InternalError.
	 */
	private synchronized PerfInstrumentation getPerfInstrumentation(int vmid) {
		if (noPerfData || perfInstr != null) {
			return perfInstr;
		} else {
			Perf perf = AccessController.doPrivileged(new Perf.GetPerfAction());
			try {
				ByteBuffer bb = perf.attach(vmid, "r");
				if (bb.capacity() == 0) {
					noPerfData = true;
					return null;
				}
				perfInstr = new PerfInstrumentation(bb);
			} catch (IllegalArgumentException e) {
				noPerfData = true;
			} catch (IOException e) {
				throw new InternalError(e.getMessage());
			}
			return perfInstr;
		}
	}

	public static synchronized Counters acquire() {
		if (System.getSecurityManager() != null) {
			System.getSecurityManager().checkPermission(new AllPermission());
		}
		if (instance == null) {
			instance = new Counters(0);
		}
		return instance;
	}

	public static Counters acquire(int vmid) {
		if (vmid == 0) {
			return acquire();
		}
		if (System.getSecurityManager() != null) {
			System.getSecurityManager().checkPermission(new AllPermission());
		}
		return new Counters(vmid);
	}

	private List<Counter> counters;

	/**
	 * Without perf data an empty list is cached. A true flush re-reads all counters into a new
	 * unmodifiable list.
	 */
	public synchronized List<Counter> getPerformanceCounters(boolean flush) {
		if (counters == null || flush) {
			if (perfInstr == null) {
				counters = Collections.emptyList();
				return counters;
			}

			counters = Collections.unmodifiableList(perfInstr.getAllCounters());
		}
		return counters;
	}

	public synchronized List<Counter> getPerformanceCounters() {
		return getPerformanceCounters(false);
	}

	/**
	 * Scans the cached list and returns the first exact name match, or null.
	 */
	public Counter getPerformanceCounter(String name) {
		for (Counter c : getPerformanceCounters()) {
			if (name.equals(c.getName())) {
				return c;
			}
		}
		return null;
	}

	/**
	 * lookingAt anchors at the start but not the end, so "gc" matches "gc.count". Invalid regex
	 * syntax throws from compile.
	 */
	public List<Counter> findPerformanceCounters(String pattern) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher("");
		List<Counter> res = new ArrayList<Counter>();
		for (Counter c : getPerformanceCounters()) {
			String name = c.getName();
			m.reset(name);
			if (m.lookingAt()) {
				res.add(c);
			}
		}
		return res;
	}

	@Override
	public String toString() {
		return "Performance counters (" + vmid + ")";
	}
}
