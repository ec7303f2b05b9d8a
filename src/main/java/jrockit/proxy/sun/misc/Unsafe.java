/*
 * Implements the sun.misc.Unsafe operations on top of the VM's Memory, Reflect, Classes, Locks and
 * Allocator helpers. The field accessors take an object and an offset. A StaticFieldBase, obtained
 * from staticFieldBase, turns the offset into an absolute address by adding the declaring class's
 * static-variable base. Any other object goes straight to Memory with the offset. Offsets come
 * from staticFieldOffset or objectFieldOffset, so to reach a static field a caller gets both a
 * base and an offset before reading or writing. Raw-address access, native memory, class
 * definition, locking, parking and compare-and-swap delegate to the VM helpers.
 */
package jrockit.proxy.sun.misc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import jrockit.annotations.ForceInline;
import jrockit.annotations.Internal;
import jrockit.vm.Allocator;
import jrockit.vm.Classes;
import jrockit.vm.ExceptionHandler;
import jrockit.vm.Locks;
import jrockit.vm.Memory;
import jrockit.vm.Reflect;

import sun.reflect.Reflection;

/**
 * Internal JRockit class suppoting sun.misc.Unsafe.
 */
@Internal
public final class Unsafe {

    public static final int INVALID_FIELD_OFFSET = -1;
    
    private Unsafe() {
    }
    
    private static void registerNatives() {
        // Intentionally empty.
    }
    
    /**
     * Turns a static-field offset into an absolute address by adding the class's static-variable
     * base; with base 4096 and offset 16 the result is 4112.
     */
    @ForceInline
    private long staticAddress(StaticFieldBase base, long offset) {
        return base.base + offset;
    }
    
    /**
     * Every object-and-offset accessor below follows this pattern: a StaticFieldBase is resolved
     * to an absolute address and passed with a null object, while any other object, including
     * null, goes to Memory with the offset unchanged.
     */
    public int getInt(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getInt(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getInt(o, offset);
        }
    }

    /**
     * The volatile variants route the same way and differ only in calling Memory's volatile
     * accessor.
     */
    public int getIntVolatile(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getIntVolatile(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getIntVolatile(o, offset);
        }
    }

    public void putInt(Object o, long offset, int x) {
        if (o instanceof StaticFieldBase) {
            Memory.setInt(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setInt(o, offset, x);
        }
    }

    public void putIntVolatile(Object o, long offset, int x) {
        if (o instanceof StaticFieldBase) {
            Memory.setIntVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setIntVolatile(o, offset, x);
        }
    }

    public Object getObject(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getObject(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getObject(o, offset);
        }
    }

    public Object getObjectVolatile(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getObjectVolatile(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getObjectVolatile(o, offset);
        }
    }

    /**
     * Unlike the primitive stores, object stores on a static field pass the declaring class as the
     * object alongside the absolute address, rather than null.
     */
    public void putObject(Object o, long offset, Object x) {
        if (o instanceof StaticFieldBase) {
            Memory.setObject(((StaticFieldBase)o).target, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setObject(o, offset, x);
        }
    }

    public void putObjectVolatile(Object o, long offset, Object x) {
        if (o instanceof StaticFieldBase) {
            Memory.setObjectVolatile(((StaticFieldBase)o).target, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setObjectVolatile(o, offset, x);
        }
    }

    public boolean getBoolean(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getBoolean(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getBoolean(o, offset);
        }
    }

    public boolean getBooleanVolatile(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getBooleanVolatile(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getBooleanVolatile(o, offset);
        }
    }

    public void putBoolean(Object o, long offset, boolean x) {
        if (o instanceof StaticFieldBase) {
            Memory.setBoolean(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setBoolean(o, offset, x);
        }
    }

    public void putBooleanVolatile(Object o, long offset, boolean x) {
        if (o instanceof StaticFieldBase) {
            Memory.setBooleanVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setBooleanVolatile(o, offset, x);
        }
    }

    public byte getByte(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getByte(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getByte(o, offset);
        }
    }

    public byte getByteVolatile(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getByteVolatile(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getByteVolatile(o, offset);
        }
    }

    public void putByte(Object o, long offset, byte x) {
        if (o instanceof StaticFieldBase) {
            Memory.setByte(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setByte(o, offset, x);
        }
    }

    public void putByteVolatile(Object o, long offset, byte x) {
        if (o instanceof StaticFieldBase) {
            Memory.setByteVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setByteVolatile(o, offset, x);
        }
    }

    public short getShort(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getShort(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getShort(o, offset);
        }
    }

    public short getShortVolatile(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getShortVolatile(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getShortVolatile(o, offset);
        }
    }

    public void putShort(Object o, long offset, short x) {
        if (o instanceof StaticFieldBase) {
            Memory.setShort(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setShort(o, offset, x);
        }
    }

    public void putShortVolatile(Object o, long offset, short x) {
        if (o instanceof StaticFieldBase) {
            Memory.setShortVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setShortVolatile(o, offset, x);
        }
    }

    public char getChar(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getChar(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getChar(o, offset);
        }
    }

    public char getCharVolatile(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getCharVolatile(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getCharVolatile(o, offset);
        }
    }

    public void putChar(Object o, long offset, char x) {
        if (o instanceof StaticFieldBase) {
            Memory.setChar(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setChar(o, offset, x);
        }
    }

    public void putCharVolatile(Object o, long offset, char x) {
        if (o instanceof StaticFieldBase) {
            Memory.setCharVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setCharVolatile(o, offset, x);
        }
    }

    public long getLong(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getLong(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getLong(o, offset);
        }
    }

    public long getLongVolatile(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getLongVolatile(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getLongVolatile(o, offset);
        }
    }

    public void putLong(Object o, long offset, long x) {
        if (o instanceof StaticFieldBase) {
            Memory.setLong(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setLong(o, offset, x);
        }
    }

    public void putLongVolatile(Object o, long offset, long x) {
        if (o instanceof StaticFieldBase) {
            Memory.setLongVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setLongVolatile(o, offset, x);
        }
    }

    public float getFloat(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getFloat(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getFloat(o, offset);
        }
    }

    public float getFloatVolatile(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getFloatVolatile(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getFloatVolatile(o, offset);
        }
    }

    public void putFloat(Object o, long offset, float x) {
        if (o instanceof StaticFieldBase) {
            Memory.setFloat(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setFloat(o, offset, x);
        }
    }

    public void putFloatVolatile(Object o, long offset, float x) {
        if (o instanceof StaticFieldBase) {
            Memory.setFloatVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setFloatVolatile(o, offset, x);
        }
    }

    public double getDouble(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getDouble(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getDouble(o, offset);
        }
    }

    public double getDoubleVolatile(Object o, long offset) {
        if (o instanceof StaticFieldBase) {
            return Memory.getDoubleVolatile(null, staticAddress((StaticFieldBase)o, offset));
        } else {
            return Memory.getDoubleVolatile(o, offset);
        }
    }

    public void putDouble(Object o, long offset, double x) {
        if (o instanceof StaticFieldBase) {
            Memory.setDouble(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setDouble(o, offset, x);
        }
    }

    public void putDoubleVolatile(Object o, long offset, double x) {
        if (o instanceof StaticFieldBase) {
            Memory.setDoubleVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
        } else {
            Memory.setDoubleVolatile(o, offset, x);
        }
    }

    /**
     * These overloads take only an absolute address with no base object, so there is no
     * StaticFieldBase resolution.
     */
    public byte   getByte(long offset) {
        return Memory.getByte(offset);
    }

    public void   putByte(long offset, byte x) {
        Memory.setByte(offset, x);
    }

    public boolean getBoolean(long offset) {
        return Memory.getBoolean(offset);
    }

    public void putBoolean(long offset, boolean x) {
        Memory.setBoolean(offset, x);
    }
    
    public short  getShort(long offset) {
        return Memory.getShort(offset);
    }
    
    public void   putShort(long offset, short x) {
        Memory.setShort(offset, x);
    }
    
    public char   getChar(long offset) {
        return Memory.getChar(offset);
    }
    
    public void   putChar(long offset, char x) {
        Memory.setChar(offset, x);
    }

    public int    getInt(long offset) {
        return Memory.getInt(offset);
    }
    
    public void   putInt(long offset, int x) {
        Memory.setInt(offset, x);
    }

    public float getFloat(long offset) {
        return Memory.getFloat(offset);
    }

    public void putFloat(long offset, float x) {
        Memory.setFloat(offset, x);
    }

    public double getDouble(long offset) {
        return Memory.getDouble(offset);
    }

    public void putDouble(long offset, double x) {
        Memory.setDouble(offset, x);
    }

    public long   getLong(long offset) {
        return Memory.getLong(offset);
    }
    
    public void   putLong(long offset, long x) {
        Memory.setLong(offset, x);
    }
 
    public long   getAddress(long offset) {
        return Memory.getAddress(offset);
    }
    
    public void   putAddress(long offset, long x) {
        Memory.setAddress(offset, x);
    }
    
    /**
     * Allocation, reallocation and freeing go straight to Memory; the returned address is the kind
     * the raw-address accessors above take.
     */
    public long   allocateMemory(long size) {
        return Memory.allocateMemory(size);
    }
    
    public long   reallocateMemory(long address, long size) {
        return Memory.reallocateMemory(address, size);
    }
    
    /**
     * Memory.setMemory takes the fill byte before the size, so the last two arguments are swapped
     * here.
     */
    public void   setMemory(long address, long size, byte value) {
        Memory.setMemory(address, value, size);
    }
    
    /**
     * Each side becomes an absolute address, a StaticFieldBase through its static base and any
     * other object through Memory.objectAsAddress plus the offset, and the copy then runs on raw
     * addresses.
     */
    public void   copyMemory(Object srcBase, long srcOffset, Object destBase, 
                             long destOffset, long size) {
        long src;
        if (srcBase instanceof StaticFieldBase) {
            src = staticAddress((StaticFieldBase)srcBase, srcOffset);
        } else {
            src = Memory.objectAsAddress(srcBase) + srcOffset;
        }
        long dest;
        if (destBase instanceof StaticFieldBase) {
            dest = staticAddress((StaticFieldBase)destBase, destOffset);
        } else {
            dest = Memory.objectAsAddress(destBase) + destOffset;
        }
        // Memory.copyMemory takes the destination first, so dest precedes src here; the long-only
        // overload below makes the same swap.
        Memory.copyMemory(dest, src, size);
    }
    
    public void   copyMemory(long src, long dest, long size) {
        Memory.copyMemory(dest, src, size);
    }
    
    public void   freeMemory(long address) {
        Memory.freeMemory(address);
    }

    @Deprecated
    public int    fieldOffset(Field f) {
        throw new InternalError();
    }
    
    /**
     * Serves as the base object for static fields. It records the declaring class, which object
     * stores use as their target, and the address of that class's static variables, read once when
     * the wrapper is built.
     */
    @Internal
    private static final class StaticFieldBase {
        public final Class target;
        public final long base;
        
        public StaticFieldBase(Class target) {
            super();
            this.target = target;
            base = Reflect.IClass.getStatVars(target);
        }
    }
    
    /**
     * Builds a new wrapper on every call with no caching; the accessors recognise it only by its
     * type, never by identity.
     */
    @Deprecated
    public Object staticFieldBase(Class c) {
        return new StaticFieldBase(c);
    }
    
    /**
     * Static and instance offsets come from the same lookup; a static offset becomes an address
     * only when the accessors add it to a StaticFieldBase base.
     */
    public long staticFieldOffset(Field f) {
        return Reflect.getFieldOffset(f);
    }
    
    public long objectFieldOffset(Field f) {
        return Reflect.getFieldOffset(f);
    }
    
    /**
     * Returns a base that the accessors resolve against the static variables
     * of the field's declaring class.
     */
    public Object staticFieldBase(Field f) {
        return staticFieldBase(f.getDeclaringClass());
    }
    
    public void   ensureClassInitialized(Class c) {
        Reflect.IClass.ensureInitialized(c);
    }

    /**
     * The class argument is not inspected: every array type gets the same header size as its base
     * offset, and null is not rejected here.
     */
    public int    arrayBaseOffset(Class arrayClass) {
        return Memory.arrayHeaderSize();
    }

    /**
     * Rejects null with NullPointerException and non-array classes with IllegalArgumentException,
     * then returns the instance size the VM records for the array class as the per-element stride.
     */
    public int    arrayIndexScale(Class arrayClass) {
        if (arrayClass == null) {
            throw new NullPointerException();
        }
        if (!arrayClass.isArray()) {
            throw new IllegalArgumentException();
        }
        return Reflect.IClass.getInstanceSize(arrayClass);
    }

    public int    addressSize() {
        return Memory.addressSize();
    }
    
    public int    pageSize() {
        return Memory.pageSize();
    }

    /**
     * Defines the class in the given loader and domain, passing null as the last argument of
     * Classes.defineClass.
     */
    public Class  defineClass(String name, byte[] data, int offset, int length, 
                              ClassLoader loader, ProtectionDomain domain) {
        return Classes.defineClass(loader, name, data, offset, length, domain, null);
    }

    /**
     * Depth 2 in Reflection.getCallerClass skips Reflection and this method, giving the class that
     * called defineClass; that class's loader and protection domain are used for the new class.
     */
    public Class  defineClass(String name, byte[] data, int offset, int length) {
        Class caller = Reflection.getCallerClass(2);
        return defineClass(name, data, offset, length, caller.getClassLoader(), caller.getProtectionDomain());
    }
    
    /**
     * Abstract types, interfaces included, and primitive types are refused with an
     * InstantiationException carrying the class name; any other class goes to
     * Allocator.allocObject. A null class fails on getModifiers with NullPointerException.
     */
    public Object allocateInstance(Class klass) throws InstantiationException {
        if (Modifier.isAbstract(klass.getModifiers()) || klass.isPrimitive()) {
            throw new InstantiationException(klass.getName());
        }
        return Allocator.allocObject(klass);
    }

    /**
     * Enter and exit each map to a single Locks call with no surrounding synchronized block, so
     * the caller must issue them as a pair itself.
     */
    public void   monitorEnter(Object o) {
        Locks.monitorEnterUnmatched(o);
    }

    public void   monitorExit(Object o) {
        Locks.monitorExitUnmatched(o);
    }

    public boolean tryMonitorEnter(Object o) {
        throw new InternalError();
    }

    /**
     * Hands the throwable to ExceptionHandler; this method declares no throws clause, so callers
     * can raise any Throwable through it.
     */
    public void   throwException(Throwable e) {
        ExceptionHandler.throwException(e);
    }

    /**
     * Treats the result of Memory.cas as the value found before the attempt, so success means that
     * value equals expected; for objects the test is reference identity. Example: if the field
     * holds 5, compareAndSwapInt(o, off, 5, 7) sees 5 and returns true, while expected 6 also sees
     * 5 and returns false. None of the three methods resolves a StaticFieldBase.
     */
    public final boolean compareAndSwapObject(Object o, long offset, Object expected, Object x) {
        return Memory.cas(o, offset, expected, x) == expected;
    }

    public final boolean compareAndSwapInt(Object o, long offset, int expected, int x) {
        return Memory.cas(o, offset, expected, x) == expected;
    }

    public final boolean compareAndSwapLong(Object o, long offset, long expected, long x) {
        return Memory.cas(o, offset, expected, x) == expected;
    }

    /**
     * Ordered stores reuse the volatile paths, so they inherit the StaticFieldBase handling and
     * give volatile ordering, which is at least as strong as ordered.
     */
    public void putOrderedObject(Object o, long offset, Object x) {
        putObjectVolatile(o, offset, x);
    }

    public void putOrderedInt(Object o, long offset, int x) {
        putIntVolatile(o, offset, x);
    }

    public void putOrderedLong(Object o, long offset, long x) {
        putLongVolatile(o, offset, x);
    }

    public void unpark(Object thread) {
        Locks.unpark(thread);
    }

    /**
     * isAbsolute and time pass through to Locks unchanged.
     */
    public void park(boolean isAbsolute, long time) {
        Locks.park (isAbsolute, time);
    }

    /**
     * Passes the caller's array and count to the VM runtime and returns its result unchanged.
     */
    public int getLoadAverage(double[] loadavg, int nelems) {
        return jrockit.vm.Runtime.getLoadAverage(loadavg, nelems);
    }
}
