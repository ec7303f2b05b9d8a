/*
 * Management interface for listing, describing and running diagnostic commands. MBEAN_NAME is read
 * by reflection to name the bean. Parameters are passed either as one string or as a name-to-value
 * map, and only the execute variants return output.
 */
package oracle.jrockit.management;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;

public interface DiagnosticCommandMBean {

	public static final String MBEAN_NAME = "oracle.jrockit.management:type=DiagnosticCommand";

	public List<String> getAllCommands();

	public String getHelp(String command);

	public String getDescription(String command);

	/**
	 * Each element has the items command, name, description, isRequired, type and defaultValue.
	 */
	public Collection<CompositeData> getParameters(String command);

	public void executeDefault(String command)
			throws IllegalArgumentException, RuntimeException;

	public void executeDefault(String command, String params)
			throws IllegalArgumentException, RuntimeException;

	public void executeDefault(String command, Map<String, Object> params)
			throws IllegalArgumentException, RuntimeException;

	public String execute(String command) throws IllegalArgumentException,
			RuntimeException;

	public String execute(String command, String params)
			throws IllegalArgumentException, RuntimeException;

	public String execute(String command, Map<String, Object> params)
			throws IllegalArgumentException, RuntimeException;
}
