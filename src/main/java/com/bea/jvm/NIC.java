package com.bea.jvm;

/**
 * A network interface of the machine.
 */
public interface NIC extends HardwareComponent {

	public String getMAC() throws NotAvailableException;

	/**
	 * Both getters may throw NotAvailableException when the machine cannot tell.
	 */
	public long getMTU() throws NotAvailableException;
}
