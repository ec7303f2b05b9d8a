/*
 * Takes a snapshot of all native log modules at construction, wrapping each in a
 * LoggingModuleImpl, and exposes them and a fixed list of level names as unmodifiable collections.
 * Modules registered later are not picked up, since the snapshot is never refreshed.
 */
package bea.jmapi;

import com.bea.jvm.LoggingModule;
import com.bea.jvm.LoggingSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.jrockit.log.NativeLogModule;

public class LoggingSystemImpl implements LoggingSystem {
    private Collection<LoggingModuleImpl> modules;
    private List<String> loggingLevels;

    public LoggingSystemImpl() {
	initializeLogs();
	initializeLevels();
    }

    private void initializeLevels()
    {
	// Six names, ordered from QUIET to TRACE; callers can read but not modify the list.
	loggingLevels = Collections.unmodifiableList(
	    Arrays.asList(new String[] { 
		"QUIET", "ERROR", "WARN", "INFO", "DEBUG", "TRACE" }));
    }

    private void initializeLogs() {
	Collection<NativeLogModule> c = NativeLogModule.getAllModules();
	ArrayList<LoggingModuleImpl> l =
		new ArrayList<LoggingModuleImpl>(c.size());
	for (NativeLogModule m : c) {
	    l.add(new LoggingModuleImpl(m));
	}
	modules = Collections.unmodifiableCollection(l);
    }

    public List<String> getLevels() {
	return loggingLevels;
    }

    public Collection<? extends LoggingModule> getModules() {
	return modules;
    }

    public String toString() {
        return "LoggingSystem(" + modules.size() + " modules, " +
               loggingLevels.size() + " levels)";
    }
}
