package com.bea.jvm;

/**
 * Thrown when no live thread has the given ID.
 */
public class NoSuchThreadException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must handle a thread ID that no live thread has.
	 */
	public NoSuchThreadException(String message) {
		super(message);
	}
}
