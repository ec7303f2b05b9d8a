package bea.jmapi;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.ClassPreProcessor;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.ClassLoadEvent;
import com.bea.jvm.event.ClassLoadListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The classes and class loaders of the JVM. What only the VM knows (the loaded classes, the
 * classes a loader initiated, redefinition) comes from natives; class-load events reach
 * listeners through JVMImpl.onClassLoad while there are listeners.
 */
public class ClassLibraryImpl extends ListenerComponent<ClassLoadEvent, ClassLoadListener> implements ClassLibrary {

    /**
     * volatile, so preProcess, which runs during loading without the lock, sees the last value
     * set.
     */
    private volatile ClassPreProcessor preProcessor;

    /** Listeners for one loader, by the listener they wrap. */
    private final Map<ClassLoadListener, ClassLoadListener> loaderListeners = new HashMap<ClassLoadListener, ClassLoadListener>();

    public ClassLibraryImpl(JVMImpl jvm) {
	super(jvm);
    }

    private native Class<?>[] getAllClasses0();
    private native Class<?>[] getInitiatedClasses0(ClassLoader loader);
    private native void redefineClass0(Class<?> subject, byte[] classBytes);
    private native void setClassFileHook(boolean on);

    protected native void addedFirstListener();
    protected native void removedLastListener();

    /**
     * Each class's loader is walked up its parent chain. The walk stops at the bootstrap (null) or
     * at a loader already seen, whose parents are then already in the set. The order is the order
     * first seen.
     */
    public Collection<ClassLoader> getAllClassLoaders() {
	Set<ClassLoader> loaders = new LinkedHashSet<ClassLoader>();
	for (Class<?> c : getAllClasses0()) {
	    // The loaders of the loaders count too, though they may have defined no class.
	    for (ClassLoader l = c.getClassLoader(); l != null && loaders.add(l); l = l.getParent())
		;
	}
	return loaders;
    }

    /**
     * A null loader means the bootstrap loader, as in Class.forName.
     */
    public Class<?> getClass(String className, ClassLoader classLoader, boolean initialize)
	throws ClassNotFoundException {
	return Class.forName(className, initialize, classLoader);
    }

    public Class<?> getClass(String className, ClassLoader classLoader)
	throws ClassNotFoundException {
	// Loads the class without initializing it.
	return getClass(className, classLoader, false);
    }

    public Collection<Class<?>> getAllClasses() {
	return Arrays.asList(getAllClasses0());
    }

    /**
     * Several loaders may define classes of one name, so all of them are returned. When none
     * matches, this throws ClassNotFoundException rather than returning an empty list.
     */
    public Collection<Class<?>> getAllClasses(String className) throws ClassNotFoundException {
	ArrayList<Class<?>> res = new ArrayList<Class<?>>();
	for (Class<?> c : getAllClasses0()) {
	    if (c.getName().equals(className))
		res.add(c);
	}
	if (res.isEmpty())
	    throw new ClassNotFoundException(className);
	return res;
    }

    /**
     * The classes the loader defined and those it initiated the loading of.
     */
    public Collection<Class<?>> getAllClasses(ClassLoader loader) {
	return Arrays.asList(getInitiatedClasses0(loader));
    }

    /**
     * A null loader selects the classes the bootstrap defined.
     */
    public Collection<Class<?>> getDeclaredClasses(ClassLoader loader) {
	ArrayList<Class<?>> res = new ArrayList<Class<?>>();
	for (Class<?> c : getAllClasses0()) {
	    if (c.getClassLoader() == loader)
		res.add(c);
	}
	return res;
    }

    /**
     * The classes the loader initiated the loading of but another loader defined.
     */
    public Collection<Class<?>> getInitiatedClasses(ClassLoader loader) {
	ArrayList<Class<?>> res = new ArrayList<Class<?>>();
	for (Class<?> c : getInitiatedClasses0(loader)) {
	    if (c.getClassLoader() != loader)
		res.add(c);
	}
	return res;
    }

    public void addClassLoadListener(ClassLoadListener listener) {
	addListener(listener);
    }

    public void addClassLoadListener(final ClassLoader loader, final ClassLoadListener listener) {
	// The wrapper passes on only classes whose defining loader is this one.
	ClassLoadListener l = new ClassLoadListener() {
		public void onClassLoad(ClassLoadEvent event) {
		    if (event.getClassObject().getClassLoader() == loader)
			listener.onClassLoad(event);
		}
	    };
	// Keyed by the caller's listener so removal finds the wrapper. Adding one listener for a
	// second loader replaces its entry.
	synchronized (loaderListeners) {
	    loaderListeners.put(listener, l);
	}
	addListener(l);
    }

    public void removeClassLoadListener(ClassLoadListener listener) {
	ClassLoadListener l;
	synchronized (loaderListeners) {
	    l = loaderListeners.remove(listener);
	}
	// A listener added without a loader has no wrapper, so it is removed itself.
	removeListener(l != null ? l : listener);
    }

    /**
     * The VM refuses a change it cannot take with ClassRedefinitionException, and a class it
     * cannot redefine at all with NotAvailableException.
     */
    public void redefineClass(Class<?> subject, byte[] classBytes, int offset, int length)
	throws NotAvailableException {
	// The native side gets exactly length bytes. copyOfRange throws if offset is negative or past
	// the end, and pads with zero bytes if offset + length runs past the end.
	redefineClass0(subject, Arrays.copyOfRange(classBytes, offset, offset + length));
    }

    public synchronized void setClassPreProcessor(ClassPreProcessor cpp) {
	// The native hook is switched only when going between none and some pre-processor. Replacing
	// one with another leaves it on.
	if ((cpp == null) != (preProcessor == null))
	    setClassFileHook(cpp != null);
	preProcessor = cpp;
    }

    public ClassPreProcessor getClassPreProcessor() {
	return preProcessor;
    }

    /**
     * The bytes to define for a class file the JVM loads: the pre-processor's, if one is set.
     */
    byte[] preProcess(ClassLoader loader, String name, byte[] bytes) {
	// Read once, so a concurrent set cannot turn it null between the test and the call.
	ClassPreProcessor cpp = preProcessor;
	return cpp != null ? cpp.preProcess(loader, name, bytes) : bytes;
    }

    protected void sendEvent(ClassLoadListener listener, ClassLoadEvent event) {
	listener.onClassLoad(event);
    }

    public String toString() {
	return "ClassLibrary";
    }
}
