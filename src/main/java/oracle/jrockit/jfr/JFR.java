package oracle.jrockit.jfr;

/**
 * The flight recorder of this VM, created once, when the VM starts it. The VM makes it the
 * recorder (publish) once it is whole; one that fails to start is never seen.
 */
public abstract class JFR {
    private static volatile JFR instance;

    JFR() {
        // Only guards against a recorder already published. Constructing one does not publish it.
        if (instance != null)
            throw new IllegalStateException("The flight recorder is already created");
    }

    static void publish(JFR jfr) {
        // Volatile write: get() in other threads sees the fully built recorder.
        instance = jfr;
    }

    /** The flight recorder, or null when the VM has not created one. */
    public static JFR get() {
        return instance;
    }
}
