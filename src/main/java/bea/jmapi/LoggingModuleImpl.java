/*
 * Adapts one native log module to the LoggingModule interface by delegating every call, turning
 * level objects into strings with toString; toString joins name and current level, e.g. name:INFO.
 */
package bea.jmapi;

import com.bea.jvm.LoggingModule;

import java.util.Collection;

import oracle.jrockit.log.NativeLogModule;

public class LoggingModuleImpl implements LoggingModule {
    private final NativeLogModule module;

    LoggingModuleImpl(NativeLogModule module) {
	this.module = module;
    }

    public String getName() {
	return module.getName();
    }

    public Collection<String> getAliases() {
	return module.getAliases();
    }

    public String getDefaultLevel() {
	return module.getDefaultMessageLevel().toString();
    }
    
    public String getLevel() {
	return module.getMessageLevel().toString();
    }

    public void setLevel(String level) {
	module.setMessageLevel(level);
    }

    public boolean isVerbose() {
	return module.isVerbose();
    }

    public void setVerbose(boolean value) {
	module.setVerbose(value);
    }

    public String toString() {
	return getName()+":"+getLevel();
    }
}
