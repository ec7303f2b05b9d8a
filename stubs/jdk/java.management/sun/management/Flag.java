/*
 * Stand-in for a JDK class this JDK lacks: sun.management.Flag, a VM flag with its name, value
 * and whether it can be set at run time, with the members the code calls. Patched into the module
 * java.management for compile and run; this JDK gives its flags through
 * com.sun.management.internal.HotSpotDiagnostic instead.
 */
package sun.management;

public class Flag {
    private final String name;
    private final Object value;
    private final boolean writeable;

    /**
     * The JDK's constructor also takes external and origin arguments.
     */
    Flag(String name, Object value, boolean writeable) {
        this.name = name;
        this.value = value;
        this.writeable = writeable;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public boolean isWriteable() {
        return writeable;
    }
}
