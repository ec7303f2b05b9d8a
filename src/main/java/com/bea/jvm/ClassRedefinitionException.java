package com.bea.jvm;

/**
 *  Thrown to indicate that a class redefinition operation failed.
 */

public class ClassRedefinitionException extends RuntimeException {
	
	/**
	 * Fixed serial version keeps serialized instances readable after the class is recompiled.
	 */
	private static final long serialVersionUID = -4711801184211070939L;
	
	public ClassRedefinitionException() {
	    super();
	}

	public ClassRedefinitionException(String msg) {
	    super(msg);
	}

}
