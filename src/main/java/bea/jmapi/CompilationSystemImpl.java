/*
 * Exposes the JVM's compilation system to Java callers. The constructor reads one table of code
 * generation strategies from native code, and the same array is returned both as the optimization
 * levels and as the code generation strategies. Per-method questions ask native code for a
 * strategy index and turn it into an entry of that table, falling back to entry 0 for indexes
 * outside it. Compilation events reach listeners through the ListenerComponent base, with native
 * hooks for the first listener added and the last one removed.
 */
package bea.jmapi;

import com.bea.jvm.CodeGenerationStrategy;
import com.bea.jvm.CompilationSystem;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OptimizationLevel;
import com.bea.jvm.event.CompilationEvent;
import com.bea.jvm.event.CompilationListener;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class CompilationSystemImpl extends ListenerComponent<CompilationEvent, CompilationListener> implements CompilationSystem {
	/**
	 * Indexed by the native strategy number and never empty, because the constructor falls back to
	 * a one-entry table; entry 0 is the fallback for every out-of-range lookup.
	 */
	private final CGStrategyImpl[] availableStrategies;

	public CompilationSystemImpl(JVMImpl jvm) {
		super(jvm);
		CGStrategyImpl[] impls;
		try {
			impls = initStrategies();
		}
		catch (NotAvailableException e) {
			// A single "<unknown>" entry with level 0 keeps the index-0 fallbacks below valid when
			// the native table cannot be read.
			impls = new CGStrategyImpl[] { new CGStrategyImpl("<unknown>", 0, true) };
		}
		availableStrategies = impls;
	}

	private native CGStrategyImpl[] initStrategies();

	public List<? extends OptimizationLevel> getOptimizationLevels() throws NotAvailableException {
		// Arrays.asList gives a fixed-size list backed by the shared array, so callers cannot add
		// or remove entries.
		return Arrays.asList(availableStrategies);
	}

	public List<? extends CodeGenerationStrategy> getCodeGenerationStrategies() throws NotAvailableException {
		return Arrays.asList(availableStrategies);
	}

	public boolean isCompiled(Method method) {
		// Native code answers -1 for a method that is not compiled; any other value counts as
		// compiled, even one outside the table.
		return getStrategy(method) != -1;
	}

	public boolean isCompiled(Constructor<?> constructor) {
		return getStrategy(constructor) != -1;
	}

	public boolean isOptimized(Method method) {
		// For an uncompiled method the index is -1, which the int lookup maps to entry 0, so the
		// answer is entry 0's isOptimizing().
		return getCodeGenerationStrategy(method).isOptimizing();
	}

	public native boolean isOptimizing();

	public native void setOptimizing(boolean opt);

	public boolean isOptimized(Constructor<?> constructor) {
		return getCodeGenerationStrategy(constructor).isOptimizing();
	}

	public OptimizationLevel getOptimizationLevel(Method method) throws NotAvailableException {
		// Same lookup as getCodeGenerationStrategy(Method), returned through the OptimizationLevel
		// interface.
		return (OptimizationLevel)getCodeGenerationStrategy(method);
	}

	private native int getStrategy(AccessibleObject method);

	public CodeGenerationStrategy getCodeGenerationStrategy(Method method) {
		return getCodeGenerationStrategy(getStrategy(method));
	}

	/**
	 * Any index outside the table falls back to entry 0; for example -1 (not compiled) returns
	 * availableStrategies[0].
	 */
	CGStrategyImpl getCodeGenerationStrategy(int level) {
		try {
			return availableStrategies[level];
		}
		catch (ArrayIndexOutOfBoundsException e) {
			return availableStrategies[0];
		}
	}

	public OptimizationLevel getOptimizationLevel(Constructor<?> constructor) {
		return (OptimizationLevel)getCodeGenerationStrategy(constructor);
	}

	public CodeGenerationStrategy getCodeGenerationStrategy(Constructor<?> constructor) {
		try {
			// Same fallback as the int lookup, written inline: -1 or any index past the end gives
			// entry 0.
			return availableStrategies[getStrategy(constructor)];
		}
		catch (ArrayIndexOutOfBoundsException e) {
			return availableStrategies[0];
		}
	}

	private native boolean forceCompilation(AccessibleObject method, int level);

	public boolean forceCompilation(Method method) {
		// With no level given, the native call gets level 0.
		return forceCompilation(method, 0);
	}

	public boolean forceCompilation(Constructor<?> constructor) {
		return forceCompilation(constructor, 0);
	}

	public boolean forceCompilation(Method method, OptimizationLevel optLevel) {
		// The level number is passed on to native code as is, without a check against the table.
		return forceCompilation(method, optLevel.getLevel());
	}

	public boolean forceCompilation(Method method, CodeGenerationStrategy strategy) {
		return forceCompilation(method, strategy.getLevel());
	}

	public boolean forceCompilation(Constructor<?> constructor, OptimizationLevel optLevel) {
		return forceCompilation(constructor, optLevel.getLevel());
	}

	public boolean forceCompilation(Constructor<?> constructor, CodeGenerationStrategy strategy) {
		return forceCompilation(constructor, strategy.getLevel());
	}

	public void addCompilationListener(CompilationListener listener) {
		addListener(listener);
	}

	public void removeCompilationListener(CompilationListener listener) {
		removeListener(listener);
	}

	public void redefineMethod(Method method, byte[] buffer, int offset, int length) throws NotAvailableException {
		throw new NotAvailableException("redefineMethod");
	}

	public String toString() {
		// The list's toString prints every strategy in table order.
		return "CompileSystem " + getCodeGenerationStrategies();
	}

	/**
	 * @see bea.jmapi.ListenerComponent#addedFirstListener()
	 */
	protected native void addedFirstListener();

	/**
	 * @see bea.jmapi.ListenerComponent#removedLastListener()
	 */
	protected native void removedLastListener();

	/**
	 * @see bea.jmapi.ListenerComponent#sendEvent(java.util.EventListener, java.util.EventObject)
	 */
	protected void sendEvent(CompilationListener listener, CompilationEvent event) {
		// Every compilation event is delivered through onMethodCompilation.
		listener.onMethodCompilation(event);
	}
}
