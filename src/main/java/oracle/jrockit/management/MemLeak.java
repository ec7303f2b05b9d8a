package oracle.jrockit.management;

import com.bea.jvm.NotAvailableException;

import sun.management.counter.Counter;
import sun.management.counter.LongArrayCounter;
import sun.management.counter.LongCounter;

/**
 * Provides a management interface to the JRockit memory leak detector
 * server, allowing it to be started and stopped and its port and protocol
 * versions to be queried.
 */
class MemLeak extends BeanBase implements MemLeakMBean {

	/**
	 * At most one of mlsVersions and mlsVersion is set, depending on the counter's type. Both are
	 * null when no version counter exists.
	 */
	private final LongArrayCounter mlsVersions;
	private final LongCounter mlsVersion;
	private final LongCounter mlsPort;
	/**
	 * Null when the JVM has no memleakserver command. Starting and stopping the server then throw
	 * UnsupportedOperationException.
	 */
	private final com.bea.jvm.DiagnosticCommand.Command startMLS;

	/**
	 * Create a new MemLeak bean. Useful for tools that want to make it
	 * available in-process.
	 * 
	 * @param mgmt
	 *            the JVMManagement object to use
	 */
	public MemLeak(final JVMManagement mgmt) {
		super(mgmt);
		Counter counter = getCounter("jrockit.memleak.versions");
		if (counter instanceof LongArrayCounter) {
			mlsVersions = (LongArrayCounter) counter;
			mlsVersion = null;
		} else if (counter instanceof LongCounter) {
			mlsVersions = null;
			mlsVersion = (LongCounter) counter;
		} else {
			mlsVersions = null;
			mlsVersion = null;
		}
		mlsPort = (LongCounter) getCounter("jrockit.memleak.port");

		com.bea.jvm.DiagnosticCommand dc = jvm.getDiagnosticCommand();
		com.bea.jvm.DiagnosticCommand.Command command;
		try {
			command = dc.getCommand("memleakserver");
		} catch (NotAvailableException e) {
			command = null;
		}
		startMLS = command;
	}

	/**
	 * Get a list of all supported protocol versions.
	 * 
	 * @return array of integers
	 * @throws UnsupportedOperationException
	 *             if not supported by the JVM
	 */
	public int[] getProtocolVersions() {
		if (mlsVersions != null) {
			// Each version is narrowed to int by a cast.
			long[] values = mlsVersions.longArrayValue();
			int[] res = new int[values.length];
			for (int i = 0; i < values.length; i++)
				res[i] = (int) values[i];
			return res;
		}
		if (mlsVersion != null) {
			return new int[] { (int) mlsVersion.longValue() };
		}
		// Reached only when no version counter of either type exists.
		throw new UnsupportedOperationException();
	}

	/**
	 * Gets the port number on which the memory leak server accepts requests.
	 * 
	 * @return The port number.
	 */
	public int getServerPort() {
		checkMonitorAccess();
		return (int) mlsPort.longValue();
	}

	/**
	 * Shuts down the memory leak server.
	 */
	public void shutDownServer() {
		checkControlAccess();
		if (startMLS == null)
			throw new UnsupportedOperationException();
		try {
			// A NotAvailableException here is reported as UnsupportedOperationException.
			startMLS.execute("action=stop");
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Starts the memory leak server.
	 * 
	 * @param version
	 *            the version of the memory leak server protocol to use.
	 * @param port
	 *            the port on which to create the server.
	 * 
	 * @return the port on which the server is running.
	 * 
	 * @throws IllegalArgumentException
	 *             if the port is negative
	 * @throws UnsupportedOperationException
	 *             if not supported by the JVM
	 */
	public int startServer(final int version, int port)
			throws IllegalAccessException, Exception {
		checkControlAccess();
		// Port 0 passes this check; only negative ports are rejected. The access check above runs
		// first, so callers without control access see that failure instead.
		if (port < 0)
			throw new IllegalArgumentException();
		if (startMLS == null)
			throw new UnsupportedOperationException();
		try {
			startMLS.execute("action=start force=true version=" + version
					+ " port=" + port);
		} catch (RuntimeException e) {
			// Rethrow the exception wrapped in the runtime exception.
			rethrowUnwrapped(e);
		}
		// Returns the port read back from the counter, not the requested value.
		return getServerPort();
	}
	
}
