package jrockit.vm;

/**
 * API for JRockit-specific control over the garbage collector.
*/
public class GC
{
	/** Runs a small garbage collection. */
	public static native void runSmallGc();
	
	/** Runs a normal garbage collection. */
	public static native void runNormalGc();
	
	/** Runs an extreme garbage collection. */
	public static native void runExtremeGc();	
}
