/*
 * Exposes the JVM's performance counters as a read-only dynamic MBean. getMBeanInfo lists one
 * attribute per counter from vmm.getCounters(), and getAttribute looks a counter up by that same
 * name and reads its current value on each call. Every write is refused, and invoke knows no
 * operations.
 */
package oracle.jrockit.management;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import sun.management.counter.Counter;

/**
 * The JVM's performance counters, one read-only attribute each, read when asked.
 */
class PerfCounters extends BeanBase implements DynamicMBean {
	public static final String MBEAN_NAME = JRockitConsoleMBean.MBEAN_NAME_NS + ":type=PerfCounters";

	public PerfCounters(JVMManagement mgmt) {
		super(mgmt);
	}

	public Object getAttribute(String attribute) throws AttributeNotFoundException {
		// The access check runs before the lookup, for every name, including names with no
		// counter.
		checkMonitorAccess();
		Counter c = getCounter(attribute);
		if (c == null)
			throw new AttributeNotFoundException(attribute);
		return c.getValue();
	}

	public AttributeList getAttributes(String[] attributes) {
		AttributeList res = new AttributeList();
		for (String a : attributes) {
			try {
				// Each name goes through getAttribute, so the access check runs once per name;
				// names with no counter are skipped, so the list can be shorter than the array.
				res.add(new Attribute(a, getAttribute(a)));
			} catch (AttributeNotFoundException e) {
				// left out, as the interface asks
			}
		}
		return res;
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException("Performance counters are read-only: " + attribute.getName());
	}

	public AttributeList setAttributes(AttributeList attributes) {
		// Returning an empty list tells the caller that none of the attributes was set.
		return new AttributeList();
	}

	public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
		throw new ReflectionException(new NoSuchMethodException(actionName));
	}

	public MBeanInfo getMBeanInfo() {
		List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
		for (Counter c : vmm.getCounters()) {
			// The attribute type is the class of the value read right now, and the description
			// joins the units and variability; the flags make it readable, not writable and not an
			// is-getter.
			attributes.add(new MBeanAttributeInfo(c.getName(), c.getValue().getClass().getName(),
					c.getUnits() + ", " + c.getVariability(), true, false, false));
		}
		return new MBeanInfo(getClass().getName(), "The JVM's performance counters",
				attributes.toArray(new MBeanAttributeInfo[attributes.size()]), null,
				new MBeanOperationInfo[0], new MBeanNotificationInfo[0]);
	}
}
