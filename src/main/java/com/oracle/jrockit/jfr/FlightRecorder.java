package com.oracle.jrockit.jfr;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * The entry point to the VM's flight recorder, and its management bean.
 */
public final class FlightRecorder {

    /** The name the flight recorder's bean is registered under. */
    public static final String MBEAN_NAME = "com.oracle.jrockit:type=FlightRecorder";

    private FlightRecorder() {
    }

    /**
     * True once the VM has created its flight recorder.
     */
    public static boolean isActive() {
        return false;
    }

    public static void registerWithMBeanServer(MBeanServer server)
            throws MBeanRegistrationException, NotCompliantMBeanException, MalformedObjectNameException {
        throw new IllegalStateException("The flight recorder is not active");
    }

    public static void unregisterWithMBeanServer(MBeanServer server)
            throws MBeanRegistrationException, MalformedObjectNameException, InstanceNotFoundException {
        server.unregisterMBean(new ObjectName(MBEAN_NAME));
    }
}
