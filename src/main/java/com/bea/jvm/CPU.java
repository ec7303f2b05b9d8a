package com.bea.jvm;

/**
 * One CPU of the machine.
 */
public interface CPU extends HardwareComponent {

	/**
	 * The load of this CPU, from 0.0 to 1.0.
	 */
	public double getLoad() throws NotAvailableException;
}
