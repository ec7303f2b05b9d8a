package com.bea.jvm;

import java.util.Collection;
import java.util.List;

/**
*   Represents a JVM logging system.
*/
public interface LoggingSystem {

	/**
	*   Returns the list of LoggingModules available in the
	*   VM.
	*/
	public Collection<? extends LoggingModule> getModules ();

	/**
	*   Returns the list of levels of verbosity available in the
	*   LoggingSystem.
	*/
	public List<String> getLevels ();

}
