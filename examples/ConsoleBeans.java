/*
 * Registers the console bean in the platform MBean server and prints the name of each bean in the
 * oracle.jrockit.management domain. It then reads single attributes by name from the runtime,
 * garbage collector, memory and performance counter beans. Each read goes through getAttribute, so
 * a missing bean or attribute ends main with the JMX exception.
 */
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.jrockit.management.JRockitConsole;
import oracle.jrockit.management.JRockitConsoleMBean;

/**
 * Registers the console and its beans in the platform MBean server and reads a few of their
 * attributes through the server: ./run examples/ConsoleBeans.java
 */
public class ConsoleBeans {
    public static void main(String[] args) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Registration comes first because the query and reads that follow look up beans in this
        // server. Registering the same name again in one server throws
        // InstanceAlreadyExistsException.
        server.registerMBean(new JRockitConsole(), new ObjectName(JRockitConsoleMBean.MBEAN_NAME));
        // The pattern matches any key properties in the domain, and the null query adds no further
        // filter.
        for (ObjectName name : server.queryNames(new ObjectName("oracle.jrockit.management:*"), null))
            System.out.println(name);
        ObjectName runtime = new ObjectName("oracle.jrockit.management:type=Runtime");
        System.out.println("Process " + server.getAttribute(runtime, "ProcessID") + ", CPU load "
                + server.getAttribute(runtime, "CPULoad") + ", VM load " + server.getAttribute(runtime, "VMGeneratedCPULoad"));
        ObjectName gc = new ObjectName("oracle.jrockit.management:type=GarbageCollector");
        System.out.println("Strategy: " + server.getAttribute(gc, "Strategy"));
        ObjectName memory = new ObjectName("oracle.jrockit.management:type=Memory");
        System.out.println("Physical memory: " + server.getAttribute(memory, "TotalPhysicalMemory"));
        ObjectName counters = new ObjectName("oracle.jrockit.management:type=PerfCounters");
        System.out.println("Counter frequency: " + server.getAttribute(counters, "jrockit.rt.counterFrequency"));
    }
}
