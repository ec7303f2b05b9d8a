package oracle.jrockit.os;

/**
 * An operating system process.
 */
public final class Process {
    /** This VM's process. */
    public static final Process current = new Process((int) ProcessHandle.current().pid());

    private final int pid;

    /**
     * Private, so current is the only instance.
     */
    private Process(int pid) {
        this.pid = pid;
    }

    public int pid() {
        return pid;
    }
}
