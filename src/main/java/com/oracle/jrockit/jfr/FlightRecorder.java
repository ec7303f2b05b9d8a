package com.oracle.jrockit.jfr;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import com.oracle.jrockit.jfr.management.FlightRecorderMBean;

import oracle.jrockit.jfr.FlightRecorderBean;
import oracle.jrockit.jfr.JFR;

/**
 * The entry point to the VM's flight recorder, and its management bean.
 */
public final class FlightRecorder {

    /** The name the flight recorder's bean is registered under. */
    public static final String MBEAN_NAME = "com.oracle.jrockit:type=FlightRecorder";

    /**
     * No instances; every member is static.
     */
    private FlightRecorder() {
    }

    /**
     * True once the VM has created its flight recorder.
     */
    public static boolean isActive() {
        // JFR.get() stays null until the VM has created the recorder.
        return JFR.get() != null;
    }

    /** Registers the flight recorder's bean, unless the server has it. */
    public static void registerWithMBeanServer(MBeanServer server)
            throws MBeanRegistrationException, NotCompliantMBeanException, MalformedObjectNameException {
        try {
            // The bean wraps JFR.get() as of this call and exposes only FlightRecorderMBean.
            // FlightRecorderClient calls this only while isActive holds.
            server.registerMBean(new StandardMBean(new FlightRecorderBean(JFR.get()), FlightRecorderMBean.class),
                    new ObjectName(MBEAN_NAME));
        } catch (InstanceAlreadyExistsException e) {
            // registered before
        }
    }

    public static void unregisterWithMBeanServer(MBeanServer server)
            throws MBeanRegistrationException, MalformedObjectNameException, InstanceNotFoundException {
        // Throws InstanceNotFoundException when the bean is absent, unlike registration, which
        // ignores a duplicate.
        server.unregisterMBean(new ObjectName(MBEAN_NAME));
    }
}
