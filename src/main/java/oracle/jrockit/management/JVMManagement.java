/*
 * Implements VMManagement by delegating nearly every call to a wrapped instance, and adds a
 * name-indexed snapshot of the internal performance counters plus conversion of tick counters into
 * milliseconds and nanoseconds. The constructor wraps the given VMManagement or, when null, the
 * platform one, reads all counters once into counterMap, and derives the tick rates from the
 * counter whose name ends in rt.counterFrequency. Two support checks are resolved reflectively in
 * a static initializer and answer false when the method is absent or its call fails.
 */
package oracle.jrockit.management;

import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import sun.management.ManagementFactoryHelper;
import sun.management.VMManagement;
import sun.management.counter.Counter;
import sun.management.counter.LongCounter;
import sun.management.counter.Units;

/**
 * JVMManagement controls information about the running JVM.
 * 
 * @see sun.management.VMManagement
 */
final class JVMManagement implements VMManagement {
	
	/**
	 * Target of all the delegating getters below; set once in the constructor.
	 */
	private final VMManagement vmm;
	/**
	 * Counters known at construction, keyed by full name; counters created later are not added.
	 */
	private final HashMap<String,Counter> counterMap;
	private final JVM jvm;
	
	/**
	 * Null when VMManagement has no such method; set only by initReflection.
	 */
	private static Method isObjectMonitorUsageSupported = null;
	private static Method isSynchronizerUsageSupported = null;
	
	/**
	 * Counter ticks per millisecond and per nanosecond, both from rt.counterFrequency; a frequency
	 * of 1,000,000,000 gives 1,000,000 ticks per ms and 1.0 per ns.
	 */
	private final double ticksPerMillis;
	private final double ticksPerNanos;
	
	static {
		initReflection();
	}
	
	/**
	 * Constructor taking the JVM and the VMManagement to wrap. If
	 * the VMManagement is null, the platform one is used.
	 */
	public JVMManagement(JVM jvm, VMManagement vmm) throws Exception {
		this.jvm = jvm;
		if (vmm == null) {
			// Read the platform VMManagement from its private field.
			Field f = ManagementFactoryHelper.class.getDeclaredField("jvm");
			f.setAccessible(true);
			vmm = (VMManagement) f.get(null);
		}
		this.vmm = vmm;
		
		// The pattern .* matches every counter name, so the map holds the full set; a repeated
		// name keeps the last counter seen.
		List<Counter> counters = vmm.getInternalCounters(".*");
		HashMap<String,Counter> map = new HashMap<String,Counter>();
		Iterator<Counter> i = counters.iterator();
		while (i.hasNext()) {
			Counter c = i.next();
			map.put(c.getName(), c);
		}
		counterMap = map;

		// Prepare some value helpers
		LongCounter ticks =
			(LongCounter)this.getAnyCounter("rt.counterFrequency");
		// The constructor fails with InternalError when no counter name ends in
		// rt.counterFrequency, since both rates depend on it.
		if (ticks == null)
			throw new InternalError("require counter not found");
		// Floating-point division keeps fractional rates; a 1,000 Hz counter gives 0.000001 ticks
		// per ns and 1.0 per ms.
		ticksPerNanos = ticks.longValue() / 1000000000.0;
		ticksPerMillis = ticks.longValue() / 1000.0;
	}

	/**
	 * Constructor using the current JVM and the platform VMManagement.
	 */
	public JVMManagement() throws Exception {
		// Uses the JVM from JVMFactory and passes null so the platform VMManagement is read.
		this(JVMFactory.getJVM(), null);
	}
	
	public JVM getJVM() {
		return jvm;
	}
	
	public VMManagement getVMManagement() {
		return vmm;
	}
	
	public int getAvailableProcessors() {
		return vmm.getAvailableProcessors();
	}
	
	public String getBootClassPath() {
		return vmm.getBootClassPath();
	}
	
	public long getClassInitializationTime() {
		return vmm.getClassInitializationTime();
	}
	
	public long getClassLoadingTime() {
		return vmm.getClassLoadingTime();
	}
	
	public String getClassPath() {
		return vmm.getClassPath();
	}
	
	public long getClassVerificationTime() {
		return vmm.getClassVerificationTime();
	}
	
	public String getCompilerName() {
		return vmm.getCompilerName();
	}
	
	public int getDaemonThreadCount() {
		return vmm.getDaemonThreadCount();
	}
	
	public long getInitializedClassCount() {
		return vmm.getInitializedClassCount();
	}
	
	public List<Counter> getInternalCounters(String arg0) {
		return vmm.getInternalCounters(arg0);
	}
	
	public String getLibraryPath() {
		return vmm.getLibraryPath();
	}
	
	public int getLiveThreadCount() {
		return vmm.getLiveThreadCount();
	}
	
	public int getLoadedClassCount() {
		return vmm.getLoadedClassCount();
	}
	
	public long getLoadedClassSize() {
		return vmm.getLoadedClassSize();
	}
	
	public String getManagementVersion() {
		return vmm.getManagementVersion();
	}
	
	public long getMethodDataSize() {
		return vmm.getMethodDataSize();
	}
	
	public String getOsArch() {
		return vmm.getOsArch();
	}
	
	public String getOsName() {
		return vmm.getOsName();
	}
	
	public String getOsVersion() {
		return vmm.getOsVersion();
	}
	
	public int getPeakThreadCount() {
		return vmm.getPeakThreadCount();
	}
	
	public long getSafepointCount() {
		return vmm.getSafepointCount();
	}
	
	public long getSafepointSyncTime() {
		return vmm.getSafepointSyncTime();
	}
	
	public long getStartupTime() {
		return vmm.getStartupTime();
	}
	
	public long getTotalApplicationNonStoppedTime() {
		return vmm.getTotalApplicationNonStoppedTime();
	}
	
	public long getTotalClassCount() {
		return vmm.getTotalClassCount();
	}
	
	public long getTotalCompileTime() {
		return vmm.getTotalCompileTime();
	}
	
	public long getTotalSafepointTime() {
		return vmm.getTotalSafepointTime();
	}
	
	public long getTotalThreadCount() {
		return vmm.getTotalThreadCount();
	}
	
	public long getUnloadedClassCount() {
		return vmm.getUnloadedClassCount();
	}
	
	public long getUnloadedClassSize() {
		return vmm.getUnloadedClassSize();
	}
	
	public boolean getVerboseClass() {
		return vmm.getVerboseClass();
	}
	
	public boolean getVerboseGC() {
		return vmm.getVerboseGC();
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getVmArguments() {
		return vmm.getVmArguments();
	}
	
	public String getVmId() {
		return vmm.getVmId();
	}
	
	public String getVmName() {
		return vmm.getVmName();
	}
	
	public String getVmSpecName() {
		return vmm.getVmSpecName();
	}
	
	public String getVmSpecVendor() {
		return vmm.getVmSpecVendor();
	}
	
	public String getVmSpecVersion() {
		return vmm.getVmSpecVersion();
	}
	
	public String getVmVendor() {
		return vmm.getVmVendor();
	}
	
	public String getVmVersion() {
		return vmm.getVmVersion();
	}
	
	public boolean isBootClassPathSupported() {
		return vmm.isBootClassPathSupported();
	}
	
	public boolean isCompilationTimeMonitoringSupported() {
		return vmm.isCompilationTimeMonitoringSupported();
	}
	
	public boolean isCurrentThreadCpuTimeSupported() {
		return vmm.isCurrentThreadCpuTimeSupported();
	}
	
	public boolean isOtherThreadCpuTimeSupported() {
		return vmm.isOtherThreadCpuTimeSupported();
	}
	
	public boolean isThreadContentionMonitoringEnabled() {
		return vmm.isThreadContentionMonitoringEnabled();
	}
	
	public boolean isThreadContentionMonitoringSupported() {
		return vmm.isThreadContentionMonitoringSupported();
	}
	
	public boolean isThreadCpuTimeEnabled() {
		return vmm.isThreadCpuTimeEnabled();
	}

	public boolean isThreadAllocatedMemorySupported() {
		return vmm.isThreadAllocatedMemorySupported();
	}

	public boolean isThreadAllocatedMemoryEnabled() {
		return vmm.isThreadAllocatedMemoryEnabled();
	}

	public boolean isGcNotificationSupported() {
		return vmm.isGcNotificationSupported();
	}

	public boolean isRemoteDiagnosticCommandsSupported() {
		return vmm.isRemoteDiagnosticCommandsSupported();
	}

	public long getUptime() {
		return vmm.getUptime();
	}
	
	// The following two methods are looked up reflectively, since
	// they may be missing from VMManagement.
	@SuppressWarnings("unchecked")
	private static void initReflection() {
		// If the first lookup fails the second is not tried, so both stay null; if only the second
		// fails, the first remains set.
		try {
			Class c = sun.management.VMManagement.class;
			isObjectMonitorUsageSupported =
				c.getMethod("isObjectMonitorUsageSupported");
			isObjectMonitorUsageSupported.setAccessible(true);
			isSynchronizerUsageSupported =
				c.getMethod("isSynchronizerUsageSupported");
			isSynchronizerUsageSupported.setAccessible(true);
		} catch (NoSuchMethodException e) {
			// Ok
		}
	}
	
	public boolean isObjectMonitorUsageSupported() {
		try {
			if (isObjectMonitorUsageSupported == null)
				return false;
			// Invoked on the wrapped vmm; any reflective or cast failure, including unboxing a
			// null result, yields false.
			return (Boolean) isObjectMonitorUsageSupported.invoke(vmm);
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean isSynchronizerUsageSupported() {
		try {
			if (isSynchronizerUsageSupported == null)
				return false;
			return (Boolean) isSynchronizerUsageSupported.invoke(vmm);
		} catch (Exception e) {
			return false;
		}
	}
	
	public Counter getCounter(final String name) {
		return counterMap.get(name);
	}
	
	/**
	 * Returns the first counter whose name ends with extension in HashMap iteration order, so with
	 * several matches which one comes back is not fixed; null when none match.
	 */
	public Counter getAnyCounter(String extension) {
		for (String s: counterMap.keySet()) {
			if (s.endsWith(extension))
				return counterMap.get(s);
		}
		return null;
	}
	
	/**
	 * The map's live values view, not a copy.
	 */
	public Collection<Counter> getCounters() {
		return counterMap.values();
	}

	/**
	 * A null counter converts to 0; otherwise the tick count is divided by the rate and truncated
	 * toward zero, e.g. 2,500,000 ticks at 1,000,000 ticks per ms give 2 ms.
	 */
	public long ticksToMillis(final LongCounter c) {
		if (c == null)
			return 0L;
		// Checked only when assertions are enabled.
		assert c.getUnits() == Units.TICKS;
		return (long)(c.longValue() / ticksPerMillis);
	}
	
	/**
	 * Same as ticksToMillis at nanosecond scale: 3,000 ticks at 1.0 tick per ns give 3,000 ns.
	 */
	public long ticksToNanos(final LongCounter c) {
		if (c == null)
			return 0L;
		assert c.getUnits() == Units.TICKS;
		return (long)(c.longValue() / ticksPerNanos);
	}
}
