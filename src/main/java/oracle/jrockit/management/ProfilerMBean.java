package oracle.jrockit.management;

/**
 * The Profiler contains methods for obtaining and managing the JVM's
 * profiling system.
 */
public interface ProfilerMBean
{
  /**
   * Name used for registering the instance of this management bean.
   */
  public static final String MBEAN_NAME = "oracle.jrockit.management:type=Profiler";

  /**
   * Get the invocation count of a specific method.
   * 
   * @param method the method identifier
   * @return the count
   * @throws ClassNotFoundException if the class is not loaded
   * @throws NoSuchMethodException if the method does not exist
   * @throws IllegalArgumentException if no method is specified
   * @see #setInvocationCountEnabled(MethodID, boolean)
   */
  long getInvocationCount(MethodID method) throws ClassNotFoundException, 
                                                  NoSuchMethodException, 
                                                  IllegalArgumentException;

  /**
   * Set the invocation count of a specific method to enable it or disable it.
   * 
   * @param method the method identifier
   * @param enable {@code true} to enable, {@code false} to disable
   * @throws ClassNotFoundException if the class is not loaded
   * @throws NoSuchMethodException if the method does not exist
   * @throws IllegalArgumentException if no method is specified
   * @throws SecurityException if not permitted
   * @see #isInvocationCountEnabled(MethodID)
   */
  void setInvocationCountEnabled(MethodID method, boolean enable) throws
      ClassNotFoundException, NoSuchMethodException, SecurityException,
      IllegalArgumentException;
  
  /**
   * Is invocation count enabled for a method.
   * 
   * @param method method identifier
   * @return {@code true} if it is enabled, {@code false} if it is not
   * @throws NoSuchMethodException if the method does not exist
   * @throws ClassNotFoundException
   * @throws IllegalArgumentException if no method is specified
   * @see #setInvocationCountEnabled(MethodID, boolean)
   */
  boolean isInvocationCountEnabled(MethodID method) 
      throws ClassNotFoundException, NoSuchMethodException, 
      IllegalArgumentException;
  
  /**
   * Enable method timing for a method.
   * 
   * @param method the method identifier
   * @param enable {@code true} to enable, {@code false} to disable
   * @throws ClassNotFoundException if the class is not loaded
   * @throws NoSuchMethodException if the method does not exist
   * @throws IllegalArgumentException if no method is specified
   * @throws SecurityException if not permitted
   * @see #isTimingEnabled(MethodID)
   */
  void setTimingEnabled(MethodID method, boolean enable) 
      throws ClassNotFoundException, NoSuchMethodException, 
      IllegalArgumentException, SecurityException;
   
  /**
   * Check if method timing for a method is enabled.
   * 
   * @param method the method identifier
   * @return {@code true} if it is enabled, {@code false} if it is not
   * @throws NoSuchMethodException if the method does not exist
   * @throws ClassNotFoundException
   * @throws IllegalArgumentException 
   * @see #setTimingEnabled(MethodID, boolean)
   */
  boolean isTimingEnabled(MethodID method) throws IllegalArgumentException, 
      NoSuchMethodException, IllegalArgumentException, ClassNotFoundException;
  
  /**
   * Get the timing for a specific method.
   * 
   * @param method method identifier
   * @return the timing, 0 if the method is not being profiled
   * @throws ClassNotFoundException if the class is not loaded
   * @throws NoSuchMethodException if the method does not exist
   * @throws IllegalArgumentException if no method is specified
   * @see #setTimingEnabled(MethodID, boolean)
   */
  long getTiming(MethodID method) throws ClassNotFoundException, 
                                         NoSuchMethodException,
                                         IllegalArgumentException;
  
  /**
   * Get a list of all methods that can be profiled in a class.
   * 
   * @param fullyQualifiedClassName name of the class (for example,
   *           java.lang.Thread)
   * @return the method identifiers
   * @throws ClassNotFoundException if the class is not loaded
   */
  MethodID[] getMethods(String fullyQualifiedClassName) throws
    ClassNotFoundException;
  
  /**
   * Get the number of counted exceptions of this type, including subclasses
   * when subclass counting is enabled.
   * 
   * @param throwableClass name of throwable class (for example, 
   *          java.lang.RuntimeException)
   * @return number of times
   * @throws ClassNotFoundException if the class is not loaded
   * @throws ClassCastException if the class is not a subclass to
   *           java.lang.Throwable
   * @see #setExceptionCountEnabled(String, boolean, boolean)
   */
  long getExceptionCount(String throwableClass) throws ClassNotFoundException, 
                                                       ClassCastException;

  /**
   * Check if single exception counter for this exception is enabled.
   * 
   * @param throwableClass name of throwable class (for example, 
   *          java.lang.RuntimeException)
   * @return {@code true} if enabled, {@code false} if disabled
   * @throws ClassCastException if the class is not a subclass to
   *           java.lang.Throwable
   * @throws ClassNotFoundException if the class is not loaded
   * @see #setExceptionCountEnabled(String, boolean, boolean)
   */
  boolean isExceptionCountEnabled(String throwableClass) throws 
                                      ClassCastException, ClassNotFoundException;
  
  /**
   * Check if composite subclass exception counter for this exception is
   * enabled.
   * 
   * @param throwableClass name of throwable class (for example, 
   *          java.lang.RuntimeException)
   * @return {@code true} if enabled, {@code false} if disabled
   * @throws ClassCastException if the class is not a subclass to
   *           java.lang.Throwable
   * @throws ClassNotFoundException if the class is not loaded
   * @see #setExceptionCountEnabled(String, boolean, boolean)
   */ 
  boolean isExceptionSubclassesCountEnabled(String throwableClass) throws
                          ClassCastException, ClassNotFoundException;

  /**
   * Enable the number of exceptions thrown counter for this exception type.
   * 
   * @param throwableClass class name of the throwable for which to count the 
   *                       number of times thrown
   * @param enable set to true or false to turn on and off
   * @param includeAllSubclasses set to true to get up counts including 
   *        subclasses
   * @throws ClassNotFoundException if the class is not loaded
   * @throws ClassCastException if the class is not a subclass to
   *            java.lang.Throwable
   * @throws SecurityException if not permitted
   * @see #isExceptionCountEnabled(String)
   */
  void setExceptionCountEnabled(String throwableClass, boolean enable,
                                boolean includeAllSubclasses) throws 
                                ClassCastException, ClassNotFoundException, 
                                SecurityException;
}
