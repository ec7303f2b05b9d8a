package oracle.jrockit.jfr;

import java.io.File;
import java.io.IOException;

/**
 * The directory the engine writes its chunk files to.
 */
public final class Repository {
    private final File path;

    /**
     * The given directory, made if it is not there, or a new directory under java.io.tmpdir for
     * a null path.
     */
    public Repository(String path) throws IOException {
        // A null path gets a new directory named after the process id and the current time, so
        // separate VMs do not share one.
        File dir = path != null ? new File(path)
                : new File(System.getProperty("java.io.tmpdir"),
                        "jfr_repository_" + ProcessHandle.current().pid() + "_" + System.currentTimeMillis());
        // An existing directory is used as it is; mkdirs also makes any missing parents.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot make the repository " + dir);
        this.path = dir.getAbsoluteFile();
    }

    public File getPath() {
        return path;
    }

    public String toString() {
        return "Repository " + path;
    }
}
