package com.bea.jvm;

/**
 * An amount of memory, in bytes.
 */
public interface Memory extends Describable {

	/**
	 * Both values are in bytes. Either may throw NotAvailableException when the JVM cannot tell.
	 */
	public long getTotalMemory() throws NotAvailableException;

	public long getUsedMemory() throws NotAvailableException;
}
