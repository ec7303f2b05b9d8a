package jrockit.management;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import sun.security.action.GetPropertyAction;

/**
 * A class for all agent starting and stopping logic, that is only
 * needed once per JVM.
 */
class AgentStarter {

    private static final File[] paths;

    /**
     * Weak keys let an agent class be unloaded. startedAgents holds strong references, though, so
     * started agents stay put until they are stopped.
     */
    private static final WeakHashMap<Class, String> agents = new WeakHashMap<Class, String>();
    private static final HashSet<Class> startedAgents = new HashSet<Class>();

    /*
     * Directories searched for agent jars: the current directory, the
     * directories of the boot class path entries and java.home/lib.
     */
    static {
        String jhome = AccessController.doPrivileged(new GetPropertyAction("java.home"));
        String boot = AccessController.doPrivileged(new GetPropertyAction("sun.boot.class.path"));
        ArrayList<File> ll = new ArrayList<File>();

        // Some jars may have been specified with a direct relative path
        ll.add(new File("."));

        for (String path : boot.split(File.pathSeparator)) {                
            File f = new File(path);
            // Boot entries that are jar files give their containing directory, and directory
            // entries are used as they are.
            if (f.isFile()) {
                f = f.getParentFile();
            }
            ll.add(f);
        }
        ll.add(new File(jhome, "lib"));
        
        paths = ll.toArray(new File[ll.size()]);
    }

    private AgentStarter() {
    }
    
    private static File findJar(String agentName) throws FileNotFoundException {
        // Only names ending in ".jar", in any case, are looked up as jar files. Any other name
        // fails as not found.
        if (agentName.toLowerCase().endsWith(".jar")) {
            for (File f : paths) {
                f = new File(f, agentName);
                
                if (f.exists()) {
                    return f;
                }
            }
        }
        
        throw new FileNotFoundException(agentName);
    }
    
    private static Class getJarClass(String agentName) throws ClassNotFoundException, IOException {
        File f = findJar(agentName);
        JarFile jf = new JarFile(f);
        try {
            // The class is loaded without running its initializer, through a new loader for this
            // one jar, which reads the jar on its own; the JarFile is closed here.
            return Class.forName(jf.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS), false, new URLClassLoader(new URL[]{f.toURL()}));
        } catch (NullPointerException ex) {
            // A missing manifest or Main-Class attribute results in a NullPointerException
            throw new ClassNotFoundException(agentName);
        } finally {
            jf.close();
        }
    }
    
    private static Class loadAgent(String agentName) throws ClassNotFoundException, IOException {
        try {
            // A class name is tried first and initialized. Only when that fails is the name
            // treated as a jar file.
            return Class.forName(agentName, true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException ex) {
            // Try to load it as a jar
            return getJarClass(agentName);
        }
    }

    private static Class locateAgent(String agentName, boolean tryload) {
        //Try to find the agent in the list of already started agents
        for (Map.Entry<Class, String> e : agents.entrySet()) {
            if (e.getValue().equals(agentName)) {
                Class ret = e.getKey();
                if (ret != null) {
                    return ret;
                }
            }
        }
        try {
            //Try to find the class by loading it
            if (tryload) { 
                try {
                    // I/O failures while reading the jar are reported the same as a missing class,
                    // as IllegalArgumentException.
                    return loadAgent(agentName);
                } catch (IOException ioex) {
                    // Ignore ioex
                }
            }
        } catch (ClassNotFoundException ex) {
            
        }

        throw new IllegalArgumentException("Could not locate agent " + agentName);
    }

    private static synchronized void startAgent(String agentName, String opt) 
            throws Throwable {
        Class c = locateAgent(agentName, true);

        // Try to find an applicable start method
        Method start = null;
        try {
            start = c.getDeclaredMethod("start", String.class);
        } catch (NoSuchMethodException me1) {
            try {
                start = c.getDeclaredMethod("premain", String.class);
            } catch (NoSuchMethodException me2) {
                try {
                    // With no start or premain method, constructing an instance is itself the
                    // start. An agent started this way is not recorded, so a later stop cannot
                    // find it by name.
                    c.newInstance();
                } catch (InstantiationException ie) {
                    throw new IllegalArgumentException(c.getName() + " - could not find start,"
                            + " premain or default constructor.");
                }
                return;
            }
        }
       
        // The method needs to be accessible
        start.setAccessible(true);

        // And now we start!
        try {
            // Both start and premain are called statically with the option string. An exception
            // the agent throws is unwrapped and passed on unchanged.
            start.invoke(null, opt);
        } catch (InvocationTargetException ie) {
            throw ie.getTargetException();
        }
        // The agent is recorded only after it starts successfully, so an agent that fails to start
        // cannot be found by name.
        agents.put(c, agentName);
        startedAgents.add(c);
    }

    private static synchronized void stopAgent(String agentName, String opt) 
            throws Throwable {
        // Stop never loads a class and only finds agents recorded by startAgent.
        Class c = locateAgent(agentName, false);
        
        Method stop = null;
        try {
            stop = c.getDeclaredMethod("stop", String.class);           
        } catch (NoSuchMethodException me1) {
            //If no stop method is found, use premain with the "stop=true" option
            try {
                stop = c.getDeclaredMethod("premain", String.class);
                // The premain fallback gets "stop=true," in front of the options. For example,
                // "port=7091" becomes "stop=true,port=7091".
                opt = "stop=true," + opt;
            } catch (NoSuchMethodException me2) {
                throw new IllegalArgumentException(c.getName() + " - could not find stop or"
                        + " premain.");
            }
        }

        // The method needs to be accessible
        stop.setAccessible(true);

        // And now we stop
        try {
            stop.invoke(null, opt);
        } catch (InvocationTargetException ie) {
            throw ie.getTargetException();
        }
        // The map entry is kept, so a stopped agent can still be found by name, but the strong
        // reference is dropped.
        startedAgents.remove(c);
    }
}
