package com.bea.jvm;

/**
 * Provides access to an operating system the JVM is running on.
 * <p>
 * Note that {@link java.lang.management.OperatingSystemMXBean}s
 * provide other operating system information.
 */
public interface OperatingSystem extends JVMComponent {
	
	/**
	 * The name of the operating system the JVM is running on.
	 */
	public String getName() throws NotAvailableException;
	
	/**
	*   Returns a process identifier for the VM.
	*/
	public int getProcessID();

	/**
	*   Provides access to the virtual memory system of the
	*   operating system, if implemented.
	*/
	public Memory getVirtualMemory() throws NotAvailableException;

	/**
	*   Returns a description of the operating system.
	*/
	public String getDescription();

}
