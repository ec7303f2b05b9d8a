/*
 * Tests FCECache, whose find(loader, name) returns an entry that holds a class once set. Entries
 * are kept apart by both loader and name, and a null loader gets entries of its own. The second
 * test loads a fresh copy of this test class through a separate URLClassLoader and caches it. It
 * then drops every strong reference and forces garbage collection until the entry's get returns
 * null, which shows that the cache keeps neither the loader nor the class reachable.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class FCECacheTest {

    @Test
    void hitMissAndOtherLoader() {
        FCECache cache = new FCECache();
        ClassLoader app = getClass().getClassLoader();
        assertNull(cache.find(app, "java.lang.String").get());
        cache.find(app, "java.lang.String").set(app, String.class);
        assertSame(String.class, cache.find(app, "java.lang.String").get());
        // The same name under another loader finds an empty entry.
        assertNull(cache.find(null, "java.lang.String").get());
        assertNull(cache.find(app, "java.lang.Object").get());
        cache.find(null, "java.lang.Object").set(null, Object.class);
        assertSame(Object.class, cache.find(null, "java.lang.Object").get());
    }

    @Test
    void keepsNoLoaderOrClassAlive() throws Exception {
        FCECache cache = new FCECache();
        FCECache.FCEEntry entry = fill(cache);
        // Garbage collection is not guaranteed on request, so this tries up to 50 times with 20 ms
        // pauses.
        for (int i = 0; i < 50 && entry.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(entry.get());
    }

    private FCECache.FCEEntry fill(FCECache cache) throws Exception {
        URL classes = FCECacheTest.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent means the bootstrap loader. This loader therefore defines its own copy of
        // the class instead of asking the application loader, which the assertNotSame below
        // confirms.
        URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null);
        Class<?> c = loader.loadClass(FCECacheTest.class.getName());
        assertNotSame(FCECacheTest.class, c);
        FCECache.FCEEntry entry = cache.find(loader, c.getName());
        entry.set(loader, c);
        assertSame(c, cache.find(loader, c.getName()).get());
        loader.close();
        // Only the entry leaves this method, so the loader and the class become unreachable when
        // it returns.
        return entry;
    }
}
