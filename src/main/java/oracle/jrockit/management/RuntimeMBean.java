package oracle.jrockit.management;

/**
 * The Runtime class contains general functional information about the JRockit 
 * JVM process.
 */
public interface RuntimeMBean{
  /**
   * Name used for registering the instance of this management bean.
   */
  public static final String MBEAN_NAME = "oracle.jrockit.management:type=Runtime";
	
	/**
	 * Get an array of the CPU loads of the different CPUs on the machine.
	 * 
	 * @return the loads
	 */
	double[] getCPULoads();

	/**
	 * Get an array of descriptions identifying the different processors on the 
	 * machine. Each description describes one processor. The descriptions are
	 * in the same order as the corresponding load values in the array returned
	 * by the getCPULoads() method.
	 *  
	 * @return the descriptions
	 * @see #getCPULoads()
	 */
	String[] getCPUDescriptions();
	
	/**
	 * Get the load of the entire system.
	 * 
	 * @return the load
	 */
	double getCPULoad();

	
	/**
	 * Get the load the current JVM process places on the system.
	 * 
	 * @return the load
	 */
	double getVMGeneratedCPULoad();
	
	/**
	 * Suggests which processors should be used for the current process.
	 * 
	 * @param bitMask integer bit mask that governs which processors that the 
	 *           operating system is allowed to run the JVM on.
	 * @throws UnsupportedOperationException if not supported
	 * @throws IllegalArgumentException if the bit mask is too short or
	 *            references processors that do not exist
	 * @throws SecurityException if not permitted
	 * @see #getProcessAffinity() 
	 */
	void setProcessAffinity(int[] bitMask) throws UnsupportedOperationException, 
	  IllegalArgumentException, SecurityException;
	
	/**
	 * Gets the current process affinity.
	 * 
	 * @return a bitmask where each bit corresponds to a processor.
	 * @throws UnsupportedOperationException if not supported
	 */
	int[] getProcessAffinity() throws UnsupportedOperationException;
	

  /**
   * Get the process ID associated with this JVM
   * 
   * @return process ID associated with this JVM
   */
  int getProcessID();
  
  /**
   * Get the machine ID associated with the machine
   * 
   * @return machine ID
   */
  String getPhysicalMachineID();

}
