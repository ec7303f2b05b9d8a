/*
 * Records a snapshot of one monitor: the object's class name, its identity hash as ID, the owner
 * thread ID and a lock-type code, without keeping a reference to the object. Equality and hashing
 * use only class name and ID, and accept any ThreadSnapshot.Monitor implementation.
 */
package bea.jmapi;

import com.bea.jvm.ThreadSnapshot;

class MonitorImpl implements ThreadSnapshot.Monitor {
    final String className;
    final private long owner;
    final private int id;
    final private int type;

    public MonitorImpl(Object obj, long owner, int type) {
	className = obj.getClass().getName();
	// The int identity hash is widened to long by getID and printed in hex by toString.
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
	// Any other type is reported as "unknown".
	switch (type) {
	case LOCK_TYPE_NONE: return "not locked";
	case LOCK_TYPE_THIN: return "thin lock";
	case LOCK_TYPE_FAT: return "fat lock";
	case LOCK_TYPE_RECURSIVE: return "recursive lock";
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
	// An unknown lock type omits the bracketed suffix. For example, "java.lang.Object@1a2b" instead
	// of "java.lang.Object@1a2b[thin lock]".
	if (getLockType()==LOCK_TYPE_UNKNOWN) 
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
	// Sum of the class name hash and the ID, consistent with equals, which compares exactly these
	// two.
	return className.hashCode() + id;
    }
}
