/*
 * Builds a fixed set of ten management beans around one JVMManagement and, when this console is
 * itself registered with an MBean server, registers them and possibly the flight recorder
 * alongside it; deregistering the console removes what it added. The constructor creates the beans
 * and picks an HSBridge, which the heap-dump and VM-option methods delegate to. preRegister must
 * run before preDeregister: it stores the server and fills the registered list and flight recorder
 * flag that preDeregister later reads and resets. The remaining operations answer directly from
 * the clock, the class loader or the JVM's memory system.
 */
package oracle.jrockit.management;

import com.oracle.jrockit.jfr.FlightRecorder;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistration;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import oracle.jrockit.management.server.Messages;

/**
 * The main access point for the MXBean part of JRockit's Oracle-specific
 * management extensions.
 * <p>
 * Most functionality of the Oracle-specific part of JRockit is available
 * through various MBeans. A simple way to register or unregister all MBeans
 * is to use this MXBean. The definition of this MXBean can be found in
 * {@link JRockitConsoleMBean}.
 */
public class JRockitConsole
    extends BeanBase
    implements JRockitConsoleMBean, MBeanRegistration
{
    /**
     * Server passed to preRegister; null until then, and used by preDeregister to undo the same
     * registrations.
     */
    private MBeanServer server;
    private final List<BeanBase> beans = new ArrayList<BeanBase>();
    /**
     * Only the instances this console itself registered, in registration order; beans whose name
     * was already taken are left out, so they are not unregistered later.
     */
    private final LinkedList<ObjectInstance> registered = new LinkedList<ObjectInstance>();
    private final HSBridge hsBridge;
    /**
     * True only while this console made the flight recorder registration, so preDeregister does
     * not remove one that was made elsewhere.
     */
    private boolean registeredFlightRecorder;

    /**
     * Create a new instance of this class. Useful for tools that want to make
     * the MXBean available in-process and register all other MBeans they use.
     * 
     */
    public JRockitConsole()
            throws Exception
    {
        // Uses the current JVM and the platform VMManagement; any failure in that lookup
        // propagates out of this constructor.
        this(new JVMManagement());
    }

    /**
     * Create a new instance of this class. Useful for tools that want to make
     * the MXBean available in-process and register all other MBeans they use.
     * 
     * @param mgmt
     *            the JVM management object to use
     */
    public JRockitConsole(final JVMManagement mgmt) {
        super(mgmt);
        // Each bean shares mgmt, and this list order is the order preRegister registers them in.
        beans.add(new Compilation(mgmt));
        beans.add(new DiagnosticCommand(mgmt));
        beans.add(new GarbageCollector(mgmt));
        beans.add(new Log(mgmt));
        beans.add(new MemLeak(mgmt));
        beans.add(new Memory(mgmt));
        beans.add(new PerfCounters(mgmt));
        beans.add(new Profiler(mgmt));
        beans.add(new Runtime(mgmt));
        beans.add(new Threading(mgmt));
        
        HSBridge h = null;
        // Any failure to obtain the bridge is reported and replaced by an HSBridgeUnsupported, so
        // construction still succeeds.
        try {
            h = HSBridge.getHSBridge(mgmt.getVMManagement());
        } catch (Exception e) {
            Messages.error(e);
            h = new HSBridgeUnsupported();
        }
        hsBridge = h;
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.jrockit.management.JRockitConsoleMBean#getAPIVersion()
     */
    public int getAPIVersion() {
        // major version 1, minor version 0
        return 0x00010000;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * oracle.jrockit.management.JRockitConsoleMBean#isAssignableFrom(java.lang
     * .String, java.lang.String)
     */
    public boolean isAssignableFrom(String typeName, String subTypeName)
            throws ClassNotFoundException {
        // Both names are first resolved through this class's own loader without initializing the
        // classes; a ClassNotFoundException there is swallowed so the class library can be tried
        // next.
        final ClassLoader l = this.getClass().getClassLoader();
        Class<?> type = null;
        Class<?> c = null;
        try {
            c = Class.forName(subTypeName, false, l);
        } catch (ClassNotFoundException e) {
        }
        try {
            type = Class.forName(typeName, false, l);
        } catch (ClassNotFoundException e) {
        }

        // When the loader did not find a name, the first entry the JVM class library returns for
        // that name is used instead.
        if (c == null) {
            c = jvm.getClassLibrary().getAllClasses(subTypeName).iterator()
                    .next();
        }
        if (type == null) {
            type = jvm.getClassLibrary().getAllClasses(typeName).iterator()
                    .next();
        }
        return type.isAssignableFrom(c);
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.jrockit.management.JRockitConsoleMBean#getSystemTimeMillis()
     */
    public long getSystemTimeMillis() {
        return System.currentTimeMillis();
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.jrockit.management.JRockitConsoleMBean#getSystemTimeNanos()
     */
    public long getSystemTimeNanos() {
        return System.nanoTime();
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.jrockit.management.JRockitConsoleMBean#isExitOnOutOfMemory()
     */
    public boolean isExitOnOutOfMemory() {
        // Reading passes through checkMonitorAccess first, while the setter below goes through
        // checkControlAccess.
        checkMonitorAccess();
        return jvm.getMemorySystem().isExitOnOutOfMemory();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * oracle.jrockit.management.JRockitConsoleMBean#setExitOnOutOfMemory(boolean
     * )
     */
    public void setExitOnOutOfMemory(boolean exitOnOOM) throws SecurityException
    {
        checkControlAccess();
        jvm.getMemorySystem().setExitOnOutOfMemory(exitOnOOM);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * oracle.jrockit.management.JRockitConsoleMBean#dumpHeap(java.lang.String
     * , boolean)
     */
    public void dumpHeap(final String outputFile, final boolean live) throws IOException,
            UnsupportedOperationException {
        checkControlAccess();
        // Delegated to the bridge chosen in the constructor, so which exceptions appear depends on
        // that bridge.
        hsBridge.dumpHeap(outputFile, live);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * oracle.jrockit.management.JRockitConsoleMBean#getDiagnosticOptions()
     */
    public List<CompositeData> getDiagnosticOptions()
            throws UnsupportedOperationException {
        return hsBridge.getDiagnosticOptions();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * oracle.jrockit.management.JRockitConsoleMBean#getVMOption(java.lang.String
     * )
     */
    public CompositeData getVMOption(String name)
            throws UnsupportedOperationException {
        return hsBridge.getVMOption(name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * oracle.jrockit.management.JRockitConsoleMBean#setVMOption(java.lang.String
     * , java.lang.String)
     */
    public void setVMOption(String name, String value)
            throws UnsupportedOperationException {
        checkControlAccess();
        hsBridge.setVMOption(name, value);
    }

    public void postDeregister() {
    }

    public void postRegister(Boolean registrationDone) {
    }

    public void preDeregister() throws Exception {
        // Runs with this code's own privileges; a checked exception from the action reaches the
        // caller wrapped in a PrivilegedActionException.
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            public Object run() throws InstanceAlreadyExistsException,
                    MBeanRegistrationException, NotCompliantMBeanException,
                    MalformedObjectNameException, InstanceNotFoundException {
                // Unregisters in the order the beans were registered, then forgets them so a later
                // registration starts from an empty list.
                for (ObjectInstance o : registered) {
                    server.unregisterMBean(o.getObjectName());
                }

                registered.clear();

                if (registeredFlightRecorder) {
                    FlightRecorder.unregisterWithMBeanServer(server);
                    registeredFlightRecorder = false;
                }

                return null;
            }
        });
    }

    public ObjectName preRegister(final MBeanServer server, final ObjectName name)
            throws Exception {
        // Stored before registering so preDeregister can later reach the same server.
        this.server = server;
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            public Object run() throws MBeanRegistrationException,
                    NotCompliantMBeanException, MalformedObjectNameException {
                // An InstanceAlreadyExistsException just skips that bean; any other registration
                // failure ends the loop and fails this console's own registration.
                for (BeanBase b : beans) {
                    try {
                        registered.add(server.registerMBean(b, b.getName()));
                    } catch (InstanceAlreadyExistsException e) {
                        // ok
                    }
                }
                // The flight recorder is registered only if no MBean already has that name and the
                // recorder is active, and the flag records that this console did it.
                if (!server.isRegistered(new ObjectName("com.oracle.jrockit:type=FlightRecorder"))
                        && FlightRecorder.isActive()) {
                    FlightRecorder.registerWithMBeanServer(server);
                    registeredFlightRecorder = true;
                }
                return null;
            }
        });

        // The console is registered under its own getName(), whatever name the caller passed in.
        return getName();
    }
}
