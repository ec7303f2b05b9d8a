package jrockit.vm;

/**
 * Contains various simple information about the current VM run,
 * for example version and what kind of operating system we are running on.
 */
public class Runtime {

	/**
	 * Returns true if this is a JDK15 run, false otherwise.
	 * @return true if this is a JDK15 run, false otherwise.
	 */
	public static native boolean isJDK15();

	/**
	 * Returns true if we are running a JDK15 or better, or false for something
	 * before 1.5.
	 *
	 * @return true if we are running a JDK15 or better, or false for something
	 * before 1.5.
	 */
	public static native boolean isJDK15OrBetter();

	/**
	 * Returns true if this is a JDK14 run, false otherwise.
	 * @return true if this is a JDK14 run, false otherwise.
	 */
	public static native boolean isJDK14();

	/**
	 * Returns true if we are running a JDK14 or better, or false for something
	 * before 1.4.
	 *
	 * @return true if we are running a JDK14 or better, or false for something
	 * before 1.4.
	 */
	public static native boolean isJDK14OrBetter();

	/**
	 * Returns true if this is a JDK13 run, false otherwise.
	 * @return true if this is a JDK13 run, false otherwise.
	 */
	public static native boolean isJDK13();

	/**
	 * Returns true if we are running a JDK13 or better, or false for something
	 * before 1.3.
	 *
	 * @return true if we are running a JDK13 or better, or false for something
	 * before 1.3.
	 */
	public static native boolean isJDK13OrBetter();

	// -------------------------------------------------------------
	//                    OS SPECIALIZATION
	// -------------------------------------------------------------

	/**
	 * Returns true if this JDK was built for Windows.
	 * @return true if this JDK was built for Windows.
	 */
	public static native boolean isWindows();

	/**
	 * Returns true if this JDK was built for Linux.
	 * @return true if this JDK was built for Linux.
	 */
	public static native boolean isLinux();

	/**
	 * Returns true if we are running a JDK built on Solaris
	 * @return true if we are running a JDK built on Solaris.
	 */
	public static native boolean isSolaris();

	/**
	 * Returns true if running on a unix-like system (Linux or Solaris).
	 * @return true if running on a unix-like system (Linux or Solaris).
	 */
	public static boolean isUnix() {
		// Only Linux and Solaris count as Unix here; any other non-Windows build returns false.
		return isLinux() || isSolaris();
	}

	/**
	 * Returns the process id of this process.
	 * @return  the process id of this process.
	 */
	public static native int getPid();

	/**
	 * Fills up to nelem entries of loadavg with system load averages; the array must have at least
	 * nelem elements.
	 */
	public static native int getLoadAverage( double[] loadavg, int nelem );

}
