package com.bea.jvm;

import java.lang.reflect.Constructor;

/**
 *  Defines methods for performance monitoring of a 
 *  <code>Constructor</code>.
 *
 *  @see ProfilingSystem
 */

public abstract interface ConstructorProfileEntry extends RunnableMemberProfileEntry
{
	/**
	 *  Identifies the <code>Constructor</code> that the profile 
	 *  entry exists for.
	 */
	public Constructor<?> getConstructor();
}
