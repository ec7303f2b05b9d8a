package bea.jmapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Runs a class in a JVM of its own, started with this JVM's flags (./run's), for what one JVM cannot show. */
public final class ChildJVM {
    private ChildJVM() {
    }

    /**
     * This JVM's flags but those dropped, then the flags given; the output (with the error
     * output) of main run with args, once it has exited with the code expected.
     */
    public static String run(Predicate<String> drop, List<String> flags, int exitCode, Class<?> main, String... args)
            throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        // This JVM's flags are copied in their order, and the given flags are added after them.
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (!drop.test(a))
                cmd.add(a);
        cmd.addAll(flags);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        // Error output is merged into the one stream read below, so the child cannot block on a
        // full error pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Read to the end before waitFor; waiting first could hang once the child fills the pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child's output becomes the failure message.
        assertEquals(exitCode, p.waitFor(), out);
        return out;
    }
}
