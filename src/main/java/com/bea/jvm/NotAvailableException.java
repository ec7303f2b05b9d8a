package com.bea.jvm;

/**
 * Thrown when the JVM cannot provide a service or a value.
 */
public class NotAvailableException extends RuntimeException {
	/**
	 * Unchecked, so methods that declare it need no try block, though callers may still catch it.
	 */
	private static final long serialVersionUID = 1L;

	public NotAvailableException() {
		super();
	}

	public NotAvailableException(String message) {
		super(message);
	}
}
