/*
 * Describes the host machine. The CPU set is fixed at construction from a native count, falling
 * back to one CPU when the count is unavailable, and each CPU gets the os.arch value as its
 * description. Physical memory figures come from native calls through an inner Memory view, while
 * network interfaces are re-enumerated on every getNICs call; getHardwareComponents lists memory,
 * then CPUs, then NICs.
 */
package bea.jmapi;

import com.bea.jvm.CPU;
import com.bea.jvm.HardwareComponent;
import com.bea.jvm.Machine;
import com.bea.jvm.NIC;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.PhysicalMemory;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import sun.security.action.GetPropertyAction;

public class MachineImpl extends JVMComponentImpl implements Machine {
    
    final private CPUImpl[] cpus;
    final private String desc;

    private final class PhysicalMemoryImpl
	extends MemoryImpl implements PhysicalMemory {
	public PhysicalMemoryImpl(JVMImpl jvm) {
	    super(jvm, "Physcial Memory");
	}
	public long getTotalMemory() {
	    return getTotalPhysicalMemory();
	}
	public long getUsedMemory() {
	    return getUsedPhysicalMemory();
	}
    } 
	
    /**
     * jvm is the inherited field, already set because field initializers run after super(jvm)
     * returns.
     */
    final private PhysicalMemory memory = new PhysicalMemoryImpl(jvm);

    private native long getTotalPhysicalMemory();
    private native long getUsedPhysicalMemory();

    public MachineImpl(JVMImpl jvm) {
	super(jvm);
	// Read in a privileged block so the lookup works under a security manager; Unknown is used
	// when os.arch is unset.
	desc = AccessController.doPrivileged
	    (new GetPropertyAction("os.arch", "Unknown"));
	int n;
	try {
	    n = getNumCPUS();
	} catch (NotAvailableException e) {
	    n = 1;
	}
	cpus = new CPUImpl[n];
	for (int i=0; i<cpus.length; i++) {
	    cpus[i] = new CPUImpl(jvm,desc,i);
	}
    }
    
    private native int getNumCPUS();

    /**
     * Converts an out-of-range index, negative or past the CPU count, into
     * IllegalArgumentException.
     */
    CPUImpl getCPU(int index) {
	try {
	    return cpus[index];
	} catch (ArrayIndexOutOfBoundsException e) {
	    throw new IllegalArgumentException("Invalid CPU: "+index);
	}
    }
    
    public List<? extends CPU> getCPUs() throws NotAvailableException {
	// Fixed-size list backed by the cpus array.
	return Arrays.asList(cpus);
    }

    synchronized public Collection<? extends NIC> getNICs() throws NotAvailableException {
	try {
	    Enumeration<NetworkInterface> e = 
		NetworkInterface.getNetworkInterfaces();
	    ArrayList<NICImpl> list = new ArrayList<NICImpl>();
	    while (e.hasMoreElements()) {
		list.add(new NICImpl(jvm,e.nextElement()));
	    }
	    return list;
	} catch (SocketException e) {
	    throw new NotAvailableException(e.getMessage());
	}
    }

    public PhysicalMemory getPhysicalMemory() throws NotAvailableException {
	return memory;
    }

    public Collection<? extends HardwareComponent> getHardwareComponents() 
	throws NotAvailableException {
	ArrayList<HardwareComponent> list = new ArrayList<HardwareComponent>();
	list.add(getPhysicalMemory());
	list.addAll(getCPUs());
	list.addAll(getNICs());
	return list;
    }

    public String toString() {
	// Builds the CPU count, x and the first CPU, e.g. 4x followed by CPU 0, then one indented line
	// per NIC and the memory summary.
	StringBuilder buf = new StringBuilder();
	buf.append(cpus.length);
	buf.append('x');
	buf.append(cpus[0]);
	buf.append("\n\tnics: {\n");
	for(NIC n : getNICs()) {
	    buf.append("\t   ");
	    buf.append(n);
	    buf.append('\n');
	}
	buf.append("\t}\n\t");
	buf.append(memory.toString());
	return buf.toString();
    }

    public native double getCPULoad();
    public native String getPhysicalMachineID();
}
