package com.bea.jvm;

import com.bea.jvm.event.ClassLoadListener;

import java.util.Collection;

/**
 *  Provides access and control over 
 *  JVM class libraries (classes and class loaders) and the ability to 
 *  redefine classes.
 */

public interface ClassLibrary extends JVMComponent {

	/**
	*   Returns all {@link ClassLoader} objects that have defined
	*   classes loaded into this JVM.
	*/
	public Collection<ClassLoader> getAllClassLoaders() throws NotAvailableException;

	/**
	 *   Gets the <code>Class</code> object for the given class name and class loader.
	 *
	 *   @param className the name of the class
	 *   @param classLoader the ClassLoader, which can be <code>null</code> for the bootstrap
	 *   ClassLoader
	 *   @param initialize if <code>true</code>, force class initialization
	 *   @throws ClassNotFoundException if no such class exists
	 */
	public Class<?> getClass(String className, ClassLoader classLoader, boolean initialize)
		throws NotAvailableException, ClassNotFoundException;

	/**
	 *   Gets the <code>Class</code> object for the given class name and class loader.
	 *
	 *   @param className the name of the class
	 *   @param classLoader the ClassLoader, which can be <code>null</code> for the bootstrap
	 *   ClassLoader
	 *   @throws ClassNotFoundException if no such class exists
	 */
	public Class<?> getClass(String className, ClassLoader classLoader)
		throws NotAvailableException, ClassNotFoundException;

	/**
	 *  Returns all {@link Class} objects loaded into this JVM.
	 */
	public Collection<Class<?>> getAllClasses() throws NotAvailableException;

	/**
	 *  Returns the collection of all {@link Class}es with the given name
  	 *  loaded into the JVM
	 */
	public Collection<Class<?>> getAllClasses(String className) throws NotAvailableException, ClassNotFoundException;

	/**
	 *  Returns <code>Class</code> objects for all of the interfaces and
	 *  classes of the specified <code>ClassLoader</code>.
	 */
	public Collection<Class<?>> getAllClasses(ClassLoader loader) throws NotAvailableException;

	/**
	 *  Returns <code>Class</code> objects declared by the given 
	 *  class loader.
	 *
	 *  @param loader <code>ClassLoader</code> to inspect.
	 */
	public Collection<Class<?>> getDeclaredClasses(ClassLoader loader) throws NotAvailableException;

	/**
	 *  Returns <code>Class</code> objects loaded through the given
	 *  Classloader.
	 */
	public Collection<Class<?>> getInitiatedClasses(ClassLoader loader) throws NotAvailableException;

	/**
	*   Add a class load listener
	*/
	public void addClassLoadListener(ClassLoadListener listener) throws NotAvailableException;

	/**
	*   Add a class load listener for a specific class loader
	*/
	public void addClassLoadListener(ClassLoader loader, ClassLoadListener listener) throws NotAvailableException;
	
	/**
	*   Remove a class load listener
	*/
	public void removeClassLoadListener(ClassLoadListener listener) throws NotAvailableException;

	/**
	 *  Inserts a new class implementation, possibly replacing
	 *  an existing class implementation.
	 *
	 *  This method is for use by system integrators and other
	 *  advanced users.
	 *
	 *  @param subject class to redefine
	 *  @param classBytes bytes that define the class
	 *  @param offset offset into the classBytes array
	 *  @param length number of bytes to read from the array
	 */
	public void redefineClass(Class<?> subject, byte[] classBytes, int offset, int length) throws NotAvailableException;

	/**
	   * Sets the ClassPreProcessor.  
	   * Only one processor may be registered at a time.
	   * @param cpp the processor to register
	 */
	public void setClassPreProcessor( ClassPreProcessor cpp ) throws NotAvailableException;
	
	/**
	 * Counterpart of setClassPreProcessor; since only one processor is registered at a time, this
	 * reports that single processor.
	 */
	public ClassPreProcessor getClassPreProcessor() throws NotAvailableException;

}
