/*
 * Serves as the single entry point of the management API. Constructing it checks the
 * createInstance permission when a security manager is installed, runs native init, then builds
 * one instance of each subsystem and hands most of them this object; the getters return those same
 * instances for the object's lifetime. Native code calls the private on* methods, which wrap raw
 * GC, class-load and compilation data in events for the matching listener component, or route
 * class-file bytes through the class library's preProcess. finalize calls native destroy and then
 * joins the event thread.
 */
package bea.jmapi;

import com.bea.jvm.CPU;
import com.bea.jvm.ClassLibrary;
import com.bea.jvm.CompilationSystem;
import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.JVM;
import com.bea.jvm.LoggingSystem;
import com.bea.jvm.Machine;
import com.bea.jvm.ManagementPermission;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OperatingSystem;
import com.bea.jvm.ProfilingSystem;
import com.bea.jvm.ThreadSystem;
import com.bea.jvm.event.ClassLoadEvent;
import com.bea.jvm.event.CompilationEvent;
import com.bea.jvm.event.GarbageCollectionEvent;

import java.lang.reflect.AccessibleObject;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class is the implementation of JVM.
 */
public class JVMImpl extends NativeInterfaceClient implements JVM {
    static {
	// Runs once when the class is initialized, so the native methods declared below are linked
	// before any instance exists.
	System.loadLibrary("jmapi");
    }

    /**
     * Named thread created per instance; finalize joins it after native destroy, and join returns
     * at once if the thread is not alive.
     */
    final private Thread eventThread;

    /**
     * Read once per instance from system properties; each is null if the property is unset, and
     * toString then prints null.
     */
    final private String name = System.getProperty("java.vm.name");
    final private String version = System.getProperty("java.vm.version");
    final private String vendor = System.getProperty("java.vm.vendor");

    final private ThreadSystemImpl threadSystemImpl;
    final private MemorySystemImpl memorySystemImpl;
    final private ClassLibraryImpl classLibraryImpl;
    final private OperatingSystemImpl operatingSystemImpl;
    final private CompilationSystemImpl compilationSystemImpl;
    final private ProfilingSystemImpl profilingSystemImpl;
    final private MachineImpl machineImpl;
    final private DiagnosticCommandImpl diagnosticCommandImpl;
    final private GarbageCollectorImpl garbageCollectorImpl;
    final private LoggingSystemImpl loggingSystemImpl;

    public JVMImpl() {
	// The permission check comes first, so a denied caller gets a SecurityException before native
	// init runs or any component is built.
	if (System.getSecurityManager() != null) {
	    System.getSecurityManager()
		.checkPermission(new ManagementPermission("createInstance"));
	}
	eventThread = new Thread("JMAPI event thread");
	init();
	diagnosticCommandImpl = new DiagnosticCommandImpl();
	threadSystemImpl = new ThreadSystemImpl(this);
	garbageCollectorImpl = new GarbageCollectorImpl(this);
	// The memory system is handed the garbage collector, so the collector has to be built on the
	// line before.
	memorySystemImpl = new MemorySystemImpl(this, garbageCollectorImpl);
	classLibraryImpl = new ClassLibraryImpl(this);
	operatingSystemImpl = new OperatingSystemImpl(this);
	compilationSystemImpl = new CompilationSystemImpl(this);
	profilingSystemImpl = new ProfilingSystemImpl(this);
	machineImpl = new MachineImpl(this);
	loggingSystemImpl = new LoggingSystemImpl();
    }

    public ThreadSystem getThreadSystem() {
	return threadSystemImpl;
    }

    public MemorySystem getMemorySystem() {
	return memorySystemImpl;
    }

    public ClassLibrary getClassLibrary() {
	return classLibraryImpl;
    }

    public OperatingSystem getOperatingSystem() {
	return operatingSystemImpl;
    }

    public CompilationSystem getCompilationSystem() {
	return compilationSystemImpl;
    }

    public ProfilingSystem getProfilingSystem() {
	return profilingSystemImpl;
    }

    public LoggingSystem getLoggingSystem() {
        return loggingSystemImpl;
    }

    public Machine getMachine() {
	return machineImpl;
    }

    public DiagnosticCommand getDiagnosticCommand() {
	return diagnosticCommandImpl;
    }

    public String getVendor() {
	return vendor;
    }

    public String getVersion() {
	return version;
    }

    public String getName() {
	return name;
    }

    public String toString() {
	return vendor+" "+name+" version "+version;
    }

    private native void suggestProcessAffinity0(int[] ids);
    private native int[] getProcessAffinity0();

    public void suggestProcessAffinity(Collection<CPU> cpus) {
	// Translates each CPU to its index, e.g. CPUs with indices 0 and 2 give {0, 2}; an empty
	// collection passes an empty array. A CPU that is not a CPUImpl raises
	// IllegalArgumentException before the native call, so nothing is applied.
	int[] ids = new int[cpus.size()];
	int n=0;
	for (CPU cpu : cpus) {
	    try {
		ids[n++] = ((CPUImpl)cpu).getIndex();
	    } catch (ClassCastException e) {
		throw new IllegalArgumentException("Invalid cpu");
	    }
	}
	suggestProcessAffinity0(ids);
    }

    public Collection<CPU> getProcessAffinity() throws NotAvailableException {
	// Each native id is mapped back to the machine's CPUImpl; an id outside the machine's CPU
	// array raises IllegalArgumentException from getCPU.
	int[] ids = getProcessAffinity0();
	Collection<CPU> c = new ArrayList<CPU>();
	for (int i=0; i<ids.length; i++) {
	    c.add(machineImpl.getCPU(ids[i]));
	}
	return c;
    }

    public native long getStartTime();
    public native double getJVMLoad();
    public String getDescription() { return toString(); }

    public native String getJVMInitArgs();
    public native String getJavaCommandLine();
	
    private native void init();
    private native void destroy();

    protected void finalize() throws Throwable {
	// Native resources are released before waiting on the event thread, and the superclass
	// finalizer runs last.
	destroy();
	try { eventThread.join(); } catch (InterruptedException e) {}
	super.finalize();
    }

    /*
     * Callbacks invoked from native code; they forward events to the
     * matching listener components.
     */
    private void onGCEnd(int strategy, int type, long start,
			 long end, long pause) {
	// Only type, start and end reach the event; strategy and pause are not passed on.
	garbageCollectorImpl.sendEvent
	    (new GarbageCollectionEvent
		(garbageCollectorImpl, type, start, end));
    }

    private void onClassLoad(Class loaded) {
	classLibraryImpl.sendEvent(new ClassLoadEvent(loaded,0));
    }

    private void onCompiled(AccessibleObject member, int level, long time) {
	// The level is looked up as a code generation strategy, and that one strategy fills both
	// strategy arguments of the event.
	CGStrategyImpl strategy = compilationSystemImpl.getCodeGenerationStrategy(level);
	compilationSystemImpl.sendEvent
	    (new CompilationEvent(member, strategy, strategy, time));
    }

    private byte[] onClassFileHook(ClassLoader loader, String name,
                                   byte[] bytes) {
	// Whatever preProcess returns goes back to the native caller as the class bytes.
	return classLibraryImpl.preProcess(loader, name, bytes);
    }
}
