package com.bea.jvm;

import bea.jmapi.DiagnosticCommandImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *  Diagnostic Commands operation, analogous to
 *  the <code>jcmd</code> program.
 *
 *  This class provides access to commands by argument
 *  list.  All commands may be accessed via an execute(command, arguments)
 *  method.
 *
 *  Terms used:
 *
 *  <ul>
 *    <li> command - The Diagnostic Command to be executed. </li>
 *    <li> arguments - String appended after the command, as in 'command argument' </li>
 *    <li> parameters - name=value pairs that are appended to the command </li>
 *
 *  </ul>
 *
 * <p>
 *  Here is a simple example of executing a command.
 *  Error handling is not shown.
 *
 * <pre>	
 *     DiagnosticCommand dc = DiagnosticCommand.getDiagnosticCommand();
 *     DiagnosticCommand.Command threadDump = dc.getCommand ("JDK.threads");
 *     System.out.println (threadDump.execute ("-l"));
 *
 * </pre>
 */

public abstract class DiagnosticCommand implements Describable {

	/**
	 * Built once by the constructor from getAvailableCommandNames and never changed afterwards;
	 * hidden commands found through getCommand are not added.
	 */
	private final Map<String,Command> commands;

	/**
	*   <p> Retrieves the DiagnosticCommand sub system for this JVM.
	*   </p>
	*/
	public static DiagnosticCommand getDiagnosticCommand () {
		// Creates a fresh instance on every call, so the command list is read again each time.
		return new DiagnosticCommandImpl ();
	}
	
	/**
	 * getAvailableCommandNames runs here, before any subclass constructor body, so an override
	 * must not depend on fields the subclass sets. A duplicate name keeps a single entry.
	 */
	protected DiagnosticCommand () {
		String[] names = getAvailableCommandNames();
		HashMap<String,Command> map = new HashMap<String,Command>();
		for (int i = 0, n = names.length; i < n; i++) {
			map.put (names[i], new Command (names[i]));
		}
		// The unmodifiable wrapper keeps callers of getCommands from removing entries through the
		// values view.
		commands = Collections.unmodifiableMap (Collections.synchronizedMap (map));
	}

	/**
	*   <p> Retrieves the list of Command objects for this JVM.
	*   </p>
	*/
	public Collection<Command> getCommands() {
		// Read-only view backed by the map; iteration order is that of a HashMap and so
		// unspecified.
		return commands.values();
	}

	/**
	*   <p> Retrieves the Command for specified {@code String}.
	*   Commands not in the available list are returned as internal
	*   commands if they have a description.
	*   </p>
	*/
	public Command getCommand (String name) throws NotAvailableException {
		// Names outside the available list are accepted only if getDescription answers for them;
		// such a command is marked hidden and built anew on each call rather than cached.
		Command c = commands.get (name);
		if (c == null) {
			try {
				getDescription (name);
				c = new Command (name, true);
			} catch (NotAvailableException e) {
				// Rethrown with just the name as message; other exceptions from getDescription
				// pass through unchanged.
				throw new NotAvailableException (name);
			}
		}
		return c;
	}

	/**
	 * Returns an array of all supported Diagnostic Command names.
	 *
	 * @return the DiagnosticCommand names
	 */
	public abstract String[] getAvailableCommandNames ();

	/**
	 * Builds the command line "name args". A space in the name would be read as the start of the
	 * arguments, so it is refused. Example: JDK.threads with -l gives "JDK.threads -l"; null or
	 * empty args give "JDK.threads".
	 */
	private String command (String command, String args) {
		if (command.indexOf (' ') != -1) {
			throw new IllegalArgumentException ("Invalid command name: " + command);
		}
		if (args == null || args.length() == 0) {
			return command;
		}
		return command + ' ' + args;
	}

	/**
	 * Joins parameters as space-separated name=value pairs in the collection's order, e.g. a with
	 * 1 and b with x y give: a=1 b="x y". Returns null for null or empty input so that command()
	 * emits the bare name.
	 */
	private String params (Collection<Parameter> params) {
		if (params == null || params.isEmpty()) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (Parameter p : params) {
			buf.append (p.getName()).append ('=').append (p.param());
			buf.append (' ');
		}
		// Drops the trailing space; the collection is non-empty here, so at least one was
		// appended.
		buf.setLength (buf.length() - 1);
		return buf.toString ();
	}

	/**
	 * Each value's type is inferred by Parameter(String, Object). Pairs follow the map's iteration
	 * order, which a HashMap leaves unspecified.
	 */
	private String params (Map<String,?> params) {
		if (params == null || params.isEmpty()) {
			return null;
		}
		ArrayList<Parameter> res = new ArrayList<Parameter>();
		for (Map.Entry<String,?> e : params.entrySet()) {
			res.add (new Parameter (e.getKey(), e.getValue()));
		}
		return params (res);
	}

	/**
	*   <p> Writes execution output to an {@link OutputStream}.
	*   </p>
	*
	*   @param command
	*   @param os
	*   @throws IOException (if output to stream fails)
	*/
	public abstract void execute (String command, OutputStream os)
		throws IllegalArgumentException, RuntimeException, IOException;

	/**
	 * The stream overloads all end in the abstract execute(String, OutputStream) with the built
	 * command line.
	 */
	public void execute (String command, String args, OutputStream os)
		throws IllegalArgumentException, RuntimeException, IOException {
		execute (command (command, args), os);
	}

	public void execute (String command, Collection<Parameter> params, OutputStream os)
		throws IllegalArgumentException, RuntimeException, IOException {
		execute (command (command, params (params)), os);
	}

	public void execute (String command, Map<String,?> params, OutputStream os)
		throws IllegalArgumentException, RuntimeException, IOException {
		execute (command (command, params (params)), os);
	}

	/**
	*   Executes a Diagnostic Command with the specified command name,
	*   without collecting its output.
	*
	*   @param command Diagnostic Command to execute
	*/
	public abstract void executeDefault (String command)
		throws IllegalArgumentException, RuntimeException;

	/**
	 * These build the same command line and hand it to the abstract executeDefault(String).
	 */
	public void executeDefault (String command, String args)
		throws IllegalArgumentException, RuntimeException {
		executeDefault (command (command, args));
	}

        public void executeDefault (String command, Collection<Parameter> params)
		throws IllegalArgumentException, RuntimeException {
		executeDefault (command (command, params (params)));
	}

        public void executeDefault (String command, Map<String,?> params)
		throws IllegalArgumentException, RuntimeException {
		executeDefault (command (command, params (params)));
	}

	/**
	*   Executes a Diagnostic Command and returns its output decoded
	*   with {@link #getDefaultEncoding()}.
	*
	*   @param command command line to execute
	*   @return the output from the command
	*/
	public String execute (String command) throws IllegalArgumentException, RuntimeException {
		try {
			// 2048 is only the initial buffer size; the stream grows for longer output.
			ByteArrayOutputStream bos = new ByteArrayOutputStream (2048);
			execute (command, bos);
			// An encoding name the platform does not support raises UnsupportedEncodingException,
			// an IOException, and so ends up as the RuntimeException below.
			return bos.toString (getDefaultEncoding());
		} catch (IOException e) {
			// Only the message is kept; the original exception type and cause are not attached.
			throw new RuntimeException (e.getMessage());
		}
	}

	public String execute (String command, String args) throws IllegalArgumentException, RuntimeException {
		return execute (command (command, args));
	}

	public String execute (String command, Collection<Parameter> params) throws IllegalArgumentException, RuntimeException {
		return execute (command (command, params (params)));
	}

	public String execute (String command, Map<String,?> params) throws IllegalArgumentException, RuntimeException {
		return execute (command (command, params (params)));
	}

	/**
	*   Returns the default encoding.  Defaults to UTF-8.  Subclasses
	*   can override to indicate a different default encoding.
	*
	*   @return the default character encoding
	*/
	protected String getDefaultEncoding () {
		// Overrides must return a charset name accepted by ByteArrayOutputStream.toString(String).
		return "UTF-8";
	}

	/**
	*   Lists all available commands.
	*/
	public String toString() {
		// Each Command's toString fetches its description and parameters on first use, so listing
		// may call getDescription and getParameters for every available command. Hidden commands
		// are not listed.
		StringBuffer buf = new StringBuffer();
		buf.append ("DiagnosticCommands {\n");
		for (Command c : commands.values()) {
			buf.append (c);
			buf.append ('\n');
		}
		buf.append ('}');
		return buf.toString();
	}

	/**
	*   Returns an overview of this manageable object.
	*/
	public String getDescription() {
		return toString();
	}

	/**
	*   Returns the parameters specific for a Diagnostic Command.
	*
	*   @param command Diagnostic Command
	*   @return the parameters of the command
	*/
	public abstract Collection<Parameter> getParameters (String command);

	/**
	*   Retrieves a short description of a Diagnostic Command.
	*
	*   @param command Diagnostic Command
	*   @return description of the command
	*/
	public abstract String getDescription (String command);

	/**
	*   Provides access to a command.  Commands can be executed with command arguments
	*   any of the supported <i>execute</i> methods.
	*/

	public class Command implements Describable {

		/**
		 * description and parameters are fetched lazily and then cached; without locking, two
		 * threads may both fetch on first use.
		 */
		private final String name;
		private String description;
		private Collection<Parameter> parameters;
		private final boolean hidden;

		Command (String name) {
			this (name, false);
		}

		Command (String name, boolean hidden) {
			this.name = name;
			this.hidden = hidden;
		}

		/**
		 * True only for commands that getCommand created outside the available list.
		 */
		boolean isHidden() {
			return hidden;
		}

		/**
		*   Executes this command as described in {@link DiagnosticCommand#execute(String,String)}.
		*/
		public String execute (String params) throws IllegalArgumentException, RuntimeException {
			return DiagnosticCommand.this.execute (name, params);
		}

		public String execute (Collection<Parameter> params) throws IllegalArgumentException, RuntimeException {
			// Null or empty parameters turn into a call with no arguments.
			return execute (DiagnosticCommand.this.params (params));
		}

		public String execute (Map<String,?> params) throws IllegalArgumentException, RuntimeException {
			return execute (DiagnosticCommand.this.params (params));
		}

		public String execute() throws IllegalArgumentException, RuntimeException {
			return DiagnosticCommand.this.execute (name);
		}

		/**
		*   Returns the help text of this command.
		*
		*   @throws IllegalArgumentException if command not supported
		*/
		public String help() {
			// Runs the command line "help" followed by this command's name.
			return DiagnosticCommand.this.execute ("help", name);
		}

		/**
		*   Executes this command without collecting its output.
		*/
		public void executeDefault (String params) throws IllegalArgumentException, RuntimeException {
			DiagnosticCommand.this.executeDefault (name, params);
		}

		public void executeDefault (Collection<Parameter> params) throws IllegalArgumentException, RuntimeException {
			executeDefault (DiagnosticCommand.this.params (params));
		}

		public void executeDefault (Map<String,?> params) throws IllegalArgumentException, RuntimeException {
			executeDefault (DiagnosticCommand.this.params (params));
		}

		public void executeDefault() throws IllegalArgumentException, RuntimeException {
			DiagnosticCommand.this.executeDefault (name);
		}

		/**
		*   Runs the help command for this command without collecting its output.
		*
		*   @throws IllegalArgumentException if command not supported
		*/
		public void helpDefault() {
			DiagnosticCommand.this.executeDefault ("help", name);
		}

		public void execute (String params, OutputStream os) throws IOException, IllegalArgumentException, RuntimeException {
			DiagnosticCommand.this.execute (name, params, os);
		}

		public void execute (Collection<Parameter> params, OutputStream os) throws IOException, IllegalArgumentException, RuntimeException {
			execute (DiagnosticCommand.this.params (params), os);
		}

		public void execute (Map<String,?> params, OutputStream os) throws IOException, IllegalArgumentException, RuntimeException {
			execute (DiagnosticCommand.this.params (params), os);
		}

		/**
		*   Executes this command without arguments, writing the output to the stream.
		*/
		public void execute (OutputStream os) throws IOException, IllegalArgumentException, RuntimeException {
			DiagnosticCommand.this.execute (name, os);
		}

		/**
		*   Writes the help text of this command to the stream.
		*
		*   @throws IllegalArgumentException if command not supported
		*/
		public void help (OutputStream os) throws IOException {
			DiagnosticCommand.this.execute ("help", name, os);
		}

		public String getName() {
			return name;
		}

		/**
		*   A short description of this command.
		*/
		public String getDescription() {
			// Cached after the first non-null result; a null answer is fetched again next time.
			if (description == null) {
				description = DiagnosticCommand.this.getDescription (name);
			}
			return description;
		}

		public Collection<Parameter> getParameters() {
			if (parameters == null) {
				parameters = DiagnosticCommand.this.getParameters (name);
			}
			return parameters;
		}

		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append (name).append (" : ");
			if (hidden) {
				buf.append ("(internal) ");
			}
			buf.append (getDescription());
			// getParameters() must not return null here, or listing this command fails.
			for (Parameter p : getParameters()) {
				buf.append ("\n\t").append (p);
			}
			return buf.toString();
		}

	}

	public static class Parameter implements Describable {

		private final String name;
		private final String description;
		private final int type;
		private final boolean required;
		private final Object defaultValue;
		private final Object value;

		Parameter (String name, String description, int type, boolean required, Object defaultValue, Object value) {
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = required;
			this.defaultValue = defaultValue;
			this.value = value;
		}

		Parameter (String name, String description, int type, boolean required, Object defaultValue) {
			// The default doubles as the value.
			this (name, description, type, required, defaultValue, defaultValue);
		}

		/**
		 * Used by the public constructors: no description, not required, and the given value also
		 * serves as the default.
		 */
		private Parameter (String name, int type, Object value) {
			this (name, null, type, false, value, value);
		}

		public Parameter (String name, int value) {
			this (name, 'I', new Integer (value));
		}

		public Parameter (String name, long value) {
			this (name, 'J', new Long (value));
		}

		public Parameter (String name, double value) {
			this (name, 'D', new Double (value));
		}

		public Parameter (String name, boolean value) {
			this (name, 'Z', new Boolean (value));
		}

		/**
		 * Type is inferred from the runtime class; null, Float, Short and any other object are
		 * sent as text with type L.
		 */
		public Parameter (String name, Object value) {
			this (name, typeFor (value), value);
		}

		public Parameter (String name, String value) {
			this (name, 'L', value);
		}

		/**
		 * Returns char codes widened to int; anything not a boxed Integer, Long, Double or
		 * Boolean, null included, maps to 'L'.
		 */
		private static final int typeFor (Object value) {
			if (value instanceof Integer) {
				return 'I';
			}
			if (value instanceof Long) {
				return 'J';
			}
			if (value instanceof Double) {
				return 'D';
			}
			if (value instanceof Boolean) {
				return 'Z';
			}
			return 'L';
		}

		/**
		 * Text form for the command line: null becomes "null", and a value containing a space is
		 * wrapped in double quotes so it stays one token, e.g. x y becomes "x y". Only a space
		 * triggers quoting.
		 */
		String param () {
			String s = String.valueOf (value);
			if (s.indexOf (' ') != -1) {
				s = '"' + s + '"';
			}
			return s;
		}

		/**
		*   As required by the {@link Describable} interface.
		*/
		public String getDescription() {
			StringBuffer buf = new StringBuffer();
			buf.append (name);
			buf.append (" - ");
			buf.append ('(').append (typeString());
			// A default is shown only for optional parameters that have one.
			if (!required && defaultValue != null) {
				buf.append (", ").append (defaultValue);
			}
			buf.append (") ").append (description);
			return buf.toString();
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return type;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		public Object getValue() {
			return value;
		}

		public boolean isRequired() {
			return required;
		}

		public Class<?> getTypeClass() {
			// Only the five codes set by the public constructors are valid; any other value from
			// the package-private constructors throws here.
			switch (type) {
				case 'Z': return Boolean.TYPE;
				case 'I': return Integer.TYPE;
				case 'J': return Long.TYPE;
				case 'D': return Double.TYPE;
				case 'L': return String.class;
				default: throw new IllegalArgumentException ("bad type " + (char)type);
			}
		}

		private String typeString() {
			switch (type) {
				case 'Z': return "boolean";
				case 'I': return "int";
				case 'J': return "long";
				case 'D': return "double";
				case 'L': return "string";
				default: throw new IllegalArgumentException ("bad type " + (char)type);
			}
		}

		/**
		 * Same name=value text that params() places on the command line.
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append (name).append ('=').append (param());
			return buf.toString();
		}

	}

}
