package oracle.jrockit.log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * A NativeLogModule represents a JRockit Message Log. The module can be used to manipulate the
 * Message and Sanity level. It can also be used to query for information such as name and current settings.
 *
 * Note: If the native library was not available, {@link #getModule(String)} will simply return null.
 */
public final class NativeLogModule {

    /**
     * The two buffers share level ints with native code, and each one's value is read and written
     * at offset 0.
     */
    private final long handle;
    private final String[] names;
    private final ByteBuffer msgLevel;
    private final ByteBuffer sanityLevel;
    private final int defaultMsgLevel;
    private final int defaultSanityLevel;

    private static ArrayList<NativeLogModule> modules;
    private static HashMap<String, NativeLogModule> moduleMap;

    private static final boolean canDoNativeLogging;
    static {
        // Any Error from loading or linking, such as UnsatisfiedLinkError, turns native logging
        // off rather than failing class init.
        boolean ok = true;
        try {
            System.loadLibrary("jrutil");
            initIDs();
        } catch (Error e) {
            ok = false;
        }
        canDoNativeLogging = ok;
    }

    public NativeLogModule(long handle, String[] names, ByteBuffer msgLevel, ByteBuffer sanityLevel, int defaultMsgLevel, int defaultSanityLevel) {
        this.handle = handle;
        this.names = names;
        // The native side stores these ints in machine byte order, so the buffers must match it or
        // getInt would misread them.
        this.msgLevel = msgLevel.order(ByteOrder.nativeOrder());
        this.sanityLevel = sanityLevel.order(ByteOrder.nativeOrder());
        this.defaultMsgLevel = defaultMsgLevel;
        this.defaultSanityLevel = defaultSanityLevel;
    }

    long handle() {
        return handle;
    }

    int msgLevel() {
        return msgLevel.getInt(0);
    }

    int sanityLevel() {
        return sanityLevel.getInt(0);
    }

    int defaultMsgLevel() {
        return defaultMsgLevel;
    }

    int defaultSanityLevel() {
        return defaultSanityLevel;
    }

    public MsgLevel getMessageLevel() {
        // The stored int is used as an ordinal directly. A value outside 0..5 throws
        // ArrayIndexOutOfBoundsException.
        return MsgLevel.values()[msgLevel()];
    }

    public SanityLevel getSanityLevel() {
        return SanityLevel.values()[sanityLevel()];
    }

    public MsgLevel getDefaultMessageLevel() {
        return MsgLevel.values()[defaultMsgLevel()];
    }

    public SanityLevel getDefaultSanityLevel() {
        return SanityLevel.values()[defaultSanityLevel()];
    }

    public boolean isVerbose() {
        // Verbose means more detailed than the default, e.g. DEBUG(4) over a default of INFO(3).
        return msgLevel() > defaultMsgLevel();
        
    }

    /**
     * Sets one step above the default, or the default itself when turning off. At the top of the
     * scale the step fails and the level is left unchanged.
     */
    public void setVerbose(boolean on) {
        MsgLevel d = getDefaultMessageLevel();
        try {
            MsgLevel l = on ? MsgLevel.values()[d.ordinal() + 1] : d;
            setMessageLevel(l);
        } catch (ArrayIndexOutOfBoundsException e) {
            // most likely we were outside range.. lets ignore and assume no verbose is available.
        }
    }

    public void setMessageLevel(MsgLevel l) {
        msgLevel.putInt(0, l.level());
    }

    public void setMessageLevel(String level) {
        // Names are matched case-insensitively. An unknown name throws IllegalArgumentException
        // from valueOf.
        setMessageLevel(MsgLevel.valueOf(level.toUpperCase()));
    }

    public void setSanityLevel(SanityLevel l) {
        sanityLevel.putInt(0, l.level());
    }

    public void setSanityLevel(String level) {
        setSanityLevel(SanityLevel.valueOf(level.toUpperCase()));
    }

    /**
     * The first entry of names is the primary name, and the rest are aliases.
     */
    public String getName() {
        return names[0];
    }

    public Collection<String> getAliases() {
        return Arrays.asList(names);
    }

    @Override
    public boolean equals(Object obj) {
        // Two modules are equal when they share a native handle. hashCode is not overridden to
        // match.
        if (super.equals(obj))
            return true;
        if (obj instanceof NativeLogModule) {
            NativeLogModule other = (NativeLogModule)obj;
            return other.handle == handle;
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(names[0]);
        if (names.length > 1) {
            buf.append('(');
            for (int i = 1; i < names.length; i++) {
                buf.append(names[i]).append(',');
            }
            // Removes the comma after the last alias, e.g. "A(b,c)=[INFO,NONE]".
            buf.setLength(buf.length() - 1);
            buf.append(')');
        }
        buf.append("=[").append(getMessageLevel()).append(',').append(getSanityLevel()).append(']');
        return buf.toString();
    }

    /**
     * Returns the names of all the Message Logs in this JVM.
     * The current level of each can be checked by using the {@link #getModule(String)} method to retrieve
     * the corresponding NativeLogModule.
     *
     * @return the names (as a Collection of Strings).
     */
    public static Collection<String> getModuleNames() {
        return Arrays.asList(getModuleNames0());
    }

    private static native String[] getModuleNames0();

    static boolean canDoNativeLogging() {
        return canDoNativeLogging;
    }

    /**
     * Returns the NativeLogModule given one of its names.
     * @param name the module, for example "CG"
     * @return the corresponding native log module, or null if native logging is unavailable
     * @throws IllegalArgumentException if no such module was found
     * @see #getAllModules()
     */
    public static NativeLogModule getModule(String name) throws IllegalArgumentException {
        if (!canDoNativeLogging)
            return null;
        // Guards the lazily created map, so each module is cached once under all its names.
        synchronized (NativeLogModule.class) {
            NativeLogModule m = null;
            if (moduleMap != null) {
                m = moduleMap.get(name);
                if (m != null)
                    return m;
            }
            // The cache is checked first, and only a miss asks native code. The result is
            // registered under every alias, so later lookups by any name return the same instance.
            m = getModule0(name);
            if (moduleMap == null)
                moduleMap = new HashMap<String, NativeLogModule>();
            for (String s : m.names)
                moduleMap.put(s, m);
            return m;
        }
    }

    /**
     * Returns all the NativeLogModules.
     * @return the collection of current log modules
     */
    public static Collection<NativeLogModule> getAllModules() {
        synchronized (NativeLogModule.class) {
            // The list is built once on first call. Modules that appear later are not added.
            if (modules == null) {
                String[] names = getModuleNames0();
                modules = new ArrayList<NativeLogModule>(names.length);
                for (String s : names) {
                    NativeLogModule m = getModule(s);
                    modules.add(m);
                }
            }
            return Collections.unmodifiableCollection(modules);
        }
    }

    private static native NativeLogModule getModule0(String name);
    private static native void initIDs();
    static native void output(long handle, int level, String str);
}
