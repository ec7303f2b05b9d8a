package com.bea.jvm;

/**
 * Thrown when a method cannot be profiled, such as an abstract or native one.
 */
public class UnapplicableMethodException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers that ask for profiling must handle a member that cannot take it.
	 */
	public UnapplicableMethodException(String message) {
		super(message);
	}
}
