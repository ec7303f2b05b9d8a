/*
 * Wraps a NetworkInterface and fills MAC and MTU through native init, which receives the
 * interface's private index field read by reflection. The field is opened once in a static
 * initializer inside a privileged block; if that fails, indexField is null and -1 is passed.
 */
package bea.jmapi;

import com.bea.jvm.NIC;

import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class NICImpl extends JVMComponentImpl implements NIC {
    final private NetworkInterface nif;
    /**
     * No Java code here assigns mac or mtu; they hold whatever native init stored, or null and 0.
     */
    private String mac;
    private long mtu;

    public NICImpl(JVMImpl jvm, NetworkInterface nif) {
	super(jvm);
	this.nif = nif;
	int i = -1;
	try {
	    if (indexField!=null) {
		i = indexField.getInt(nif);
	    }
	} catch (Exception e) {}
	init(i);
    }

    private native void init(int ix);
    private static native void initIDs();

    public String getMAC() { return mac; }
    public long getMTU() { return mtu; }

    public String toString() {
	return nif.toString()+"["+mac+"], "+mtu;
    }

    static {
	initIDs();
    }

    private static final Field indexField;
    static {
	Field f;
	try {
	    f = AccessController.doPrivileged(new PrivilegedAction<Field>() {
		    public Field run() {
			try {
			    Field f = NetworkInterface.class.getDeclaredField("index");
			    f.setAccessible(true);
			    return f;
			} catch (Exception e) {
			    return null;
			}
		    }
		});
	} catch (Throwable t) {
	    f = null;
	}
	indexField = f;
    }
}
