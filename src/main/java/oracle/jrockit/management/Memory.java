/*
 * Reports the machine's total and used physical memory and a list of virtual memory partitions,
 * each as a name plus MemoryUsage CompositeData. acquire lazily builds the composite type and
 * refreshes the cached partition snapshot at most about every two seconds; getVirtualMemoryUsage
 * always calls it first.
 */
package oracle.jrockit.management;

import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import sun.management.MemoryUsageCompositeData;

/**
 * Bean exposing physical and virtual memory usage of the machine.
 */
class Memory extends BeanBase implements MemoryMBean {
	
	public Memory(final JVMManagement mgmt) {
		super(mgmt);
	}

	public long getTotalPhysicalMemory() {
		return jvm.getMachine().getPhysicalMemory().getTotalMemory();
	}

	public long getUsedPhysicalMemory() {
		return jvm.getMachine().getPhysicalMemory().getUsedMemory();
	}
	
	private volatile long lastAcquireTime = 0;
	private transient VirtualMemoryUsageData vmu;
	private transient CompositeType vmmType;
	
	public void acquire() throws OpenDataException {
		// The usage item type is taken from a zero MemoryUsage so it matches what toCompositeData
		// returns in getVirtualMemoryUsage.
		if (vmmType == null) {
			CompositeData d =
				MemoryUsageCompositeData.toCompositeData(new MemoryUsage(0, 0, 0, 0));
			vmmType =
				new CompositeType(
					"VirtualMemoryUsage", "Partition of virtual memory usage",
					new String[] { "name", "usage" },
					new String[] { "Name of the partition", "Current usage" },
					new OpenType<?>[] {
						SimpleType.STRING,
						d.getCompositeType() });
		}
		long now = System.currentTimeMillis();
		// Whole seconds elapsed must exceed 1: 1,999 ms gives 1 and keeps the old data, 2,000 ms
		// gives 2 and refreshes; the initial time of 0 forces the first refresh.
		if ((now - lastAcquireTime) / 1000 > 1) {
			// The usage is in place before the time is, so a caller that sees the new time sees it.
			vmu = VirtualMemoryUsageData.get();
			lastAcquireTime = now;
		}
	}
	
	public List<CompositeData> getVirtualMemoryUsage()
		throws OpenDataException {
		acquire();
		Map<String, MemoryUsage> map = vmu.getUsageMap();
		ArrayList<CompositeData> l = new ArrayList<CompositeData>(map.size());
		// One entry per partition, in the snapshot map's iteration order.
		for (Map.Entry<String, MemoryUsage> e : map.entrySet()) {
			l.add(
				new CompositeDataSupport(
					vmmType, new String[] { "name", "usage" }, new Object[] {
						e.getKey(),
						MemoryUsageCompositeData.toCompositeData(e.getValue()) }));
		}
		return l;
	}
}
