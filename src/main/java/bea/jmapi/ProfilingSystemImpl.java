package bea.jmapi;

import com.bea.jvm.ConstructorProfileEntry;
import com.bea.jvm.ExceptionProfileEntry;
import com.bea.jvm.MethodProfileEntry;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.ProfilingSystem;
import com.bea.jvm.RunnableMemberProfileEntry;
import com.bea.jvm.UnapplicableMethodException;

import java.lang.ref.SoftReference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public class ProfilingSystemImpl extends JVMComponentImpl implements ProfilingSystem {
	/**
	 * Keys are weak and values soft, so an entry can vanish once its member is unreachable or
	 * memory runs low, and its settings and counts then read as off and zero.
	 */
	private WeakHashMap<AccessibleObject, SoftReference<RunnableMemberProfileEntry>> memberEntries = new WeakHashMap<AccessibleObject, SoftReference<RunnableMemberProfileEntry>>();
	private WeakHashMap<Class<? extends Throwable>, SoftReference<ExceptionProfileEntry>> exceptionEntries = new WeakHashMap<Class<? extends Throwable>, SoftReference<ExceptionProfileEntry>>();

	public ProfilingSystemImpl(JVMImpl jvm) {
		super(jvm);
	}

	// *** internal methods *********************

	/**
	 * find the profile for some method. only the underlying AccessibleObject is
	 * used as key.
	 * 
	 * @param obj
	 *            method to be found
	 * @return the found profile, null if no profile exist
	 */
	private synchronized RunnableMemberProfileEntry lookup(AccessibleObject obj) {
		// A cleared soft reference returns null here, which callers treat the same as never having
		// profiled the member.
		SoftReference<RunnableMemberProfileEntry> ref = memberEntries.get(obj);
		return ref != null ? ref.get() : null;
	}

	/**
	 * retrieve a profile for a method. if profiling was not started, create a
	 * new profile.
	 * 
	 * @param method
	 *            profile entry is retrieved for this method
	 * @return profile entry for the given method
	 */
	private synchronized RunnableMemberProfileEntry getMethodProfileEntry(
			Method method) throws NotAvailableException,
	UnapplicableMethodException {
		// Lookup and insert run under one lock, so two callers for the same method share a single
		// entry.
		RunnableMemberProfileEntry res = lookup(method);
		if (res == null) {
			res = newMethodProfileEntry(method);

			memberEntries.put(method, new SoftReference<RunnableMemberProfileEntry>(res));
		}
		return res;
	}

	/**
	 * retrieve a profile for a constructor. if profiling was not started,
	 * create a new profile.
	 * 
	 * @param constructor
	 *            profile entry is retrieved for this constructor
	 * @return profile entry for the given constructor
	 */
	private synchronized RunnableMemberProfileEntry getMethodProfileEntry(
			Constructor<?> constructor) throws NotAvailableException,
	UnapplicableMethodException {
		RunnableMemberProfileEntry res = lookup(constructor);
		if (res == null) {
			res = newConstructorProfileEntry(constructor);

			memberEntries.put(constructor, new SoftReference<RunnableMemberProfileEntry>(res));
		}
		return res;
	}

	/**
	 * find the profile for some exception type.
	 * 
	 * @param throwableClass
	 *            exception type
	 * @return exception type profile, if it exists
	 */
	private synchronized ExceptionProfileEntry lookup(
			Class<? extends Throwable> throwableClass) {
		SoftReference<ExceptionProfileEntry> ref = exceptionEntries.get(throwableClass);
		return ref != null ? ref.get() : null;
	}

	/**
	 * retrieve a profile for an exception type. If profiling was not started,
	 * create a new resettable profile
	 * 
	 * @param throwableClass
	 *            retrieve exception profile for this exception type
	 * @return exception type profile
	 */
	private synchronized ExceptionProfileEntry getExceptionProfileEntry(
			Class<? extends Throwable> throwableClass) {
		ExceptionProfileEntry res = lookup(throwableClass);
		if (res == null) {
			// Only the resettable form of the new entry is cached, and it is what later lookups
			// and counts use.
			res = newExceptionProfileEntry(throwableClass).getResetableInstance();
			exceptionEntries.put(throwableClass, new SoftReference<ExceptionProfileEntry>(
					res));
		}
		return res;
	}

	public void setInvocationCountEnabled(Method method, boolean enable)
	throws NotAvailableException, UnapplicableMethodException {
		getMethodProfileEntry(method).setInvocationCountEnabled(enable);
	}

	public void setInvocationCountEnabled(Constructor<?> constructor,
			boolean enable) throws NotAvailableException,
			UnapplicableMethodException {
		getMethodProfileEntry(constructor).setInvocationCountEnabled(enable);
	}

	/**
	 * Query methods use lookup and never create an entry, so asking about an unprofiled member has
	 * no side effect.
	 */
	public boolean isInvocationCountEnabled(Method method) {
		RunnableMemberProfileEntry entry = lookup(method);
		return (entry != null) ? entry.isInvocationCountEnabled() : false;
	}

	public boolean isInvocationCountEnabled(Constructor<?> constructor)
	throws NotAvailableException {
		RunnableMemberProfileEntry entry = lookup(constructor);
		return (entry != null) ? entry.isInvocationCountEnabled() : false;
	}

	public long getInvocationCount(Method method) {
		RunnableMemberProfileEntry entry = lookup(method);
		return (entry != null) ? entry.getInvocations() : 0;
	}

	public long getInvocationCount(Constructor<?> constructor)
	throws NotAvailableException {
		RunnableMemberProfileEntry entry = lookup(constructor);
		return (entry != null) ? entry.getInvocations() : 0;
	}

	public void setTimingEnabled(Method method, boolean enable)
	throws UnapplicableMethodException {
		getMethodProfileEntry(method).setTimingEnabled(enable);
	}

	public void setTimingEnabled(Constructor<?> constructor, boolean enable)
	throws NotAvailableException, UnapplicableMethodException {
		getMethodProfileEntry(constructor).setTimingEnabled(enable);
	}

	public boolean isTimingEnabled(Method method) {
		RunnableMemberProfileEntry entry = lookup(method);
		return entry != null ? entry.isTimingEnabled() : false;
	}

	public boolean isTimingEnabled(Constructor<?> constructor)
	throws NotAvailableException {
		RunnableMemberProfileEntry entry = lookup(constructor);
		return entry != null ? entry.isTimingEnabled() : false;
	}

	public long getTiming(Method method) throws NotAvailableException {
		RunnableMemberProfileEntry entry = lookup(method);
		return (entry != null) ? entry.getTiming() : 0;
	}

	public long getTiming(Constructor<?> constructor)
	throws NotAvailableException {
		RunnableMemberProfileEntry entry = lookup(constructor);
		return (entry != null) ? entry.getTiming() : 0;
	}

	public void setExceptionCountEnabled(
			Class<? extends Throwable> throwableClass, boolean enable,
			boolean includeAllSubclasses) throws ClassCastException {
		ExceptionProfileEntry entry = getExceptionProfileEntry(throwableClass);
		entry.setSingleEnabled(enable);
		// Subclass counting is only switched on when counting itself is enabled, so disabling
		// clears both flags.
		entry.setCompositeEnabled(enable && includeAllSubclasses);
	}

	public long getExceptionCount(Class<? extends Throwable> throwableClass)
	throws ClassCastException {
		ExceptionProfileEntry entry = lookup(throwableClass);
		// When subclasses are included the composite count is returned, otherwise the count for
		// this exact type; with no entry the result is 0.
		return (entry != null) ? (entry.isCompositeEnabled() ? entry
				.getCompositeCount() : entry.getSingleCount()) : 0;
	}

	public boolean isExceptionCountEnabled(
			Class<? extends Throwable> throwableClass)
	throws ClassCastException {
		ExceptionProfileEntry entry = lookup(throwableClass);
		return entry != null ? entry.isSingleEnabled() : false;
	}

	public String toString() {
		return "ProfilingSystem (" + memberEntries.size() + " methods, "
		+ exceptionEntries.size() + " exception types profiled)";
	}
	public ConstructorProfileEntry newConstructorProfileEntry(
			Constructor<?> constructor) throws NotAvailableException, UnapplicableMethodException {
		return new MethodProfileImpl(jvm, constructor);
	}

	public ExceptionProfileEntry newExceptionProfileEntry(
			Class<? extends Throwable> throwableClass)
	throws NotAvailableException, IllegalArgumentException {
		return new ExceptionProfileImpl(jvm, throwableClass);
	}

	public MethodProfileEntry newMethodProfileEntry(Method method)
	throws NotAvailableException, UnapplicableMethodException {
		return new MethodProfileImpl(jvm, method);
	}
}
