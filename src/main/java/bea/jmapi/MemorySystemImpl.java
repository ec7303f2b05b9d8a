/*
 * Exposes heap sizes and heap controls as native methods, and returns the garbage collector passed
 * in by the creator, fixed for the object's life.
 */
package bea.jmapi;

import com.bea.jvm.GarbageCollector;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.NotAvailableException;

public class MemorySystemImpl extends JVMComponentImpl
    implements MemorySystem {

    final private GarbageCollector garbageCollector;
    
    public MemorySystemImpl(JVMImpl jvm, 
			    GarbageCollector gc) {
	super(jvm);
	garbageCollector = gc;
    }

    public native long getMaxHeapSize();
    public native long getTotalHeapSize();
    public native long getInitialHeapSize();
    public native long getUsedHeapSize();

    public GarbageCollector getGarbageCollector() throws NotAvailableException{ 
	return garbageCollector;
    }	

    public native void suggestHeapSize(long bytes);
    public native long getSuggestedHeapSize();
	
    public native void setHeapSizeLocked(boolean locked);
    public native boolean isHeapSizeLocked();
    public native void setExitOnOutOfMemory(boolean exit);
    public native boolean isExitOnOutOfMemory();

    public String toString() {
	// Makes three separate native calls, so the values are not read at one instant, giving
	// MemorySystem heap=[max=M, init=I, used=U].
	return "MemorySystem heap=[max="+getMaxHeapSize()
	    +", init="+getInitialHeapSize()
	    +", used="+getUsedHeapSize()+"]";
    }
}
