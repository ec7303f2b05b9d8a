package bea.jmapi;

import com.bea.jvm.CPU;

/**
 * One CPU, by its index in the machine.
 */
public class CPUImpl extends JVMComponentImpl implements CPU {
    final private String desc;
    /**
     * The index passed to the native load query.
     */
    final private int index;

    CPUImpl(JVMImpl jvm, String desc, int index) {
	super(jvm);
	this.desc = desc;
	this.index = index;
    }

    int getIndex() {
	return index;
    }

    /**
     * Read through the native side on every call, never cached.
     */
    public double getLoad() {
	return getLoad0(index);
    }

    private native double getLoad0(int index);

    public String getDescription() {
	return desc;
    }

    public String toString() {
	// For example "CPU 0 (amd64)".
	return "CPU " + index + " (" + desc + ")";
    }
}
