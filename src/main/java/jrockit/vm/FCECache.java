package jrockit.vm;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A cache of classes found by loader and name, consulted before the VM's own lookup. It holds
 * loaders and classes only weakly, so it keeps neither alive.
 */
final class FCECache
{
    /** The entries of the bootstrap loader, which is null. */
    private final Map<String, FCEEntry> bootEntries = new HashMap<String, FCEEntry>();
    /**
     * Weak keys: a loader's map goes when the loader is collected. The entries hold their classes
     * only weakly, so they do not keep the loader alive.
     */
    private final Map<ClassLoader, Map<String, FCEEntry>> entries =
        new WeakHashMap<ClassLoader, Map<String, FCEEntry>>();

    /**
     * The entry for the loader and name, empty until a class is set in it.
     */
    synchronized FCEEntry find(ClassLoader cl, String name)
    {
        // A null loader is the bootstrap loader. Its entries stay in bootEntries for the cache's
        // lifetime.
        Map<String, FCEEntry> m = bootEntries;
        if (cl != null)
        {
            m = entries.get(cl);
            if (m == null)
            {
                m = new HashMap<String, FCEEntry>();
                entries.put(cl, m);
            }
        }
        FCEEntry e = m.get(name);
        // Always returns an entry, created on the first lookup, so a caller can set a class into
        // it later.
        if (e == null)
        {
            e = new FCEEntry();
            m.put(name, e);
        }
        return e;
    }

    static final class FCEEntry
    {
        /**
         * Volatile, so get() sees a set() made by another thread without taking the cache's lock.
         */
        private volatile WeakReference<Class> cls;

        /**
         * The class cached here, or null if none was set or it has been collected.
         */
        Class get()
        {
            WeakReference<Class> r = cls;
            return r != null ? r.get() : null;
        }

        /**
         * Caches the class that the loader found under this entry's name.
         */
        void set(ClassLoader cl, Class c)
        {
            cls = new WeakReference<Class>(c);
        }
    }
}
