package com.bea.jvm;

import java.util.Properties;

/**
 * A way the garbage collector can collect.
 */
public interface GarbageCollectionStrategy extends Describable {

	public String getName();

	/**
	 * Further settings of the strategy, as string keys and values.
	 */
	public Properties getStrategyProperties();

	public boolean isGenerational();

	public boolean isIncremental();

	public boolean isConcurrent();

	public boolean isParallel();
}
