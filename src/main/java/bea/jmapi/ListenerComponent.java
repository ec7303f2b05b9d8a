/*
 * Keeps a copy-on-write list of listeners: add and remove build a new list under listenerLock and
 * swap the reference, while sendEvent iterates whatever list it read, without locking, and
 * swallows any Throwable so one failing listener does not stop the rest. Subclasses get hooks on
 * the empty-to-nonempty and nonempty-to-empty transitions and implement per-listener delivery.
 */
package bea.jmapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class ListenerComponent<E,L> extends JVMComponentImpl {

    public ListenerComponent(JVMImpl jvm) {
	super(jvm);
    }

    private List<L> listeners = Collections.emptyList();
    
    protected void addedFirstListener() {}
    protected void removedLastListener() {}

    private Object listenerLock = new Object();

    public void addListener(L listener) {
	synchronized (listenerLock) {
	    List<L> nList = new ArrayList<L>(listeners.size()+1);
	    nList.addAll(listeners);
	    nList.add(listener);
	    // The hook runs under the lock while the old list is still empty; adding the same listener
	    // twice keeps both copies.
	    if (listeners.isEmpty()) addedFirstListener();
	    listeners = nList;
	}
    }
    
    public boolean removeListener(L listener) {
	synchronized (listenerLock) {
	    if (listeners.isEmpty()) return false;
	    List<L> nList = new ArrayList<L>(listeners);
	    // Removes only the first occurrence; the size comparison below is true only if something
	    // was removed.
	    nList.remove(listener);
	    List<L> oList = listeners;
	    listeners = nList;
	    if (nList.isEmpty()) removedLastListener();
	    /* Failing to have a listener was ok if it wasn't in the list */
	    return oList.size() != nList.size();
	}
    }

    public void sendEvent(E event) {
	List<L> myListeners = listeners;
	int n = myListeners.size();
	for (int i=0; i<n; i++) {
	    try {
		sendEvent(myListeners.get(i), event);
	    } catch (Throwable t) {
	    }
	}
    }
    
    public boolean hasListeners() {
	return listeners.size() > 0;
    }

    protected Object listenerLock() {
        return listenerLock;
    }
    
    protected abstract void sendEvent(L l, E e);
}
