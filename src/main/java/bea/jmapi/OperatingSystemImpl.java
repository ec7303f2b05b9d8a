/*
 * Reports operating system facts for the JVM component. The OS name is read once at construction
 * from the "os.name" system property under a privileged action, defaulting to "Unknown". Virtual
 * memory figures and the process id come from native calls.
 */
package bea.jmapi;

import com.bea.jvm.Memory;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OperatingSystem;

import java.security.AccessController;

import sun.security.action.GetPropertyAction;

public class OperatingSystemImpl extends JVMComponentImpl
    implements OperatingSystem
{
    private native long getTotalVirtualMemory();
    private native long getUsedVirtualMemory();
    private native int getProcessID0();

    private String os;
    private final Memory virtualMemory;

    public OperatingSystemImpl(JVMImpl jvm) {
	super(jvm);

        // cache the os name, it is not expected to change
        os = AccessController.doPrivileged(
                        new GetPropertyAction("os.name", "Unknown"));

        // The anonymous MemoryImpl forwards to this object's native methods, so each query reads
        // current values rather than figures fixed at construction.
        virtualMemory =
            new MemoryImpl(jvm, "Virtual Memory") {
                public long getTotalMemory() {
                    return getTotalVirtualMemory();
                }

                public long getUsedMemory() {
                    return getUsedVirtualMemory();
                }
            };
    }

    public String getName() throws NotAvailableException {
	return os;
    }

    public Memory getVirtualMemory() throws NotAvailableException {
        return virtualMemory;
    }

    public String toString() {
	return getName() + "[" + virtualMemory + "]";
    }

    public int getProcessID() {
        return getProcessID0();
    }
}
