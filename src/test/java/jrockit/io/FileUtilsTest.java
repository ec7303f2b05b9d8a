/*
 * Builds subdirectories under a temporary directory, each holding shared.bin with a set
 * modification time. FileUtils.findSharedFile must pick the oldest match among subdirectories
 * whose names start with the prefix and that contain the file. It returns that file's canonical
 * path, or null when nothing matches.
 */
package jrockit.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @TempDir
    Path dir;

    private File place(String sub, long modified) throws Exception {
        Path d = Files.createDirectories(dir.resolve(sub));
        File f = Files.writeString(d.resolve("shared.bin"), sub).toFile();
        // The result is asserted because the ordering checks mean nothing if the file system
        // ignores the timestamp.
        assertTrue(f.setLastModified(modified));
        return f;
    }

    @Test
    void findsLeastRecentlyModifiedMatch() throws Exception {
        place("lib-new", 2_000_000_000_000L);
        File old = place("lib-old", 1_000_000_000_000L);
        // "other" is the oldest of all but lacks the prefix. "lib-file" has the prefix but is a
        // plain file, not a directory, so neither can be chosen.
        place("other", 500_000_000_000L);
        Files.writeString(dir.resolve("lib-file"), "a plain file with the prefix");
        assertEquals(old.getCanonicalPath(), FileUtils.findSharedFile(dir.toString(), "lib-", "shared.bin"));
    }

    @Test
    void noMatchGivesNull() throws Exception {
        place("lib-a", 1_000_000_000_000L);
        assertNull(FileUtils.findSharedFile(dir.toString(), "lib-", "missing.bin"));
        assertNull(FileUtils.findSharedFile(dir.toString(), "nothing-", "shared.bin"));
        assertNull(FileUtils.findSharedFile(dir.resolve("absent").toString(), "lib-", "shared.bin"));
    }
}
