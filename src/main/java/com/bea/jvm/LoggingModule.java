package com.bea.jvm;

import java.util.Collection;

/**
 *  Represents a JVM logging {@link LoggingModule}
 *  (also known as a <i>logger</i>).
 */

public interface LoggingModule {

	/**
	 * Returns the name of the {@link LoggingModule}.
	 */                    
	public String getName();

	/**
	 * Returns the names of any aliases of the {@link LoggingModule}.
	 */                    
	public Collection<String> getAliases();

	public String getDefaultLevel();
	
	public String getLevel();
	
	/**
	 * Takes a level name; LoggingSystem.getLevels lists the levels available.
	 */
	public void setLevel(String level);
	
	public boolean isVerbose();

        public void setVerbose(boolean verbose);

}
