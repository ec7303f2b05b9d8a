/*
 * Walks the management API from the JVM object JVMFactory returns: the VM itself, then the machine
 * with its CPUs, network cards and physical memory. It goes on to the operating system, the memory
 * system, the current thread and the logging modules, and at the end runs the print_threads
 * diagnostic command and prints its result. Most lines rely on each component's toString for their
 * text.
 */
import com.bea.jvm.CPU;
import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.LoggingModule;
import com.bea.jvm.NIC;

/**
 * Prints what the management API tells of this JVM: ./run examples/JvmInfo.java
 */
public class JvmInfo {
    public static void main(String[] args) throws Exception {
        JVM jvm = JVMFactory.getJVM();
        // The start time is handed to java.util.Date, which takes milliseconds since the epoch.
        System.out.println("JVM: " + jvm.getDescription() + ", started " + new java.util.Date(jvm.getStartTime())
                + ", load " + jvm.getJVMLoad());
        System.out.println("  init args: " + jvm.getJVMInitArgs());
        System.out.println("  command line: " + jvm.getJavaCommandLine());
        System.out.println("Machine: " + jvm.getMachine().getCPUs().size() + " CPUs, load " + jvm.getMachine().getCPULoad()
                + ", id " + jvm.getMachine().getPhysicalMachineID());
        for (CPU cpu : jvm.getMachine().getCPUs())
            System.out.println("  " + cpu + " load " + cpu.getLoad());
        for (NIC nic : jvm.getMachine().getNICs())
            System.out.println("  " + nic);
        System.out.println("  " + jvm.getMachine().getPhysicalMemory());
        System.out.println("  affinity: " + jvm.getProcessAffinity());
        System.out.println("OS: " + jvm.getOperatingSystem() + ", pid " + jvm.getOperatingSystem().getProcessID());
        System.out.println("Memory: " + jvm.getMemorySystem() + ", heap locked " + jvm.getMemorySystem().isHeapSizeLocked());
        // The snapshot is of the thread running main, taken at this call.
        System.out.println("This thread: " + jvm.getThreadSystem().getThreadSnapshot(Thread.currentThread()));
        System.out.println("Log modules:");
        for (LoggingModule m : jvm.getLoggingSystem().getModules())
            System.out.println("  " + m + " aliases " + m.getAliases());
        DiagnosticCommand dc = jvm.getDiagnosticCommand();
        System.out.println(dc);
        // The command is looked up by name on the DiagnosticCommand object, and whatever execute
        // returns is printed as is.
        System.out.println(dc.getCommand("print_threads").execute());
    }
}
