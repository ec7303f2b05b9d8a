/*
 * Base for memory views that supplies a name and a toString of the form name[used=U, total=T],
 * querying both values on each call.
 */
package bea.jmapi;

import com.bea.jvm.Memory;

public abstract class MemoryImpl extends JVMComponentImpl implements Memory {
    private String name;

    public MemoryImpl(JVMImpl jvm, String name) {
	super(jvm);
	this.name = name;
    }

    public abstract long getTotalMemory();
    public abstract long getUsedMemory();

    public String toString() {
	return name+"[used="+getUsedMemory()
	    +", total="+getTotalMemory()+"]";
    }
}
