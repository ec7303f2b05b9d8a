package com.bea.jvm;

/**
 * Sees every class file before it is defined, and may return other bytes in its place.
 */
public interface ClassPreProcessor {

	/**
	 * Whatever is returned is defined in place of classBytes. Returning classBytes leaves the
	 * class as it was.
	 */
	public byte[] preProcess(ClassLoader loader, String className, byte[] classBytes);
}
