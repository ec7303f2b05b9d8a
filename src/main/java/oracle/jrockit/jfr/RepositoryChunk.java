package oracle.jrockit.jfr;

import java.io.File;

import oracle.jrockit.log.Logger;

/**
 * A finished chunk file of the repository. Every recording that needs it holds it; the file is
 * deleted once the last holder lets it go.
 */
public final class RepositoryChunk {
    private final Repository repository;
    private final Logger logger;
    private final File file;
    private long startTime;
    private long endTime;
    /**
     * Starts at 1 because the creator is the first holder, and it must release the chunk like any
     * other holder.
     */
    private int holders = 1;

    public RepositoryChunk(Repository repository, Logger logger, File file) {
        this.repository = repository;
        this.logger = logger;
        this.file = file;
    }

    /** Records the time span of the chunk, in milliseconds since the epoch. */
    public void finish(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        logger.debug("Finished chunk " + file + " [" + startTime + ", " + endTime + "] in " + repository);
    }

    public File getFile() {
        return file;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Read from the file on each call; File.length gives 0 once the file has been deleted.
     */
    public long getSize() {
        return file.length();
    }

    synchronized void acquire() {
        // Once the count has reached 0 the file may already be deleted, so a late acquire fails
        // instead of reviving the chunk.
        if (holders == 0)
            throw new IllegalStateException("Chunk already released: " + file);
        holders++;
    }

    /** Lets the chunk go; the last release deletes its file. */
    public synchronized void release() {
        // Only the release that brings the count to 0 deletes the file; a failed delete is not
        // logged.
        if (--holders == 0 && file.delete())
            logger.debug("Deleted chunk " + file);
    }

    public String toString() {
        return file.getName();
    }
}
