package oracle.jrockit.management;

import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

/**
 * An MXBean that makes several properties of the system memory available.
 */
public interface MemoryMBean {
	/**
	 * Resolves to "oracle.jrockit.management:type=Memory".
	 */
	String MBEAN_NAME = JRockitConsoleMBean.MBEAN_NAME_NS + ":type=Memory";

	long getUsedPhysicalMemory();
	long getTotalPhysicalMemory();
	List<CompositeData> getVirtualMemoryUsage() throws OpenDataException;
}
