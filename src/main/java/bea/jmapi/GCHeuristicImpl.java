package bea.jmapi;

import com.bea.jvm.GarbageCollectionHeuristic;

/**
 * Describes one GC heuristic. The native side builds them through the private constructor.
 */
public class GCHeuristicImpl implements GarbageCollectionHeuristic {
	private final String name;
	private final String description;

	/**
	 * Native code builds instances through this constructor, so its parameters must stay as they
	 * are.
	 */
	private GCHeuristicImpl(String name, String description) {
		this.name = name;
		this.description = description;
	}

	GCHeuristicImpl() {
		// Placeholder used when the native heuristic list is unavailable.
		this("<unknown>", "<unknown>");
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return name + ": " + description;
	}
}
