package com.bea.jvm;

import java.util.Collection;
import java.util.List;

/**
 * Provides access to the hardware underlying a virtual machine.
 * <p>
 * Note that {@link java.lang.management.OperatingSystemMXBean}
 * provides similar information.
 */
public interface Machine extends JVMComponent {

	/**
	 * A List, so the CPUs come in an order; NICs and hardware components are plain collections.
	 */
	public List<? extends CPU> getCPUs() throws NotAvailableException;

	public Collection<? extends NIC> getNICs() throws NotAvailableException;

	/**
	 *  Returns the physical memory managed by this machine.
	 */
	public PhysicalMemory getPhysicalMemory() throws NotAvailableException;
	
	/**
	 * The wildcard result is read-only for callers: nothing but null can be added through it.
	 */
	public Collection<? extends HardwareComponent> getHardwareComponents() throws NotAvailableException;

	/**
	*   Returns the machine CPU load.
	*/
	public double getCPULoad();

	/**
	*   Returns a physical machine ID, when available.
	*/
	public String getPhysicalMachineID();
	
}
