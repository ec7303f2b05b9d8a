package com.bea.jvm;

import java.lang.reflect.AccessibleObject;

/**
 * The profile of a method or constructor: its invocation count and the time spent in it.
 */
public interface RunnableMemberProfileEntry extends Describable {

	public AccessibleObject getProfiled();

	public long getInvocations();

	/**
	 * Time spent in the member, in milliseconds.
	 */
	public long getTiming();

	public boolean isInvocationCountEnabled();

	/**
	 * Each kind is switched on its own, and setEnabled sets both in one call.
	 */
	public void setInvocationCountEnabled(boolean on);

	public boolean isTimingEnabled();

	public void setTimingEnabled(boolean on);

	public void setEnabled(boolean invocations, boolean timing);

	/**
	 * An entry that counts from the moment each of its settings was switched on.
	 */
	public RunnableMemberProfileEntry getResetableInstance();
}
