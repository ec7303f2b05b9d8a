package jrockit.vm;

import jrockit.annotations.Internal;
import jrockit.annotations.ThrowCycle;

/**
<code>RNI</code> holds the native entry points used by the VM, such as
switching between Java and the VM, generating code on demand,
calling between Java and C, and the helpers used for type checks
and call profiling.
**/
@Internal
public final class RNI {

	private RNI() {
	}

	// -----------------------------------------------------
	//                   JAVA / VM SWITCHING
	// -----------------------------------------------------

	public static final native void transitToJava( long ntvId );

	public static final native void transitToJavaFromDbgEvent( long ntvId );

	public static final native void transitToJava_pd( long ntvId );

	public static final native void transitFromJava_pd( long ntvId );

	public static final native void stackBang();

	private static final native void virtualTrampoline();

	private static final native void fixedTrampoline();

	private static final native void virtualStub();

	private static final native void c2java( long r, long arg, long codeHandle, long stubAddr, long idx );

	@ThrowCycle
	private static final native void contextMarker();

	@ThrowCycle
	private static final native void callMarker();

	@ThrowCycle
	private static final native void debuggerEvent();

	// -----------------------------------------------------
	//                    CODE GENERATION
	// -----------------------------------------------------

	private static final native void initializeClass( long classBlk );

	private static final native long generateVirtualCode( Object thisRef, long dyn, long idx );

	private static final native long generateFixedCode( long cb_ );

	static final native void jvmtiVMObjectAlloc( Object o );

	static final native void jfrMonitorEnter( long ref, long jref, int classId, Object classObj );

	static final native long counterTime();

	/**
	 * Throws ClassCastException naming the target class when the source class block is not
	 * assignable to it.
	 */
	private static final void typeCheck( long dstCb, long srcCb ) {
		if ( !Reflect.IClassBlock.isAssignable( srcCb, dstCb ) ) {
			throw new ClassCastException( Reflect.IClassBlock.getClass( dstCb ).getName() );
		}
	}

	/**
	 * Same check as typeCheck but reports IncompatibleClassChangeError instead.
	 */
	private static final void typeCheckSpecial( long dstCb, long srcCb ) {
		if ( !Reflect.IClassBlock.isAssignable( srcCb, dstCb ) ) {
			throw new IncompatibleClassChangeError( Reflect.IClassBlock.getClass( dstCb ).getName() );
		}
	}

	// -----------------------------------------------------
	//                      CALL ROUTINES
	// -----------------------------------------------------
	private static native void bridgeCall();

	/**
	 * The profile table holds MAX int state slots, followed by MAX int
	 * counters and a single overflow counter used when all slots are taken.
	 */
	private static void callProfilerHelper( int state, long prof, int MAX ) {

		// The table is laid out as MAX state ints at prof, MAX counters at len, then one overflow
		// int at extra; with MAX = 4 those start at prof, prof+16 and prof+32.
		long len = prof + MAX * 4;
		long extra = len + MAX * 4;

		int i = 0;
		// A zero state marks a free slot, so a state of zero can never be stored and would always
		// claim the first empty slot.
		for ( i = 0; i < MAX * 4; i += 4 ) {
			// Slots fill in order and are never cleared, so the first zero means no later slot
			// holds this state and it can be claimed.
			if ( Memory.getInt( prof, i ) == 0 ) {
				Memory.setInt( prof, i, state );
				Memory.setInt( len, i, 1 );
				return;
			} else if ( Memory.getInt( prof, i ) == state ) {
				Memory.setInt( len, i, Memory.getInt( len, i ) + 1 );
				return;
			}
		}

		// Reached only when every slot holds some other state; such calls are counted together,
		// not per state.
		int ei = Memory.getInt( extra, 0L );
		ei++;
		Memory.setInt( extra, 0L, ei );
	}

}
