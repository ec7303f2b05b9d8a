/*
 * Profiles one method or constructor by driving a BCMethodProf instance, rejecting abstract and
 * native members at construction. Two flags record whether invocation counting and timing are on;
 * setEnabled forwards only changed flags to BCMethodProf, applies them with update, then records
 * the new state. Getters return 0 when their flag is off. ResetableEntry views share the same
 * instrumentation but subtract a baseline captured when a flag is switched on, so each view counts
 * from its own start.
 */
package bea.jmapi;

import com.bea.jvm.ConstructorProfileEntry;
import com.bea.jvm.MethodProfileEntry;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.RunnableMemberProfileEntry;
import com.bea.jvm.UnapplicableMethodException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.jrockit.os.Timing;

/** 
 * Handles profiling methods and constructors. Delegates the actual
 * instrumentation to BCMethodProf.
 */
class MethodProfileImpl extends JVMComponentImpl 
    implements MethodProfileEntry, ConstructorProfileEntry {
    final private AccessibleObject member;
    final private BCMethodProf bcProf;
	
    private boolean timing;
    private boolean invocations;
    
    private MethodProfileImpl(JVMImpl jvm, AccessibleObject obj, int modifiers) 
	throws NotAvailableException, UnapplicableMethodException {
	super(jvm);
	member = obj;
	// Both checks come before BCMethodProf is created, so a rejected member gets no
	// instrumentation.
	if (Modifier.isAbstract(modifiers)|| Modifier.isNative(modifiers)) 
	    throw new UnapplicableMethodException(obj.toString());
	bcProf = 
	    isMethod() 
	    ? BCMethodProf.forMethod(jvm,getMethod())
	    : BCMethodProf.forConstructor(jvm,getConstructor());
    }

    public MethodProfileImpl(JVMImpl jvm, Constructor<?> constructor) 
	throws NotAvailableException, UnapplicableMethodException {
	this(jvm, constructor, constructor.getModifiers());
    }
	
    public MethodProfileImpl(JVMImpl jvm, Method method) 
	throws NotAvailableException, UnapplicableMethodException {
	this(jvm, method, method.getModifiers());
    }
	
    private boolean isMethod() { return member instanceof Method; }
    private boolean isConstructor() { return member instanceof Constructor; }

    public Method getMethod() { return isMethod()?(Method)member:null; }
    public AccessibleObject getProfiled() { return member; }
    
    public boolean isInvocationCountEnabled() { return invocations; }
    public boolean isTimingEnabled() { return timing; }
    public void setInvocationCountEnabled(boolean on) { 
	// Passes the current timing flag unchanged, so only the invocation setting can change.
	setEnabled(on,isTimingEnabled());
    }
    public void setTimingEnabled(boolean on) { 
	setEnabled(isInvocationCountEnabled(),on); 
    }
    public Constructor<?> getConstructor() { 
	return isConstructor()?(Constructor)member:null;
    }

    public long getInvocations() {
	if (!invocations) return 0L;
	return bcProf.getInvocationCount();
    }

    public long getTiming() {
	if (!timing) return 0L;
	// The raw counter value is converted to milliseconds by Timing.
	return Timing.counterToMilli(bcProf.getTiming());
    }

    synchronized public void setEnabled(boolean invocations, boolean timing) {
	// setEnabled0 compares against the old flags, so it has to run before they are overwritten.
	setEnabled0(invocations,timing);
	this.invocations = invocations;
	this.timing = timing;
    }

    synchronized private void setEnabled0(boolean invocations, boolean timing) {
	// No change means no BCMethodProf call at all; otherwise only flags that differ trigger enable
	// or disable, then one update applies them, e.g. going from (true,false) to (true,true) runs
	// only enableTiming.
	if (invocations == this.invocations &&
	    timing == this.timing) return;
	if (invocations != this.invocations && invocations)
	    bcProf.enableInvocationCount();
	if (invocations != this.invocations && !invocations)
	    bcProf.disableInvocationCount();
	if (timing != this.timing && timing)
	    bcProf.enableTiming();
	if (timing != this.timing && !timing)
	    bcProf.disableTiming();
	bcProf.update();
    }

    // RunnableMemberProfileEntry impl
    public RunnableMemberProfileEntry getResetableInstance() {
	return new ResetableEntry(this);
    }

    protected void finalize() throws Throwable {
	super.finalize();
	// Turning both flags off removes this member's instrumentation when the entry is finalized.
	setEnabled(false,false);
    }

    private static class ResetableEntry 
	implements MethodProfileEntry, ConstructorProfileEntry {

	private final MethodProfileImpl impl;
	/**
	 * Baselines subtracted from the shared counters; both stay 0 until a flag is enabled through
	 * this view.
	 */
	private long invocationReset;
	private long  timingReset;

	public ResetableEntry(MethodProfileImpl impl) { this.impl = impl; }

	public boolean equals(Object obj) { 
	    return impl.equals(obj);
	}
	
	public Constructor<?> getConstructor() { 
	    return impl.getConstructor();
	}
	
	public String getDescription() {
	    return impl.getDescription();
	}

	public long getInvocations() { 
	    return impl.getInvocations()-invocationReset;
	}

	public Method getMethod() { return impl.getMethod(); }
	
	public AccessibleObject getProfiled() { return impl.getProfiled(); }
	
	public long getTiming() {
	    return impl.getTiming()-timingReset;	
	}
	
	public int hashCode() {
	    return impl.hashCode();
	}
	
	public boolean isInvocationCountEnabled() {
	    return impl.isInvocationCountEnabled();
	}
	
	public boolean isTimingEnabled() {
	    return impl.isTimingEnabled();
	}

	public void setEnabled(boolean invocations, boolean timing) {
	    setInvocationCountEnabled(invocations);
	    setTimingEnabled(timing);
	}

	public void setInvocationCountEnabled(boolean on) {
	    impl.setInvocationCountEnabled(on);
	    // Captured after enabling, so if the shared count is 120 now and 150 later, getInvocations
	    // returns 30; enabling again moves the baseline. On disable it is 0 and impl also returns
	    // 0, so the view reads 0.
	    invocationReset = on ? impl.getInvocations() : 0L;
	}

	public void setTimingEnabled(boolean on) {
	    impl.setTimingEnabled(on);
	    timingReset = on ? impl.getTiming() : 0L;
	}


	public String toString() {
	    return impl.toString();
	}

	// RunnableMemberProfileEntry imp
	public RunnableMemberProfileEntry getResetableInstance() {
	    return this;
	}
    }
}
