package com.bea.jvm;

import java.util.Collection;

/**
 * Provides access to the JVM subsystems.
 *
 */
public interface JVM extends Describable {

	/**
	*   Provides access to the thread system.
	*/
	public ThreadSystem getThreadSystem() throws NotAvailableException;

	/**
	*   Provides access to the JVM memory subsystem.
	*/
	public MemorySystem getMemorySystem() throws NotAvailableException;

	/**
	*   Provides access to the JVM class library.
	*/
	public ClassLibrary getClassLibrary() throws NotAvailableException;
	
	/**
	 *  Retrieves the JVM operating system.
	 *
	 */
	public OperatingSystem getOperatingSystem() throws NotAvailableException;

	/**
	*   Provides access to the JVM compilation services.
	*/
	public CompilationSystem getCompilationSystem() throws NotAvailableException;

	/**
	*   Provides access to JVM profiling services.
	*/
	public ProfilingSystem getProfilingSystem() throws NotAvailableException;

	/**
	*   Provides access to the logging system.
	*/
	public LoggingSystem getLoggingSystem() throws NotAvailableException;

	/**
	*   Provides access to the underlying physical machine.
	*/
	public Machine getMachine() throws NotAvailableException;

	/**
	*   Provides access to the DiagnosticCommand API.
	*/
	public DiagnosticCommand getDiagnosticCommand ();
        
	/**
	*   Retrieves the vendor of this JVM.
	*/
	public String getVendor() throws NotAvailableException;

	/**
	*   Retrieves the version of this JVM.
	*/
	public String getVersion() throws NotAvailableException;
	
	/**
	*   Retrieves the name of this JVM implementation.
	*/
	public String getName() throws NotAvailableException;

	/**
	 *  Suggests the set of CPUs on which the JVM runs.
	 */
	public void suggestProcessAffinity(Collection<CPU> cpus) throws NotAvailableException;

	/**
	 *  Returns the set of CPUs on which the JVM runs.
	 */
	public Collection<CPU> getProcessAffinity() throws NotAvailableException;

	/**
	 * JVM startup time.
	 */
	public long getStartTime() throws NotAvailableException;

	/**
	*   Returns the CPU load caused by this JVM.
	*/
	public double getJVMLoad() throws NotAvailableException;

	/**
	*   Returns a description of this JVM.
	*/
	public String getDescription();

	/**
	*   Returns the JVM initialization arguments.
	*/
	public String getJVMInitArgs();

	/**
	*   Returns the Java command line of the start of the VM instance.
	*/
	public String getJavaCommandLine();
	
}
