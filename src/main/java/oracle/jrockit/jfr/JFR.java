package oracle.jrockit.jfr;

/**
 * The flight recorder of this VM, created once, when the VM starts it.
 */
public abstract class JFR {
    private static volatile JFR instance;

    JFR() {
        synchronized (JFR.class) {
            if (instance != null)
                throw new IllegalStateException("The flight recorder is already created");
            instance = this;
        }
    }

    /** The flight recorder, or null when the VM has not created one. */
    public static JFR get() {
        return instance;
    }
}
