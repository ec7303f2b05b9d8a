/*
 * Exposes the JVM's diagnostic commands as an MBean by delegating to the JVM's DiagnosticCommand
 * object, which is fetched on every call. Running commands requires control permission, while
 * listing and describing them requires monitor permission. A NotAvailableException from the JVM
 * becomes an UnsupportedOperationException. Parameter descriptions are returned as CompositeData
 * built on a fixed six-item type that the constructor creates.
 */
package oracle.jrockit.management;

import com.bea.jvm.NotAvailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

class DiagnosticCommand extends BeanBase implements DiagnosticCommandMBean {

	/**
	 * These names also serve as item descriptions. Their order must match both the OpenType array
	 * below and the value array in getParameters.
	 */
	private static final String[] paramOpenNames = { "command", "name",
			"description", "isRequired", "type", "defaultValue" };
	private final CompositeType paramOpenType;

	public DiagnosticCommand(JVMManagement mgmt) {
		super(mgmt);
		CompositeType myType = null;
		try {
			myType = new CompositeType("Diagnostic Command Parameters",
					"Diagnostic Command Parameters", paramOpenNames,
					paramOpenNames, new OpenType[] { SimpleType.STRING,
							SimpleType.STRING, SimpleType.STRING,
							SimpleType.BOOLEAN, SimpleType.INTEGER,
							SimpleType.STRING });
		} catch (OpenDataException e) {
			throw new RuntimeException(e);
		}
		paramOpenType = myType;
	}

	private com.bea.jvm.DiagnosticCommand target() {
		return jvm.getDiagnosticCommand();
	}

	/**
	 * The permission check runs first, so a denied caller never reaches the JVM object.
	 */
	public String execute(String command) {
		checkControlAccess();
		try {
			return target().execute(command);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Passes the parameters as a single string; the map overload below passes them as
	 * name-to-value pairs.
	 */
	public String execute(String command, String params) {
		checkControlAccess();
		try {
			return target().execute(command, params);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public String execute(String command, Map<String, Object> params) {
		checkControlAccess();
		try {
			return target().execute(command, params);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * The executeDefault variants mirror execute, with the same checks and wrapping, but return
	 * nothing.
	 */
	public void executeDefault(String command) {
		checkControlAccess();
		try {
			target().executeDefault(command);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public void executeDefault(String command, String params) {
		checkControlAccess();
		try {
			target().executeDefault(command, params);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public void executeDefault(String command, Map<String, Object> params) {
		checkControlAccess();
		try {
			target().executeDefault(command, params);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Builds a new mutable list of command names in the order the JVM object returns them.
	 */
	public List<String> getAllCommands() {
		checkMonitorAccess();
		List<String> l = new ArrayList<String>();
		for (com.bea.jvm.DiagnosticCommand.Command c : target().getCommands()) {
			l.add(c.getName());
		}
		return l;
	}

	public String getHelp(String command) {
		checkMonitorAccess();
		try {
			return target().getCommand(command).help();
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public String getDescription(String command) {
		checkMonitorAccess();
		try {
			return target().getCommand(command).getDescription();
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Each parameter becomes one CompositeData that repeats the command name. The default value
	 * goes through String.valueOf, so a null default becomes "null". If a value does not fit the
	 * declared open type, the OpenDataException is wrapped in a RuntimeException.
	 */
	public Collection<CompositeData> getParameters(String command) {
		checkMonitorAccess();
		try {
			Collection<com.bea.jvm.DiagnosticCommand.Parameter> params = 
				target().getCommand(command).getParameters();
			Collection<CompositeData> res = new ArrayList<CompositeData>(params
					.size());
			for (com.bea.jvm.DiagnosticCommand.Parameter p : params) {
				res.add(new CompositeDataSupport(paramOpenType,
						paramOpenNames, new Object[] { command,
								p.getName(), p.getDescription(),
								p.isRequired(), p.getType(),
								String.valueOf(p.getDefaultValue()) }));
			}
			return res;
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		} catch (OpenDataException e) {
			throw new RuntimeException(e);
		}

	}
}
