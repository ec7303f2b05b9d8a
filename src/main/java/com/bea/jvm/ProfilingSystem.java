package com.bea.jvm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 *  A set of profiling and performance monitoring operations.
 */

public interface ProfilingSystem extends JVMComponent {

	/**
	 *  Sets the invocation counting status of this method to either
	 *  enabled or disabled.
	 *
	 *  @param enable true if invocation counting is to be enabled, or false
	 *  for disabled
	 */
	@Deprecated
	public void setInvocationCountEnabled (Method method, boolean enable) throws NotAvailableException, UnapplicableMethodException;

	/**
	 *  Sets the invocation counting status of this constructor to either
	 *  enabled or disabled.
	 *
	 *  @param enable true if invocation counting is to be enabled, or false
	 *  for disabled
	 */
	@Deprecated
	public void setInvocationCountEnabled (Constructor<?> constructor, boolean enable) throws NotAvailableException, UnapplicableMethodException;

	/**
	 *  Returns whether invocation counting is enabled for this method.
	 */
	@Deprecated
	public boolean isInvocationCountEnabled (Method method);

	/**
	 *  Returns whether invocation counting is enabled for this constructor.
	 */
	@Deprecated
	public boolean isInvocationCountEnabled (Constructor<?> constructor);

	/**
	*   Returns the invocation count of this method.
	*/
	@Deprecated
	public long getInvocationCount (Method method);

	/**
	*   Retrieves the current invocation count for this constructor.
	*/
	@Deprecated
	public long getInvocationCount (Constructor<?> constructor);

	/**
	 *  Enables or disables timing of this method.
	 *  To know whether timing is enabled you can use
	 *  the {@link #isTimingEnabled(Method)}
	 */
	@Deprecated
	public void setTimingEnabled (Method method, boolean enabled) throws NotAvailableException, UnapplicableMethodException;
	
	/**
	 *  Enables or disables timing of this constructor.
	 *  To know whether timing is enabled you can use
	 *  the {@link #isTimingEnabled(Constructor)}
	 */
	@Deprecated
	public void setTimingEnabled (Constructor<?> constructor, boolean enabled) throws NotAvailableException, UnapplicableMethodException;

	/**
	 *  Returns whether timing of this method is enabled.
	 */
	@Deprecated
	public boolean isTimingEnabled (Method method);

	/**
	 *  Returns whether timing of this constructor is enabled.
	 */
	@Deprecated
	public boolean isTimingEnabled (Constructor<?> constructor);

	/**
	 *  Returns the amount of time spent <i>in</i> this method across
	 *  all invocations.  Both the accuracy
	 *  and scale of the time are implementation specific.
	 *
	 *  @return timing value
	 */
	@Deprecated
	public long getTiming (Method method) throws NotAvailableException;

	/**
	*   Returns the cumulative time spent executing this constructor.
	*/
	@Deprecated
	public long getTiming (Constructor<?> constructor) throws NotAvailableException;

	/**
	 * Enables or disables exception counting for a specific class of
	 * throwable.  Note that this means that if <i>java.lang.Throwable</i>
	 * is passed as a parameter, then all subclassing exceptions will
	 * be counted.
	 *
	 * @param exception - the type of exception to count, or 
	 * java.lang.Throwable for all exception types
	 * @param exceptionCount - setting to enable counting 
	 * @param exceptionMap - setting to enable mapping
	 * @throws ClassCastException if <code>exception</code>
	 * is not a subclass of <code>java.lang.Throwable</code>
	 *
	 * @see ExceptionProfileEntry
	 */
	@Deprecated
	public void setExceptionCountEnabled (Class<? extends Throwable> exception, boolean exceptionCount, boolean exceptionMap) throws ClassCastException;

	/**
	*   Returns the recorded number of thrown instances for a particular exception type.
	*/
	@Deprecated
	public long getExceptionCount (Class<? extends Throwable> exception) throws ClassCastException;

	/**
	 *  Returns whether exception counting is enabled for the given exception type.
	 *
	 *  @see #setExceptionCountEnabled(Class,boolean,boolean)
	 */
	@Deprecated
	public boolean isExceptionCountEnabled (Class<? extends Throwable> exception) throws ClassCastException;

	/**
	 * Accesses the profile entry associated with the given method.
	 */
	public MethodProfileEntry newMethodProfileEntry(Method m) throws NotAvailableException, UnapplicableMethodException;

	/**
	 * Accesses the profile entry associated with the given constructor.
	 */
	public ConstructorProfileEntry newConstructorProfileEntry(Constructor<?> c) throws NotAvailableException, UnapplicableMethodException;
	
	/**
	 *  Accesses the profile entry associated with the given Throwable class.
	 *  @throws IllegalArgumentException if <code>exceptionClass</code> is not
	 *  supported.
	 */
	public ExceptionProfileEntry newExceptionProfileEntry(Class<? extends Throwable> exceptionClass)
		throws NotAvailableException, IllegalArgumentException;

}
