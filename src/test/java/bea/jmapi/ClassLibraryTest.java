/*
 * Tests the ClassLibrary from JVMFactory against classes it loads itself. Greeting is redefined
 * and then restored, while Fresh is loaded through parentless loaders, so each load defines a new
 * class that listeners and the pre-processor see. Each test undoes its listener, pre-processor or
 * redefinition, so later tests start from the original state.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.ClassRedefinitionException;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.ClassLoadListener;

import org.junit.jupiter.api.Test;

/** J8: classes and loaders, class-load events, redefinition, the class pre-processor. */
class ClassLibraryTest {

    private final ClassLibrary cl = JVMFactory.getJVM().getClassLibrary();

    public static class Greeting {
        public static String text() { return "greeting-one"; }
    }

    public static class Fresh {
        public static String text() { return "fresh-one"; }
    }

    /**
     * Reads a class file as a resource named after the class's simple binary name, such as
     * ClassLibraryTest$Greeting.class, resolved in the class's own package.
     */
    static byte[] bytesOf(Class<?> c) throws Exception {
        try (InputStream in = c.getResourceAsStream(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class")) {
            return in.readAllBytes();
        }
    }

    static byte[] replace(byte[] bytes, String from, String to) {
        // ISO-8859-1 maps each byte to one char and back, so every byte outside the match survives
        // unchanged; the replacements here keep the same length, so the class file's
        // length-prefixed constant stays valid.
        String s = new String(bytes, StandardCharsets.ISO_8859_1);
        // Fails if the text is absent, so a test cannot pass with an unchanged class.
        assertTrue(s.contains(from));
        return s.replace(from, to).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A loader of its own for the test classes, so each load defines a new class. */
    private static URLClassLoader freshLoader() {
        URL classes = ClassLibraryTest.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent leaves only the bootstrap loader above, so the test classes are found only
        // through this URL and are defined by this loader.
        return new URLClassLoader(new URL[] { classes }, null);
    }

    @Test
    void classLoadedAfterListenerIsReported() throws Exception {
        BlockingQueue<Class<?>> all = new LinkedBlockingQueue<>(), mine = new LinkedBlockingQueue<>();
        ClassLoadListener any = e -> all.offer(e.getClassObject());
        ClassLoadListener one = e -> mine.offer(e.getClassObject());
        try (URLClassLoader loader = freshLoader()) {
            cl.addClassLoadListener(any);
            cl.addClassLoadListener(loader, one);
            Class<?> c = Class.forName(Fresh.class.getName(), true, loader);
            assertSame(c, waitFor(mine, Fresh.class.getName()));
            assertSame(c, waitFor(all, Fresh.class.getName()));
            // Every class that the loader-bound listener heard of must come from that loader.
            for (Class<?> k : mine)
                assertSame(loader, k.getClassLoader());
            cl.removeClassLoadListener(one);
            cl.removeClassLoadListener(any);
            // After both removals the library must hold no listeners at all.
            assertFalse(((ClassLibraryImpl) cl).hasListeners());
            assertTrue(cl.getDeclaredClasses(loader).contains(c));
            assertTrue(cl.getAllClasses(loader).contains(c));
            assertTrue(cl.getAllClassLoaders().contains(loader));
            // The one name yields two distinct classes: the one from the fresh loader and the one
            // from the application loader.
            assertTrue(cl.getAllClasses(Fresh.class.getName()).containsAll(java.util.List.of(c, Fresh.class)));
        }
    }

    private static Class<?> waitFor(BlockingQueue<Class<?>> q, String name) throws InterruptedException {
        // Each poll waits up to 10 seconds and skips classes of other names; a 10-second gap ends
        // the wait with null, which fails the caller's assertSame.
        for (Class<?> c; (c = q.poll(10, TimeUnit.SECONDS)) != null; )
            if (c.getName().equals(name))
                return c;
        return null;
    }

    @Test
    void loadersAndTheirClasses() throws Exception {
        ClassLoader app = getClass().getClassLoader();
        assertTrue(cl.getAllClasses().contains(String.class));
        assertTrue(cl.getDeclaredClasses(app).contains(getClass()));
        // Here initiated classes exclude those the loader defined itself, such as this test, and
        // include those it got by delegation, such as String.
        assertFalse(cl.getInitiatedClasses(app).contains(getClass()));
        assertTrue(cl.getInitiatedClasses(app).contains(String.class));
        assertTrue(cl.getAllClassLoaders().containsAll(java.util.List.of(app, app.getParent())));
        assertSame(Greeting.class, cl.getClass(Greeting.class.getName(), app));
        assertThrows(ClassNotFoundException.class, () -> cl.getClass("no.such.Class", app, true));
    }

    @Test
    void preProcessorChangesNewClasses() throws Exception {
        String name = Fresh.class.getName();
        StringBuilder seen = new StringBuilder();
        cl.setClassPreProcessor((loader, className, bytes) -> {
            if (!className.equals(name))
                return bytes;
            seen.append(className);
            return replace(bytes, "fresh-one", "fresh-two");
        });
        try (URLClassLoader loader = freshLoader()) {
            Class<?> c = loader.loadClass(name);
            assertEquals("fresh-two", c.getMethod("text").invoke(null));
            // The buffer equals the name exactly once, so the pre-processor ran exactly once for
            // Fresh.
            assertEquals(name, seen.toString());
        } finally {
            // Cleared in finally, so a failing assertion cannot leave the pre-processor changing
            // later loads.
            cl.setClassPreProcessor(null);
        }
        assertNull(cl.getClassPreProcessor());
        try (URLClassLoader loader = freshLoader()) {
            assertEquals("fresh-one", loader.loadClass(name).getMethod("text").invoke(null));
        }
    }

    @Test
    void redefineClassChangesAMethod() throws Exception {
        byte[] original = bytesOf(Greeting.class);
        byte[] changed = replace(original, "greeting-one", "greeting-two");
        assertEquals("greeting-one", Greeting.text());
        try {
            cl.redefineClass(Greeting.class, changed, 0, changed.length);
            assertEquals("greeting-two", Greeting.text());
        } finally {
            // Restores the original bytes even on failure, so later tests see the original
            // Greeting.
            cl.redefineClass(Greeting.class, original, 0, original.length);
        }
        assertEquals("greeting-one", Greeting.text());
    }

    @Test
    void redefinitionRefusals() throws Exception {
        byte[] other = bytesOf(Fresh.class);
        assertThrows(ClassRedefinitionException.class, () -> cl.redefineClass(Greeting.class, other, 0, other.length));
        byte[] bad = { 1, 2, 3 };
        assertThrows(ClassRedefinitionException.class, () -> cl.redefineClass(Greeting.class, bad, 0, bad.length));
        // An array class is refused with NotAvailableException, unlike the other class's bytes or
        // the three garbage bytes above.
        assertThrows(NotAvailableException.class, () -> cl.redefineClass(int[].class, other, 0, other.length));
    }
}
