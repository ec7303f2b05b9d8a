package oracle.jrockit.management;

import java.util.List;

import javax.management.openmbean.CompositeData;

/**
 * A management interface for the JRockit logging system.
 * 
 * <p>Use {@link #getLevels()} to get a list of supported levels.
 */
public interface LogMBean {

    /**
     * Resolves to "oracle.jrockit.management:type=Log". Names passed to this bean may be module
     * names or aliases.
     */
    String MBEAN_NAME = JRockitConsoleMBean.MBEAN_NAME_NS + ":type=Log";
    
    /**
     * Get a list of all log module names.
     * 
     * @return a list of log module names.
     */
    List<String> getLogModuleNames();

    /**
     * Get information about a log module.
     * 
     * @return a CompositeData with name (String), aliases (String array),
     *         defaultlevel (String).
     */
    CompositeData getLogModuleInfo(final String name);

    /**
     * Get the current log level of module name.
     * 
     * @return The current loglevel string.
     */
    public String getLevel(final String name);

    /**
     * Set the log level of module name to level.
     */
    public void setLevel(final String name, final String level);

    /**
     * @return a list of log levels.
     */
    List<String> getLevels();
}
