package oracle.jrockit.management;

public interface CompilationMBean {
	
	/**
	 * BeanBase reads this field reflectively through the implementing class, so renaming it breaks
	 * bean construction.
	 */
	public static final String MBEAN_NAME = "oracle.jrockit.management:type=Compilation";
	
	/**
	 * The accumulated time spent by the JVM on just-in-time compilation. (In
	 * milliseconds)
	 */
	public long getJITCompilationTime();

	/**
	 * The accumulated time spent by the JVM on optimizing native code. (in
	 * milliseconds)
	 */
	public long getOptimizingTime();
}
