package oracle.jrockit.management;

/**
 * Threading contains information about threads in the JVM process.
 * 
 */
public interface ThreadingMBean {
	/**
	 * Name used for registering the instance of this management bean.
	 */
	public static final String MBEAN_NAME = "oracle.jrockit.management:type=Threading";

	/**
	 * Get the total allocated bytes for a set of thread identities.
	 * 
	 * @param threadIDs thread identities
	 * @return bytes allocated
	 * @throws SecurityException if not permitted
	 */
	long[] getAllocatedBytes(long[] threadIDs) throws SecurityException;

	  /**
	   * Get the total allocated bytes for a thread.
	   * 
	   * @param threadID thread identity
	   * @return bytes allocated
	   * @throws SecurityException if not permitted
	   * @throws IllegalArgumentException if thread ID is negative
	   */
	  long getAllocatedBytes(long threadID) 
	    throws IllegalArgumentException, SecurityException;

	
	/**
	 * Get the cpu time used by a thread. If cpu time measurement is disabled
	 * this method returns -1.
	 * 
	 * @param threadID thread id
	 * @return cpu time in nanoseconds
	 * @see java.lang.management.ManagementFactory#getThreadMXBean()
	 */
	long getCpuTime(long threadID);

	/**
	 * Get the cpu times used by different threads. If cpu time measurement is
	 * disabled this method returns -1 for each thread in the array.
	 * 
	 * @param threadIDs an array of all the different thread ids
	 * @return cpu times in nanoseconds
	 * @see java.lang.management.ManagementFactory#getThreadMXBean()
	 */
	long[] getCpuTime(long[] threadIDs);
}
