/*
 * Exposes the JRockit logging system's modules by name or alias, letting callers list modules,
 * read their details as CompositeData, and get or set their levels. The constructor builds one
 * lookup map from every module name and alias, and each per-module method goes through getModule,
 * which rejects unknown names.
 */
package oracle.jrockit.management;

import com.bea.jvm.LoggingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Management interface to the Logging system of JRockit.
 */
public class Log
	extends BeanBase
	implements LogMBean
{
	
	/**
	 * Names and aliases both map to their module; a later module using the same key replaces the
	 * earlier entry.
	 */
	private final HashMap<String,LoggingModule> modules =
		new HashMap<String,LoggingModule>();
	
	private final static String[] ITEM_NAMES = new String[] {
		"name", "aliases", "defaultlevel" };
	
	private final static CompositeType COMPOSITE_TYPE;
	static {
		CompositeType myType = null;
		try {
			// ITEM_NAMES doubles as the item descriptions, and its order must match the values
			// given in getLogModuleInfo.
			myType = new CompositeType(
					"LogModule", "Information about a log module.",
					ITEM_NAMES,
					ITEM_NAMES,
					new OpenType<?>[] {
							SimpleType.STRING,
							new ArrayType<String>(1, SimpleType.STRING),
							SimpleType.STRING });
		} catch (OpenDataException e) {
			// Failing here aborts class initialization, so Log cannot be used at all.
			throw new InternalError("Could not create the LogModule composite type: " + e.getMessage());
		}
		COMPOSITE_TYPE = myType;
	}
	
	/**
	 * Create a new Log bean. Useful for tools that want to make it
	 * available in-process.
	 * 
	 * @param mgmt the JVMManagement object to use
	 */
	public Log(final JVMManagement mgmt)
	{
		super(mgmt);

		Iterator<? extends LoggingModule> i = jvm.getLoggingSystem().getModules().iterator();
		while (i.hasNext()) {
			final LoggingModule m = i.next();
			modules.put(m.getName(), m);
			Iterator<String> j = m.getAliases().iterator();
			while(j.hasNext()) {
				final String s = j.next();
				modules.put(s, m);
			}
		}
	}
	
	private LoggingModule getModule(String name) {
		LoggingModule m = modules.get(name);
		// An unknown name or alias throws IllegalArgumentException rather than returning null.
		if (m == null)
			throw new IllegalArgumentException("No such log module: " + name);
		return m;
	}
	
	/**
	 * @see oracle.jrockit.management.LogMBean#getLevel(java.lang.String)
	 */
	public String getLevel(final String name) {
		return getModule(name).getLevel();
	}
	
	private String[] aliases(LoggingModule module) {
		Collection<String> c = module.getAliases();
		final String[] res = new String[c.size()];
		int n = 0;
		Iterator<String> i = c.iterator();
		while (i.hasNext()) {
			res[n++] = i.next();
		}
		return res;
	}

	public List<String> getLogModuleNames() {
		ArrayList<String> res = new ArrayList<String>(modules.size());
		// Aliases make a module appear several times among the values, so names are deduplicated;
		// a module with two aliases is listed once. Order follows HashMap iteration.
		for (LoggingModule m: modules.values())
			if (!res.contains(m.getName()))
				res.add(m.getName());
		return res;
	}
	
	public CompositeData getLogModuleInfo(String name) {
		LoggingModule module = getModule(name);
		try {
			return new CompositeDataSupport(COMPOSITE_TYPE, ITEM_NAMES,
											new Object[] {
													module.getName(),
													aliases(module),
													module.getDefaultLevel() });
		} catch (OpenDataException e) {
			// An OpenDataException is answered with null instead of an exception.
			return null;
		}
	}
	
	/**
	 * @see oracle.jrockit.management.LogMBean#getLevels()
	 */
	public List<String> getLevels() {
		return jvm.getLoggingSystem().getLevels();
	}
	
	public void setLevel(final String name, final String level) {
		getModule(name).setLevel(level);
	}
}
