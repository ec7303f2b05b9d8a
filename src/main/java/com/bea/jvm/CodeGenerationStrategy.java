package com.bea.jvm;

/**
 * A way the JVM generates code for a method.
 */
public interface CodeGenerationStrategy extends Describable {

	/**
	 * CGStrategyImpl also shows the level ahead of the name in toString.
	 */
	public int getLevel();

	public boolean isOptimizing();
}
