/*
 * Runs ConCatRepository over a temporary repository that holds two .jfr parts, written out of name
 * order, and one .txt file. The .jfr parts are expected to be joined in file name order into the
 * -o target. An existing target must be refused unless -f is given. Without -o, the output is
 * named from the first and last part names and written to the working directory. A missing
 * directory, or one with no parts, gives FileNotFoundException, and parseArgs returns false on an
 * unknown flag.
 */
package oracle.jrockit.jfr.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConCatRepositoryTest {

    @TempDir
    Path dir;

    private Path repository() throws IOException {
        Path repo = Files.createDirectory(dir.resolve("repo"));
        Files.writeString(repo.resolve("2024_02.jfr"), "second");
        // Written after 2024_02 so that creation order differs from name order. notes.txt is not a
        // .jfr file and must be left out.
        Files.writeString(repo.resolve("2024_01.jfr"), "first-");
        Files.writeString(repo.resolve("notes.txt"), "not a part");
        return repo;
    }

    @Test
    void joinsPartsInNameOrder() throws Exception {
        Path repo = repository();
        Path out = dir.resolve("all.jfr");
        ConCatRepository.main(new String[] { repo.toString(), "-o", out.toString() });
        assertEquals("first-second", Files.readString(out));
    }

    @Test
    void existingOutputNeedsForce() throws Exception {
        Path repo = repository();
        Path out = Files.writeString(dir.resolve("all.jfr"), "old");
        String[] args = { repo.toString(), "-o", out.toString() };
        // Without -f, loadFiles throws an IOException and leaves the existing file as it was.
        assertThrows(IOException.class, () -> new ConCatRepository().loadFiles(args));
        assertEquals("old", Files.readString(out));
        new ConCatRepository().loadFiles(new String[] { repo.toString(), "-o", out.toString(), "-f" });
        assertEquals("first-second", Files.readString(out));
    }

    @Test
    void defaultNameJoinsFirstAndLastPart() throws Exception {
        Path repo = repository();
        // The expected default name is "2024_01" + "-" + "2024_02" + ".jfr", relative to the
        // working directory. The finally block removes it.
        File out = new File("2024_01-2024_02.jfr");
        try {
            new ConCatRepository().loadFiles(new String[] { repo.toString() });
            assertEquals("first-second", Files.readString(out.toPath()));
        } finally {
            out.delete();
        }
    }

    @Test
    void missingOrEmptyRepository() throws Exception {
        assertThrows(FileNotFoundException.class,
                () -> new ConCatRepository().loadFiles(new String[] { dir.resolve("none").toString() }));
        Path empty = Files.createDirectory(dir.resolve("empty"));
        assertThrows(FileNotFoundException.class,
                () -> new ConCatRepository().loadFiles(new String[] { empty.toString() }));
    }

    @Test
    void unknownFlagStops() throws Exception {
        Path repo = repository();
        // An unknown flag makes parseArgs return false rather than throw.
        assertFalse(new ConCatRepository().parseArgs(new String[] { repo.toString(), "-x" }));
    }
}
