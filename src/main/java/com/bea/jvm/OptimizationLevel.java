package com.bea.jvm;

import java.util.Collection;

/**
 *  Represents an optimization configuration (or "level").
 *  <p>
 *  OptimizationLevels can be queried with the
 *  {@link CompilationSystem#getOptimizationLevels()}
 *  method.
 */
@Deprecated
public interface OptimizationLevel extends Describable {
	
	/**
	 *  Retrieves the optimization level, an arbitrary
	 *  integer value  as defined by the implementation.
	 */
	public int getLevel();

	/**
	*   Retrieves the documented optimization set for this level.
	*
	*   @return a collection containing one or more optimizations
	*/
	public Collection<String> getOptimizations();
	
	/**
	*   As implemented in {@link Describable}.
	*
	*   @return Description (typically the description of the optimization set)
	*/
	public String getDescription();
        
}
