package bea.jmapi;

import com.bea.jvm.ThreadSnapshot;

class MonitorImpl implements ThreadSnapshot.Monitor {
    final String className;
    final private long owner;
    final private int id;
    final private int type;

    public MonitorImpl(Object obj, long owner, int type) {
	className = obj.getClass().getName();
	// The identity hash code can repeat across objects, so equality also compares the class name.
	id = System.identityHashCode(obj);
	this.owner = owner;
	this.type = type;
    }
    
    public String getClassName() {
	return className;
    }
    
    public long getID() {
	return id;
    }
    
    public int getLockType() {
	return type;
    }

    public String getLockTypeString() {
	// Any type outside 0..3 is reported as "unknown".
	switch (type) {
	case 0: return "not locked";
	case 1: return "thin lock";
	case 2: return "fat lock";
	case 3: return "recursive lock";
	default: return "unknown";
	}
    }

    public long getOwnerThreadID() {
	return owner;
    }

    public String getDescription() {
	return toString();
    }

    public String toString() {
	// A lock type of -1 omits the bracketed suffix. For example, "java.lang.Object@1a2b" instead
	// of "java.lang.Object@1a2b[thin lock]".
	if (getLockType()==-1) 
	    return className+"@"+Long.toHexString(id);
	else
	    return className+"@"+Long.toHexString(id)+"["+getLockTypeString()+"]";
    }

    public boolean equals(Object o) {
	if (o instanceof ThreadSnapshot.Monitor) {
	    ThreadSnapshot.Monitor m = (ThreadSnapshot.Monitor)o;
	    return
		className.equals(m.getClassName()) &&
		id == m.getID();
	}
	return false;
    }

    public int hashCode() {
	// Uses the same two fields as equals, so equal monitors hash equally.
	return className.hashCode() + id;
    }
}
