/*
 * Base for management beans: each subclass gets the shared JVMManagement, its JVM, and an
 * ObjectName read by reflection from a public MBEAN_NAME field. Counter lookups go through the
 * management object, and getAnyCounter tries a fixed list of name prefixes in turn. Static helpers
 * check the monitor or control ManagementPermission only when a security manager is installed.
 */
package oracle.jrockit.management;

import com.bea.jvm.JVM;

import java.lang.management.ManagementPermission;
import java.security.Permission;

import javax.management.ObjectName;

import sun.management.counter.Counter;

class BeanBase {

	static final String NS_JROCKIT = "jrockit.";
	static final String NS_ORA = "oracle.";
	static final String NS_JAVA = "java.";
	static final String NS_SUN = "sun.";
	static final String NS_COM_SUN = "com.sun.";

	private static final String[] namespaces = { NS_JROCKIT, NS_ORA, NS_JAVA,
			NS_SUN, NS_COM_SUN };

	protected final JVMManagement vmm;
	protected final JVM jvm;

	private final ObjectName name;

	public BeanBase(JVMManagement mgmt) {
		vmm = mgmt;
		jvm = mgmt.getJVM();
		// Uses the runtime subclass, so getField also finds MBEAN_NAME declared in an implemented
		// interface, as with Compilation and CompilationMBean.
		name = makeName(getClass());
	}

	private static ObjectName makeName(Class<? extends BeanBase> c) {
		try {
			Object o = c.getField("MBEAN_NAME").get(null);
			return new ObjectName((String) o);
		} catch (Exception e) {
			// A missing field, a non-String value or a malformed name all end here, so the
			// subclass constructor fails.
			throw new UnsupportedOperationException(e);
		}

	}

	public ObjectName getName() {
		return name;
	}

	public Counter getCounter(String name) {
		return vmm.getCounter(name);
	}

	/**
	 * Tries prefixes in the order jrockit., oracle., java., sun., com.sun. and returns the first
	 * hit. For example, "ci.jit.totalTime" is tried first as "jrockit.ci.jit.totalTime". Returns
	 * null if no prefix matches.
	 */
	public Counter getAnyCounter(String extension) {
		for (String s : namespaces) {
			Counter c = getCounter(s + extension);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Always throws. Only an exact RuntimeException whose cause is an Exception is unwrapped;
	 * subclasses and other causes are rethrown unchanged.
	 */
	protected final void rethrowUnwrapped(RuntimeException e) throws Exception {
		if (e.getClass().equals(RuntimeException.class)
				&& e.getCause() instanceof Exception) {
			throw (Exception) e.getCause();
		} else {
			throw e;
		}
	}

	private static Permission monitorPermission = new ManagementPermission(
			"monitor");
	private static Permission controlPermission = new ManagementPermission(
			"control");

	static void checkAccess(Permission p) throws SecurityException {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(p);
		}
	}

	static void checkMonitorAccess() throws SecurityException {
		checkAccess(monitorPermission);
	}

	static void checkControlAccess() throws SecurityException {
		checkAccess(controlPermission);
	}
}
