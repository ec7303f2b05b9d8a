package com.bea.jvm;

/**
 * A goal the garbage collector can choose its strategy by.
 */
public interface GarbageCollectionHeuristic extends Describable {

	/**
	 * GCHeuristicImpl answers "<unknown>" when the native heuristic list is unavailable.
	 */
	public String getName();
}
