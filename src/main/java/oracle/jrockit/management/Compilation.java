/*
 * Reports the accumulated JIT and optimizing compile times in milliseconds, converting tick
 * counters that are looked up once at construction.
 */
package oracle.jrockit.management;

import sun.management.counter.LongCounter;

class Compilation extends BeanBase implements CompilationMBean {

	private final LongCounter jitTime = (LongCounter) getAnyCounter("ci.jit.totalTime");

	private final LongCounter optTime = (LongCounter) getAnyCounter("ci.opt.totalTime");

	public Compilation(JVMManagement mgmt) {
		super(mgmt);
	}

	public long getJITCompilationTime() {
		return vmm.ticksToMillis(jitTime);
	}

	public long getOptimizingTime() {
		return vmm.ticksToMillis(optTime);
	}

}
