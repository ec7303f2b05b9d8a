package com.bea.jvm;

/**
 * Anything that can describe itself in text.
 */
public interface Describable {
	/**
	 * JVMComponentImpl answers with toString, so for components this is the display text.
	 */
	public String getDescription();
}
