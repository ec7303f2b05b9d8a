package oracle.jrockit.management;

import java.io.IOException;
import java.util.List;

import javax.management.openmbean.CompositeData;

/**
 * Management interface of JRockitConsole. Registering that bean also registers the other beans of
 * this package.
 */
public interface JRockitConsoleMBean {
	/**
	 * Every bean name in this package is built from this domain, so changing it renames them all.
	 */
	String MBEAN_NAME_NS = "oracle.jrockit.management";
	/**
	 * Resolves to "oracle.jrockit.management:type=JRockitConsole".
	 */
	String MBEAN_NAME = MBEAN_NAME_NS + ":type=JRockitConsole";

	/**
	 * Return the version of the API.
	 * 
	 * <p>The version number is encoded as 16 bit major version and 16 bit minor
	 * version.
	 * 
	 * <p>This method always returns 0x00010000.
	 * 
	 * @return the API version
	 */
	int getAPIVersion();

	/**
	 * Determine whether the first class is assignable from the second.
	 * 
	 * <p>It assumes no knowledge of the first nor second class, and looks
	 * each of them up in the class library if the class loader does not
	 * find it, before considering the test.
	 * 
	 * @param typeName
	 *            the "left hand side" in the answer
	 * @param subTypeName
	 *            the "right hand side" in the answer
	 * @return is {@code type.isAssignableFrom(subType)}?
	 * @throws ClassNotFoundException
	 *             if a class cannot be found
	 */
	boolean isAssignableFrom(String typeName, String subTypeName)
		throws ClassNotFoundException;

	/**
	 * Returns the time from a call to {@link System#currentTimeMillis()} in the
	 * context of the current JVM. This is useful to relate events in this JVM
	 * with tools that assume that the measurement is running in another
	 * process.
	 * 
	 * @return the time in milliseconds
	 */
	public long getSystemTimeMillis();

	/**
	 * Returns the time from a call to {@link System#nanoTime()} in the context
	 * of the current JVM. This is useful to relate events in this JVM with
	 * tools that assume that the measurement is running in another process.
	 * 
	 * @return the time in nanoseconds
	 */
	public long getSystemTimeNanos();

	/**
	 * Get information about the exit on OutOfMemoryError setting.
	 * 
	 * @return the exitOnOutOfMemory state.
	 */
	public boolean isExitOnOutOfMemory();

	/**
	 * Set exit on OutOfMemoryError according to param.
	 * 
	 * @param exitOnOutOfMemory
	 *            {@code true} if the JVM should exit on OutOfMemory
	 * @throws SecurityException
	 *             is not allowed.
	 */
	public void setExitOnOutOfMemory(boolean exitOnOutOfMemory)
			throws SecurityException;

	/**
	 * Dump the heap to a file.
	 * 
	 * @param outputFile
	 *            the location where to write the data.
	 * @param live
	 *            include only live objects if {@code true}.
	 * @throws UnsupportedOperationException
	 *             if not supported by the JVM.
	 * @throws IOException
	 *             if the data can't be written to the output.
	 */
	public void dumpHeap(String outputFile, boolean live) throws IOException,
			UnsupportedOperationException;

	/**
	 * Get information about the current option values in the VM.
	 * 
	 * @return a list of composite data objects describing the known options.
	 * @throws UnsupportedOperationException
	 *             if not supported by the JVM.
	 */
	public List<CompositeData> getDiagnosticOptions()
			throws UnsupportedOperationException;

	/**
	 * Read an option in the VM.
	 * 
	 * @param name
	 *            the name of the option.
	 * @return the composite data representing the option.
	 * @throws UnsupportedOperationException
	 *             if not supported by the JVM.
	 */
	public CompositeData getVMOption(String name)
			throws UnsupportedOperationException;

	/**
	 * Write an option in the VM.
	 * 
	 * @param name
	 *            the name of the option.
	 * @param value
	 *            the new value.
	 * @throws UnsupportedOperationException
	 *             if not supported by the JVM.
	 */
	public void setVMOption(String name, String value)
			throws UnsupportedOperationException;

}
