package jrockit.vm;

import java.nio.ByteBuffer;
import java.security.ProtectionDomain;

import sun.nio.ch.DirectBuffer;

/**
 * This class encapsulates the class-resolution portion of the ClassLoader API, and is therefore restricted.
 * <p>
 * These methods define classes, find loaded classes, et cetera. Application code should use the API in {@link java.lang.ClassLoader}.
 */
public final class Classes
{
    static FCECache fnCache = new FCECache();
    static FCECache flcCache = new FCECache();

    /** The class may not be instantiated. */
    private Classes()
    {
    }

    /**
     * Loads a class, using the bootstrap ClassLoader.
     *
     * @param cl the current default ClassLoader, which may or may not be the bootstrap ClassLoader.
     * @param name the fully qualified name of the class, expressed in "dot" form.
     * @return the Class reference.
     * @throws ClassNotFoundException if no class with that name exists.
     */
    public static Class findBootstrapClass(ClassLoader cl, String name)
            throws ClassNotFoundException
    {
        // cl is ignored. The null loader makes forName use the bootstrap loader, and static
        // initializers are not run.
        return forName(name, false, null);
    }

    static class Placeholder
    {
        String name;
        Placeholder next;
        Thread thread;
        Class result;
        boolean contend;

        /**
         * p is the previous list head, so the list is a stack linked from newest to oldest.
         */
        public Placeholder(Thread t, String n, Placeholder p)
        {
            thread = t;
            name = n;
            next = p;
        }
    }

    private static Class loadClassInternal(ClassLoader that, String name,
            boolean throwException) throws ClassNotFoundException
    {
        // Every read and write of the placeholder list, and the wait and notify below, happen
        // under this loader's monitor. Waiting releases the monitor so the loading thread can
        // finish.
        synchronized (that)
        {
            Thread current = Thread.currentThread();
            Placeholder prevTail = null;
            Placeholder currentTail = Access.getPlaceholder(that);
            // Rescan until a full pass ends with the tail unchanged, because a thread whose wait
            // ended in failure restarts from the newest tail.
            while (prevTail != currentTail)
            {
                prevTail = currentTail;
                // Search for a placeholder entry.
                for (Placeholder cursor = currentTail; cursor != null;
                        cursor = cursor.next)
                {
                    // Ignore entries belonging to the current thread.
                    if (cursor.thread != current && name.equals(cursor.name))
                    {
                        // Found one; wait on the others.
                        cursor.contend = true;
                        // The owning thread clears name in its finally block, so this loop also
                        // absorbs spurious wakeups. Interrupts are swallowed and waiting
                        // continues.
                        while (cursor.name != null)
                        {
                            try
                            {
                                that.wait();
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                        if (cursor.result != null)
                        {
                            return cursor.result;
                        }

                        // The previous thread failed; try it ourselves.
                        currentTail = Access.getPlaceholder(that);
                        break;
                    }
                }
            }

            // Register a new placeholder.
            Placeholder p = new Placeholder(current, name, currentTail);
            try
            {
                Access.setPlaceholder(that, p);
                // result is set before finally clears name, so a woken waiter sees the class
                // whenever loading succeeded.
                return p.result = that.loadClass(name);
            }
            catch (ClassNotFoundException e)
            {
                if (throwException)
                {
                    throw e;
                }
                return null;
            }
            finally
            {
                // The entry is no longer valid.
                p.name = null;

                // Unlink our entry. Other threads may have pushed theirs above it while this
                // thread waited in a nested load, so it is not always the head.
                Placeholder above = Access.getPlaceholder(that);
                if (above == p)
                {
                    Access.setPlaceholder(that, p.next);
                }
                else
                {
                    while (above != null && above.next != p)
                    {
                        above = above.next;
                    }
                    // Our entry must still be in the list, else the list is broken.
                    if (above == null)
                    {
                        throw new InternalError("ClassLoader placeholder " +
                                "breakdown.");
                    }
                    above.next = p.next;
                }
                // Only threads that found this entry set contend, so notifyAll is skipped when no
                // one waits.
                if (p.contend)
                {
                    that.notifyAll();
                }
            }
        }
    }

    /**
     * If the given class loader has already loaded the named class, returns a Class for that class.
     *
     * @param cl the current class loader.
     */
    public static Class findLoadedClass(ClassLoader cl, String name)
    {
        // A null name is never looked up and yields null.
        if (name != null)
        {
            Class cn;
            // A hit returns without the native lookup. A miss that finds the class fills the entry
            // for the next call.
            FCECache.FCEEntry fc = flcCache.find(cl, name);
            if ((cn = fc.get()) != null)
            {
                return cn;
            }
            if ((cn = findLoadedClass0(cl, name)) != null)
            {
                fc.set(cl, cn);
                return cn;
            }
        }
        return null;
    }

    /**
     * Implementation of the above.
     *
     * @param cl the current ClassLoader
     * @param name the fully qualified name
     * @return the Class, or null if not found
     */
    private static native Class findLoadedClass0(ClassLoader cl, String name);

    /**
     * Loads a class.
     *
     * @param name the fully qualified name of the class, expressed in "dot" form.
     * @param init if true, execute static initializer.
     * @param cl the instantiating ClassLoader, or null if this is the bootstrap class.
     * @return the Class reference.
     * @throws ClassNotFoundException if no class with that name exists.
     */
    public static Class forName(String name, boolean init, ClassLoader cl)
            throws ClassNotFoundException
    {
        // Only dot-form names are accepted. A slash-form name is reported as not found.
        if (name.indexOf('/') != -1)
            throw new ClassNotFoundException(name);
        Class cn;
        // This shares flcCache with findLoadedClass, keyed by loader and name. A null loader
        // stands for the bootstrap loader.
        FCECache.FCEEntry fc = flcCache.find(cl, name);
        if ((cn = fc.get()) == null)
            if ((cn = forName0(name, init, cl)) != null)
                fc.set(cl, cn);
            else
                throw new ClassNotFoundException(name);
        // Initialization is requested here as well, because a cache hit skips forName0 and its
        // init flag.
        if (init)
            Reflect.IClass.ensureInitialized(cn);
        return cn;
    }

    /**
     * Returns the Class for the name given.
     *
     * @param name the fully qualified name
     * @param init if true, execute static initializer.
     * @param cl the ClassLoader that is to be the initiating ClassLoader.
     * @return the Class if found, or null.
     */
    private static native Class forName0(String name, boolean init,
            ClassLoader cl);

    /**
     * Return a class instance from the given byte array, implements defineClass() method of ClassLoader class.
     *
     * @param cl a ClassLoader instance.
     * @param name the name of the new class.
     * @param data the bytes of the .class to create.
     * @param off offset of the start of the .class bytes.
     * @param len the number of bytes in the .class file.
     * @param pd the ProtectionDomain of the new class.
     * @return the new class.
     * @exception ClassFormatError
     */
    static public Class defineClass(ClassLoader cl, String name, byte[] data,
            int off, int len, ProtectionDomain pd, String source) throws ClassFormatError
    {
        Class cn = null;
        // The last test catches int overflow: off = 1 and len = Integer.MAX_VALUE give off + len =
        // Integer.MIN_VALUE, which passes the length test.
        if (off < 0 || off > data.length || len < 0 || off + len > data.length ||
                off + len < 0)
            throw new ArrayIndexOutOfBoundsException();
        // An empty range cannot hold a class file, so it fails before reaching native code.
        if (len == 0)
            throw new ClassFormatError(name);
        if ((cn = defineClass0(cl, name, data, off, len, pd, source)) == null)
            throw new ClassFormatError(name);
        return cn;
    }

    /**
     * Return a class instance from the given direct ByteBuffer. Implements defineClass() method of ClassLoader class.
     *
     * @param cl a ClassLoader instance.
     * @param name the name of the new class.
     * @param data a direct ByteBuffer holding the class bytes.
     * @param off offset of the start of the .class bytes.
     * @param len the number of bytes in the .class file.
     * @param pd the ProtectionDomain of the new class.
     * @return the new class.
     * @exception ClassFormatError
     */
    static public Class defineClass(ClassLoader cl, String name,
            ByteBuffer data, int off, int len, ProtectionDomain pd, String source)
            throws ClassFormatError
    {
        Class cn = null;
        // The native define reads raw memory at the buffer's address, which only a direct buffer
        // provides.
        if (!data.isDirect())
            throw new InternalError();
        if ((cn = defineClass1(cl, name, ((DirectBuffer)data).address(), off, len, pd, source)) == null)
            throw new ClassFormatError(name);
        return cn;
    }

    private static native Class defineClass0(ClassLoader cl, String name,
            byte[] data, int off, int len, ProtectionDomain pd, String source);

    private static native Class defineClass1(ClassLoader cl, String name,
            long addr, int off, int len, ProtectionDomain pd, String source);
}
