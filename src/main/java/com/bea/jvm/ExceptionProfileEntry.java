package com.bea.jvm;

import java.util.Map;

/**
 * A specialized profile entry that handles profiling exceptions.
 * 
 * A profile entry for the class java.lang.Throwable can be used
 * to perform profiling events for all subclasses of that
 * class, or the entry can be associated with a specific
 * Throwable subclass and then only throws of exceptions of
 * that specific class will contribute to the result.
 */

public interface ExceptionProfileEntry {

	/**
	 *  Identifies the type of exception that this entry
	 *  records.  The result may be <code>Throwable.class</code>.
	 */
	public Class<? extends Throwable> getProfiled();

	/**
	 *  Indicates whether throw events are recorded for this exception type.
	 */
	public boolean isSingleEnabled();
	
	/**
	 * Turns recording of single throw events on or off; unlike the getter, it can fail with
	 * NotAvailableException.
	 */
	public void setSingleEnabled(boolean enabled) throws NotAvailableException;
	
	/**
	 *  Indicates whether composite throw events are recorded for this exception type.
	 */
	public boolean isCompositeEnabled();

	/**
	 * Turns recording of composite throw events on or off, with the same failure case as
	 * setSingleEnabled.
	 */
	public void setCompositeEnabled(boolean enabled) throws NotAvailableException;

	/**
	 *  Returns the number of composite throw events for this exception type.
	 */
	public long getCompositeCount();

	
	/**
	 *  Returns the number of single throw events for this exception type.
	 */
	public long getSingleCount();

	/**
	 *  Returns the single throw counts per exception type.
	 */
	public Map<Class<? extends Throwable>,Long> getSingleCounts();

	/**
	 *  Returns a resetable instance of this profile entry.
	 */
	public ExceptionProfileEntry getResetableInstance();

}
