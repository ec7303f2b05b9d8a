package bea.jmapi;

import com.bea.jvm.NotAvailableException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jdk.internal.module.Modules;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Profiles one method or constructor by bytecode instrumentation. Each call adds one to the
 * member's MethodProfileData slot, and with timing the time spent is added to another slot.
 * The class is redefined from its original bytes with every profiled member of that class.
 * Several entries on one member each get their own counting.
 */
final class BCMethodProf {
    /**
     * The injected calls target static methods of MethodProfileData, named by this internal name.
     */
    private static final String DATA = Type.getInternalName(MethodProfileData.class);

    /** The members of each class that are instrumented now. */
    private static final Map<Class<?>, List<BCMethodProf>> instrumented = new WeakHashMap<Class<?>, List<BCMethodProf>>();

    private final JVMImpl jvm;
    private final Class<?> owner;
    private final String name;
    private final String descriptor;

    /**
     * These flags only say what the next update instruments. A disabled member keeps writing its
     * slot until update redefines the class and frees the slot.
     */
    private boolean counting;
    private boolean timing;
    /**
     * -1 means no slot is held. A slot once taken is reused on re-enable until update releases it.
     */
    private int invocationSlot = -1;
    private int timingSlot = -1;

    private BCMethodProf(JVMImpl jvm, Class<?> owner, String name, String descriptor) {
	this.jvm = jvm;
	this.owner = owner;
	this.name = name;
	this.descriptor = descriptor;
    }

    static BCMethodProf forMethod(JVMImpl jvm, Method m) {
	return new BCMethodProf(jvm, m.getDeclaringClass(), m.getName(), Type.getMethodDescriptor(m));
    }

    static BCMethodProf forConstructor(JVMImpl jvm, Constructor<?> c) {
	return new BCMethodProf(jvm, c.getDeclaringClass(), "<init>", Type.getConstructorDescriptor(c));
    }

    /**
     * Takes effect only at the next update, which redefines the class.
     */
    synchronized void enableInvocationCount() {
	counting = true;
	if (invocationSlot < 0)
	    invocationSlot = MethodProfileData.newEntry();
    }

    synchronized void disableInvocationCount() {
	counting = false;
    }

    synchronized void enableTiming() {
	timing = true;
	if (timingSlot < 0)
	    timingSlot = MethodProfileData.newEntry();
    }

    synchronized void disableTiming() {
	timing = false;
    }

    /**
     * Reads 0 once update has released the slot, not the last count.
     */
    synchronized long getInvocationCount() {
	return invocationSlot < 0 ? 0 : MethodProfileData.get(invocationSlot);
    }

    /**
     * The time spent, in counter ticks.
     */
    synchronized long getTiming() {
	return timingSlot < 0 ? 0 : MethodProfileData.get(timingSlot);
    }

    /**
     * Redefines the class with the instrumentation now enabled, then frees the slots no longer
     * written to.
     */
    void update() throws NotAvailableException {
	// Every update of one class rebuilds its member list and redefines it, so members of one class
	// must not do this at the same time.
	synchronized (instrumented) {
	    List<BCMethodProf> members = instrumented.get(owner);
	    if (members == null)
		members = new ArrayList<BCMethodProf>();
	    // Removing and then re-adding keeps one entry per profiler. Removal matches by identity,
	    // because equals is not overridden.
	    members.remove(this);
	    if (counting || timing)
		members.add(this);
	    // Instrumentation always starts from the original class file, so earlier injections are
	    // not stacked. Every member still enabled is woven in again.
	    byte[] bytes = instrument(originalBytes(), members);
	    // The instrumented code calls MethodProfileData, which is on the boot class path
	    // (run.args): a class of a named module, such as the JDK's, must read its module.
	    Modules.addReads(owner.getModule(), MethodProfileData.class.getModule());
	    jvm.getClassLibrary().redefineClass(owner, bytes, 0, bytes.length);
	    // An empty list drops the owner, so the weak map keeps nothing for classes no longer
	    // profiled.
	    if (members.isEmpty())
		instrumented.remove(owner);
	    else
		instrumented.put(owner, members);
	}
	// Slots are freed only after the class stops writing them. Freeing them first could let a
	// newly issued slot collect this member's calls.
	synchronized (this) {
	    if (!counting && invocationSlot >= 0) {
		MethodProfileData.release(invocationSlot);
		invocationSlot = -1;
	    }
	    if (!timing && timingSlot >= 0) {
		MethodProfileData.release(timingSlot);
		timingSlot = -1;
	    }
	}
    }

    /**
     * A null loader means a boot class, whose file is looked up through the system loader. When no
     * resource is found, this throws NotAvailableException.
     */
    private byte[] originalBytes() {
	// For example, a.B$C becomes a/B$C.class.
	String path = owner.getName().replace('.', '/') + ".class";
	ClassLoader loader = owner.getClassLoader();
	try (InputStream in = loader != null ? loader.getResourceAsStream(path)
		 : ClassLoader.getSystemResourceAsStream(path)) {
	    if (in == null)
		throw new NotAvailableException("No class file for " + owner.getName());
	    return in.readAllBytes();
	} catch (IOException e) {
	    throw new NotAvailableException(e.toString());
	}
    }

    /**
     * Passing the reader to the writer lets unchanged methods be copied as they are. COMPUTE_MAXS
     * sizes the stack for the injected calls. newLocal in AdviceAdapter needs expanded frames.
     */
    private static byte[] instrument(byte[] original, final List<BCMethodProf> members) {
	ClassReader reader = new ClassReader(original);
	ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
	reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
		public MethodVisitor visitMethod(int access, String name, String desc,
						 String signature, String[] exceptions) {
		    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		    // every member profiled on this method counts, each in its own slots
		    for (BCMethodProf p : members) {
			// Matching by name and descriptor tells overloads apart. Each match wraps the previous
			// visitor, so several entries on one member each inject their own calls.
			if (p.name.equals(name) && p.descriptor.equals(desc))
			    mv = p.adapter(mv, access, name, desc);
		    }
		    return mv;
		}
	    }, ClassReader.EXPAND_FRAMES);
	return writer.toByteArray();
    }

    private synchronized MethodVisitor adapter(MethodVisitor mv, int access, String name, String desc) {
	// The slots are read under this lock, so the generated code keeps the values of this moment. A
	// disabled kind gets -1 and no call.
	final int countAt = counting ? invocationSlot : -1;
	final int timeAt = timing ? timingSlot : -1;
	return new AdviceAdapter(Opcodes.ASM9, mv, access, name, desc) {
		private int start;

		// In a constructor this runs after the super or this call, so a call that fails there is
		// not counted.
		protected void onMethodEnter() {
		    if (countAt >= 0) {
			push(countAt);
			visitMethodInsn(INVOKESTATIC, DATA, "invoke", "(I)V", false);
		    }
		    if (timeAt >= 0) {
			visitMethodInsn(INVOKESTATIC, DATA, "time", "()J", false);
			// newLocal takes a fresh long slot that none of the method's own locals use.
			start = newLocal(Type.LONG_TYPE);
			storeLocal(start);
		    }
		}

		// Runs before each return and each athrow in this method. An exception passing up from a
		// callee does not reach it, so that call adds no time.
		protected void onMethodExit(int opcode) {
		    if (timeAt >= 0) {
			push(timeAt);
			loadLocal(start);
			// Passes the slot and the start value that time() returned on entry.
			visitMethodInsn(INVOKESTATIC, DATA, "timing", "(IJ)V", false);
		    }
		}
	    };
    }
}
