/*
 * Drives the start_agent and stop_agent diagnostic commands, whose argument is a space-separated
 * list of name= and options= pairs. Agent classes log each call to the shared static calls list,
 * and each test clears that list first. A class with a static start method is started through
 * start and stopped through stop. A premain class is stopped by calling premain again with
 * "stop=true," put before its options. A name ending in .jar is expected to be found in the
 * working directory and started through its manifest Main-Class.
 */
package jrockit.management;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import com.bea.jvm.DiagnosticCommand;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** O7: agents started and stopped through the stand-in's diagnostic commands, as the VM did. */
class AgentStarterTest {

    /**
     * Static so that the agent methods called by the command can reach it.
     */
    static final List<String> calls = new ArrayList<>();

    public static class StartStopAgent {
        public static void start(String options) { calls.add("start " + options); }
        public static void stop(String options) { calls.add("stop " + options); }
    }

    public static class PremainAgent {
        public static void premain(String options) { calls.add("premain " + options); }
    }

    /**
     * Its only constructor takes an int, so the class has no start, no premain and no no-argument
     * constructor, and starting it must fail.
     */
    public static class NoWayToStart {
        public NoWayToStart(int x) { }
    }

    private final DiagnosticCommand dc = DiagnosticCommand.getDiagnosticCommand();

    @Test
    void startsAndStopsAnAgentClass() {
        calls.clear();
        dc.execute("start_agent", "name=" + StartStopAgent.class.getName() + " options=port=7091");
        dc.execute("stop_agent", "name=" + StartStopAgent.class.getName() + " options=now");
        assertEquals(List.of("start port=7091", "stop now"), calls);
        // Running the commands is also expected to leave sun.boot.class.path set to a value
        // pointing into the runtime's modules.
        assertTrue(System.getProperty("sun.boot.class.path").contains(File.separator + "modules"));
    }

    @Test
    void premainStopsWithStopPrefix() {
        calls.clear();
        dc.execute("start_agent", "name=" + PremainAgent.class.getName() + " options=a=1");
        dc.execute("stop_agent", "name=" + PremainAgent.class.getName() + " options=a=1");
        assertEquals(List.of("premain a=1", "premain stop=true,a=1"), calls);
    }

    @Test
    void startsAnAgentJarInTheCurrentDirectory(@TempDir Path dir) throws Exception {
        // The agent source is compiled into the temp directory with the system compiler, which
        // returns 0 on success. The agent's start stores its options in the jaragent property,
        // where the test can read them.
        Path src = Files.writeString(dir.resolve("JarAgent.java"),
                "public class JarAgent { public static void start(String o) { System.setProperty(\"jaragent\", o); } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "JarAgent");
        // Putting the process id in the relative jar name keeps test JVMs that share a working
        // directory from colliding. The finally block deletes the jar again.
        File jar = new File("agent-test-" + ProcessHandle.current().pid() + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            out.putNextEntry(new JarEntry("JarAgent.class"));
            out.write(Files.readAllBytes(dir.resolve("JarAgent.class")));
        }
        try {
            dc.execute("start_agent", "name=" + jar.getName() + " options=from-jar");
            assertEquals("from-jar", System.getProperty("jaragent"));
        } finally {
            jar.delete();
        }
    }

    @Test
    void errorPaths() {
        // An unknown class, a missing jar, a class with no entry point, stopping an agent never
        // started and an empty argument string all give IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dc.execute("start_agent", "name=no.such.Agent"));
        assertThrows(IllegalArgumentException.class, () -> dc.execute("start_agent", "name=missing.jar"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> dc.execute("start_agent", "name=" + NoWayToStart.class.getName()));
        assertTrue(e.getMessage().contains("could not find start, premain or default constructor"));
        assertThrows(IllegalArgumentException.class, () -> dc.execute("stop_agent", "name=never.started.Agent"));
        assertThrows(IllegalArgumentException.class, () -> dc.execute("start_agent", ""));
    }
}
