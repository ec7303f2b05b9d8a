/*
 * Provides thread snapshots, counts and lookups, mostly through native methods; the static
 * initializer calls initIDs before any instance exists. Snapshot requests put the selected threads
 * into an array for the native getThreadSnapshots. Name filtering runs in Java over the native
 * list of all threads, and stack dumps come from a "print_threads" diagnostic command looked up at
 * construction.
 */
package bea.jmapi;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.NoSuchThreadException;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.ThreadSnapshot;
import com.bea.jvm.ThreadSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ThreadSystemImpl extends JVMComponentImpl implements ThreadSystem {
    static {
        initIDs();
    }

    private native static void initIDs();

    private final DiagnosticCommand.Command printThreads;

    public ThreadSystemImpl(JVMImpl jvm) {
        super(jvm);

        // If the diagnostic command is unavailable, the field stays null and every call to
        // getThreadStackDump throws NotAvailableException.
        DiagnosticCommand.Command c;
        try {
            c = DiagnosticCommand.getDiagnosticCommand().
                getCommand("print_threads");
        } catch (NotAvailableException e) {
            c = null;
        }

        this.printThreads = c;
    }

    public Collection<ThreadSnapshot> getThreadSnapshots()
        throws NotAvailableException
    {
	return Arrays.asList(getThreadSnapshots(getAllThreads0()));
    }

    private native ThreadSnapshot[] getThreadSnapshots(Thread[] threads);

    private ThreadSnapshot[] getThreadSnapshots(Collection<Thread> threads) {
	return getThreadSnapshots(threads.toArray(new Thread[threads.size()]));
    }

    public ThreadSnapshot getThreadSnapshot(Thread t) {
	// Wraps the single thread in a one-element array and takes the first result of the native
	// call.
	return getThreadSnapshots(new Thread[] { t })[0];
    }

    public Collection<ThreadSnapshot> getThreadSnapshots(String name) {
	return Arrays.asList(getThreadSnapshots(getThreads(name)));
    }

    public ThreadSnapshot getThreadSnapshot(long id) throws NoSuchThreadException {
        return getThreadSnapshots(new Thread[] { getThread(id) })[0];
    }

    public native int getTotalThreadCount();

    public native int getDaemonThreadCount();

    private native Thread[] getAllThreads0();

    public Collection<Thread> getAllThreads() {
	return Arrays.asList(getAllThreads0());
    }

    private interface ThreadFilter {
	public boolean accept(Thread t);
    }
    private Collection<Thread> getThreads(ThreadFilter filter) {
	ArrayList<Thread> res = new ArrayList<Thread>();
	Thread[] threads = getAllThreads0();
	// Keeps the order of the native thread array and returns an empty list when nothing matches.
	for (int i = 0, n = threads.length; i < n; i++) {
	    if (filter.accept(threads[i]))
		res.add(threads[i]);
	}
	return res;
    }

    public Collection<Thread> getThreads(final String name) {
	return getThreads(new ThreadFilter() {
	    public boolean accept(Thread t) {
		// Matching uses exact, case-sensitive name equality, so every thread sharing that name is
		// returned.
		return t.getName().equals(name);
	    }
	});
    }

    public native Thread getThread(long id);

    public boolean isUsingThinThreads() {
	return false;
    }

    public String getThreadStackDump() {

        if (printThreads == null) {
            throw new NotAvailableException();
        }

        return printThreads.execute();
    }

    public String toString() {
	return "Thread System";
    }
}
