/*
 * Gives Java code direct access to the VM's class structures by reading raw memory at offsets
 * returned by the native offset(int), and builds type checks, reflection and clone helpers on
 * those reads. IClassBlock works on class-block addresses and IClass on class IDs and Class
 * objects, and the two convert through getCB and getID. The assignability checks used by
 * checkArrayStore, argument checking and invocation all end in IClassBlock's table lookups.
 * IZStream and IZipEntry read fields of native stream and zip-entry structures in the same way.
 */
package jrockit.vm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import jrockit.annotations.ImmutableLoad;
import jrockit.annotations.Internal;
import jrockit.annotations.NoSafePoint;
import jrockit.annotations.ThrowCycle;

/**
 * Contains various methods which deal with the VM's internal data
 * structures, such as classes and fields. In general these routines
 * should be wrapped by <code>java.lang.Class</code>,
 * <code>java.lang.reflect.Field</code>, etc, but in some cases it is
 * useful to manipulate structures directly from Java code.
 *
 * This class contains the native routine {@link #offset(int)} for
 * querying field offsets. The accessors contained within depend
 * on this routine.
 */
public class Reflect {

	private Reflect() {
	}

	public static native int offset( int field );

	/**
	 * Returns the array unchanged when val may be stored in it, and throws ArrayStoreException
	 * otherwise; a null val is always accepted without reading any class data.
	 */
	public static Object checkArrayStore( Object array, Object val ) {
		if ( val != null ) {
			// The array's own class block is not compared: its inner block is the element type
			// that each value is checked against.
			long valCb = IClassBlock.getCB( val );
			long arrCb = IClassBlock.getInnerCB( IClassBlock.getCB( array ) );
			boolean valid;

			// An exact class-block match needs no type dispatch.
			if ( valCb == arrCb ) {
				return array;
			}

			// Types 1, 2 and 3 go to the normal, interface and array checks; any other element
			// type accepts the store.
			switch ( IClassBlock.getJlcType( arrCb ) ) {
			case 1:
				valid = IClassBlock.isAssignableNormal( arrCb, valCb );
				break;

			case 2:
				valid = IClassBlock.isAssignableInterface( arrCb, valCb );
				break;

			case 3:
				valid = IClassBlock.isAssignableArray( arrCb, valCb );
				break;

			default:
				valid = true;
			}

			if ( !valid ) {
				throw new ArrayStoreException( "Cannot store " + val.getClass().getName() + " in "
						+ array.getClass().getName() );
			}
		}
		return array;
	}

	// -------------------------------------------------------------

	public static native long getFieldOffset( Field f );

	public static native void markFieldInitialized( long rfleld );

	/**
	 * Accessors keyed by class-block address, which holds the type code, the element (inner)
	 * block, the hierarchy height and the supertype tables used by the isAssignable family.
	 */
	public static class IClassBlock {

		@ImmutableLoad
		public static native long getCB( Object k );

		@ImmutableLoad
		public static long getCB( Class k ) {
			// Goes from the Class object to its class ID and then reads the block address stored
			// there, so it matches getCB(long) on the same ID.
			return getCB( IClass.getID( k ) );
		}

		@ImmutableLoad
		public static long getCB( long classID ) {
			return Memory.getAddress( classID, offset( 517 ) );
		}

		// ----------------------------------------------------------
		// ID/Class access
		// ----------------------------------------------------------

		@ImmutableLoad
		public static long getClassID( long cb ) {
			// The inverse of getCB(long): a block stores its class ID, so getClass can reach the
			// Class object in two reads.
			return Memory.getAddress( cb, offset( 256 ) );
		}

		@ImmutableLoad
		public static Class getClass( long cb ) {
			return IClass.get( getClassID( cb ) );
		}

		// ----------------------------------------------------------
		//	JlcType
		// ----------------------------------------------------------

		@ImmutableLoad
		public static int getJlcType( long cb ) {
			// Reads the type code from the class block; IClass.getJlcType reads a separate field
			// from the class ID.
			return Memory.getInt( cb, offset( 266 ) );
		}

		@ImmutableLoad
		public static int getJlcType( Object obj ) {
			return getJlcType( getCB( obj ) );
		}

		// ----------------------------------------------------------
		// Inner
		// ----------------------------------------------------------

		@ImmutableLoad
		public static long getInnerCB( long cb ) {
			// For a block of type 3 this is the element block, which checkArrayStore and
			// isAssignableArray walk one dimension at a time.
			return Memory.getAddress( cb, offset( 257 ) );
		}

		@ImmutableLoad
		public static long getInnerCB( Object obj ) {
			return getInnerCB( getCB( obj ) );
		}

		@ImmutableLoad
		public static long getInnerCB( Class k ) {
			return getInnerCB( getCB( k ) );
		}

		@ImmutableLoad
		public static int getInnerJlcType( long cb ) {
			return getJlcType( getInnerCB( cb ) );
		}

		@ImmutableLoad
		public static int getInnerJlcType( Object obj ) {
			return getJlcType( getInnerCB( obj ) );
		}

		// ----------------------------------------------------------
		// ID-less calls
		// ----------------------------------------------------------

		@ImmutableLoad
		public static boolean isArray( long cb ) {
			return getJlcType( cb ) == 3;
		}

		@ImmutableLoad
		public static boolean isArray( Object obj ) {
			return getJlcType( getCB( obj ) ) == 3;
		}

		// ----------------------------------------------------------
		// Class tools
		// ----------------------------------------------------------

		@ImmutableLoad
		public static int getTGClassHeight( long cb_ ) {
			// Depth in the class hierarchy; isAssignableNormal treats height 0 as matching every
			// non-primitive block and uses the height to index the supertype table.
			return Memory.getInt( cb_, offset( 264 ) );
		}

		/**
		 * Checks if the classblock described by baseCb_ is a base class to the
		 * classblock described by extCb_. Neither should be arrays,
		 * primitives or interfaces (use the equivalence operator to compare
		 * them if they should be equal, do not call this for interfaces.)
		 */

		public static boolean isAssignableNormal( long baseCb_, long extCb_ ) {
			// Identity is tested first, so two equal primitive blocks still match despite the type
			// check that follows.
			if ( baseCb_ == extCb_ ) {
				return true;
			} else if ( getJlcType( extCb_ ) < 1 ) {
				return false;
			}

			int sh = getTGClassHeight( baseCb_ );
			int h = getTGClassHeight( extCb_ );

			// The height-0 block accepts any non-primitive block.
			if ( sh == 0 ) // OBJECT_CLASS
			{
				return true;
			} else if ( sh > h ) {
				return false;
			}

			// Supertypes at heights 0 to 7 sit inline in the block, eight bytes each, and deeper
			// ones live in a separate table whose address is stored in the block. For sh = 3 the
			// read is at offset(261) + 24; for sh = 10 it is byte 16 of the outboard table.
			if ( sh < 8 ) {
				return Memory.getAddress( extCb_, offset( 261 ) + sh * 8 ) == baseCb_;
			} else {
				return Memory.getAddress( Memory.getAddress( extCb_,
						offset( 262 ) ), ( ( sh - 8 ) * 8 ) ) == baseCb_;
			}
		}

		/**
		 * Checks whether a block of valCb_ may be used where arrCb_ is expected, comparing element
		 * types when both are arrays.
		 */
		public static boolean isAssignableArray( long arrCb_, long valCb_ ) {
			if ( arrCb_ == valCb_ ) {
				return true;
			}

			int acb = getJlcType( arrCb_ );
			int vcb = getJlcType( valCb_ );

			// Strip array dimensions as long as both sides are arrays
			while ( acb == 3 && vcb == 3 ) {
				arrCb_ = getInnerCB( arrCb_ );
				valCb_ = getInnerCB( valCb_ );
				acb = getJlcType( arrCb_ );
				vcb = getJlcType( valCb_ );
			}

			// Once neither side is an array, the element types are compared: non-positive codes
			// must be equal, interfaces use the interface check and the rest use the hierarchy
			// check.
			if ( ( acb != 3 ) && ( vcb != 3 ) ) {
				if ( acb < 1 ) {
					return acb == vcb;
				} else if ( acb == 2 ) {
					return isAssignableInterface( arrCb_, valCb_ );
				} else {
					return isAssignableNormal( arrCb_, valCb_ );
				}
			} else {
				// Here exactly one side is still an array, and it passes only when the target is a
				// type-1 block at height 0.
				return ( acb == 1 ) && getTGClassHeight( arrCb_ ) == 0;
			}
		}

		public static boolean isAssignable( long acb, Object obj ) {
			return isAssignable( acb, getCB( obj ) );
		}

		@NoSafePoint
		public static boolean isAssignableInterface( long obj_id, long class_id ) {
			if ( obj_id == class_id ) {
				return true;
			} else if ( getJlcType( class_id ) < 1 ) {
				return false;
			} else {
				int vtable = Memory.getInt( obj_id, offset( 265 ) );
				return obj_id == Memory.getAddress( Memory.getAddress( class_id, offset( 259 ) ), ( vtable * 8 ) );
			}
		}

		/**
		 * Dispatches on the left-hand type code; for normal, interface and array targets a
		 * right-hand code below 1 is rejected, and any other target matches only an equal type
		 * code.
		 */
		public static boolean isAssignable( long lhs, long rhs ) {
			if ( lhs == rhs ) {
				return true;
			}

			int l = getJlcType( lhs );
			int r = getJlcType( rhs );

			switch ( l ) {
			case 1:
				return r < 1 ? false : isAssignableNormal( lhs, rhs );

			case 2:
				return r < 1 ? false : isAssignableInterface( lhs, rhs );

			case 3:
				return r < 1 ? false : isAssignableArray( lhs, rhs );

			default:
				return l == r;
			}
		}

		/**
		 * idx is passed directly as the byte offset into the counter table reached through the
		 * block, so callers supply a byte offset, not a slot number.
		 */
		static void incrLockCounter( long cb, int idx ) {
			long ptr = Memory.getAddress( cb, offset( 271 ) );
			Memory.setInt( ptr, idx, Memory.getInt( ptr, idx ) + 1 );
		}

	}

	/**
	 * Accessors keyed by class ID or Class object; methods taking a Class first convert it with
	 * getID.
	 */
	public static class IClass {

		// -----------------------------------------------------------------
		// Conversion methods
		// -----------------------------------------------------------------

		@ImmutableLoad
		public static Class get( long cid ) {
			// An ID of 0 yields null, so getSuperclass returns null at the top of the hierarchy;
			// getNoCheck reads without this test.
			return cid == 0 ? null : getNoCheck( cid );
		}

		@ImmutableLoad
		public static Class get( Object obj ) {
			return IClassBlock.getClass( IClassBlock.getCB( obj ) );
		}

		@ImmutableLoad
		public static Class getNoCheck( long cid ) {
			return (Class)Memory.getObject( cid, offset( 518 ) );
		}

		@ImmutableLoad
		public static long getID( Object obj ) {
			return Memory.getAddress( IClassBlock.getCB( obj ), offset( 256 ) );
		}

		@ImmutableLoad
		public static long getID( Class k ) {
			return Memory.getAddress( k, offset( 4097 ) );
		}

		@ImmutableLoad
		public static long getIName( Class k ) {
			return getIName( getID( k ) );
		}

		@ImmutableLoad
		public static long getIName( long cid ) {
			return Memory.getAddress( cid, offset( 516 ) );
		}

		@ImmutableLoad
		public static int getInstanceSize( Class k ) {
			return getInstanceSize( getID( k ) );
		}

		@ImmutableLoad
		public static int getInstanceSize( long cid ) {
			return Memory.getInt( cid, offset( 523 ) );
		}

		@ImmutableLoad
		public static ClassLoader getClassLoader( Class k ) {
			return getClassLoader( getID( k ) );
		}

		@ImmutableLoad
		public static ClassLoader getClassLoader( long cid ) {
			return (ClassLoader)Memory.getObject( cid, offset( 513 ) );
		}

		// ----------------------------------------------------------
		// Tg hierarchy
		// ----------------------------------------------------------

		@ImmutableLoad
		public static Class getSuperclass( Class k ) {
			// Interfaces answer null without reading the superclass field.
			if ( k.isInterface() ) {
				return null;
			}
			return get( Memory.getAddress( getID( k ), offset( 512 ) ) );
		}

		@ImmutableLoad
		public static Class getInnerType( Class k ) {
			return IClassBlock.getClass( IClassBlock.getInnerCB( IClassBlock.getCB( k ) ) );
		}

		@ImmutableLoad
		public static long getInnerType( long classID ) {
			return IClassBlock.getClassID( IClassBlock.getInnerCB( IClassBlock.getCB( classID ) ) );
		}

		@ImmutableLoad
		public static Class getComponentType( Class type ) {
			// Non-array types answer null instead of the inner type.
			if ( !isArray( type ) ) {
				return null;
			}
			return getInnerType( type );
		}

		@ImmutableLoad
		public static long getStatVars( long classid ) {
			return Memory.getAddress( classid, offset( 556 ) );
		}

		@ImmutableLoad
		public static long getStatVars( Class k ) {
			return getStatVars( getID( k ) );
		}

		// ----------------------------------------------------------
		// Flags
		// ----------------------------------------------------------

		@ImmutableLoad
		static int getFlags( long cid ) {
			// A 16-bit flag field: bit 1 is read by hasClinit and bit 2 by hasFinalizer.
			return Memory.getShort( cid, offset( 521 ) );
		}

		@ImmutableLoad
		public static int getJlcType( long cid ) {
			return Memory.getInt( cid, offset( 522 ) );
		}

		@ImmutableLoad
		public static int getInnerJlcType( long cid ) {
			return IClassBlock.getInnerJlcType( IClassBlock.getCB( cid ) );
		}

		@ImmutableLoad
		public static int getAccessFlags( long cid ) {
			// Only the low 16 bits are kept; isAnnotation and isEnum test the class-file bits
			// 0x2000 and 0x4000 in them.
			return Memory.getInt( cid, offset( 519 ) ) & 0xFFFF;
		}

		@ImmutableLoad
		public static int getAccessFlags( Class cls ) {
			return getAccessFlags( getID( cls ) );
		}

		// ----------------------------------------------------------
		// Boolean versions of Flags and JlcType
		// ----------------------------------------------------------

		@ImmutableLoad
		public static boolean hasClinit( long cls ) {
			return ( getFlags( cls ) & 1 ) == 1;
		}

		@ImmutableLoad
		public static boolean hasClinit( Class cls ) {
			return hasClinit( getID( cls ) );
		}

		@ImmutableLoad
		public static boolean hasFinalizer( long cls ) {
			return ( getFlags( cls ) & 2 ) == 2;
		}

		@ImmutableLoad
		public static boolean hasFinalizer( Class cls ) {
			return hasFinalizer( getID( cls ) );
		}

		@ImmutableLoad
		public static boolean isAnnotation( Class cls ) {
			return ( getAccessFlags( getID( cls ) ) & 0x2000 ) != 0;
		}

		@ImmutableLoad
		public static boolean isEnum( Class cls ) {
			return ( getAccessFlags( getID( cls ) ) & 0x4000 ) != 0;
		}

		@ImmutableLoad
		public static boolean isNormal( long cls ) {
			return getJlcType( cls ) == 1;
		}

		@ImmutableLoad
		public static boolean isNormal( Class cls ) {
			return isNormal( getID( cls ) );
		}

		@ImmutableLoad
		public static boolean isArray( Class cls ) {
			return getJlcType( getID( cls ) ) == 3;
		}

		@ImmutableLoad
		public static boolean isInterface( Class cls ) {
			return getJlcType( getID( cls ) ) == 2;
		}

		@ImmutableLoad
		public static boolean isPrimitive( Class cls ) {
			return getJlcType( getID( cls ) ) < 0;
		}

		// ----------------------------------------------------------
		// Init
		// ----------------------------------------------------------

		@ImmutableLoad
		public static void ensureInitialized( Class k ) {
			// runClinit is only reached while the state byte read by isInitialized is not 2.
			if ( !isInitialized( k ) ) {
				runClinit( k );
			}
		}

		@ImmutableLoad
		public static boolean isInitialized( Class cls ) {
			// Only state byte value 2 counts as initialized.
			return Memory.getByte( getID( cls ), offset( 520 ) ) == 2;
		}

		private static native void runClinit( Class c );

		// ----------------------------------------------------------
		// Versions taking Class / other objects
		// ----------------------------------------------------------

		public static boolean isAssignable( Class lhsCID, Class rhsCID ) {
			return IClassBlock.isAssignable( IClassBlock.getCB( lhsCID ), IClassBlock.getCB( rhsCID ) );
		}

		public static boolean isAssignableNormal( Class lhsCID, Class rhsCID ) {
			return IClassBlock.isAssignableNormal( IClassBlock.getCB( lhsCID ), IClassBlock.getCB( rhsCID ) );
		}

		public static boolean isAssignable( Object lhs, Object rhs ) {
			return IClassBlock.isAssignable( IClassBlock.getCB( lhs ), IClassBlock.getCB( rhs ) );
		}

		public static boolean isAssignable( Class cls, Object rhs ) {
			return IClassBlock.isAssignable( IClassBlock.getCB( cls ), IClassBlock.getCB( rhs ) );
		}

		public static boolean isAssignable( long c, Object rhs ) {
			return IClassBlock.isAssignable( IClassBlock.getCB( c ), IClassBlock.getCB( rhs ) );
		}

		/**
		 * A null object is never an instance, which keeps getCB from being called on null.
		 */
		public static boolean isInstance( Class clazz, Object obj ) {
			return obj != null && isAssignable( clazz, obj );
		}

		/**
		 * Decides whether obj may be passed for a parameter of type clazz in a reflective call,
		 * allowing widening from a wrapped value to a primitive parameter.
		 */
		public static boolean isInvocationAssignable( Class clazz, Object obj ) {
			// A primitive parameter rejects null and arrays, then takes the type code of the
			// object's inner block as the wrapped value's type; a zero inner block is rejected.
			if ( clazz.isPrimitive() ) {
				if ( obj == null ) {
					return false;
				}

				long valCb = IClassBlock.getCB( obj );
				if ( IClassBlock.getJlcType( valCb ) == 3 ) {
					return false;
				}

				int clazzType = IClassBlock.getJlcType( IClassBlock.getCB( clazz ) );
				valCb = IClassBlock.getInnerCB( valCb );

				if ( valCb == 0 ) {
					return false;
				}
				int valueType = IClassBlock.getJlcType( valCb );

				if ( clazzType == valueType ) {
					return true;
				}

				// Widening conversions from the wrapped value's type to the parameter type
				switch ( clazzType ) {
				case -10:
					return ( valueType == -4 ) || ( valueType == -6 ) || ( valueType == -8 )
							|| ( valueType == -5 );
				case -9:
					return ( valueType == -4 ) || ( valueType == -6 ) || ( valueType == -8 )
							|| ( valueType == -7 ) || ( valueType == -10 ) || ( valueType == -5 );
				case -8:
					return ( valueType == -4 ) || ( valueType == -6 ) || ( valueType == -5 );
				case -7:
					return ( valueType == -4 ) || ( valueType == -6 ) || ( valueType == -8 )
							|| ( valueType == -10 ) || ( valueType == -5 );
				case -6:
					return ( valueType == -4 );
				default:
					return false;
				}
			} else {
				// Reference parameters accept null and otherwise need an ordinary assignability
				// match.
				return obj == null ? true : isAssignable( clazz, obj );
			}
		}

		// -----------------------------------------------------------------
		// Packages
		// -----------------------------------------------------------------

		@ImmutableLoad
		public static long getPackage( long cid ) {
			return Memory.getAddress( cid, offset( 560 ) );
		}

		@ImmutableLoad
		public static long getPackage( Class cls ) {
			return getPackage( getID( cls ) );
		}

		@ImmutableLoad
		public static boolean isSamePackage( long lhs, long rhs ) {
			// Two classes share a package only when both IDs point to the same package structure.
			return getPackage( lhs ) == getPackage( rhs );
		}

		@ImmutableLoad
		public static boolean isSamePackage( Class lhs, Class rhs ) {
			return getPackage( getID( lhs ) ) == getPackage( getID( rhs ) );
		}
	}

	public final static class IZStream {
		// -----------------------------------------------------------------
		// Definitions from zlib.h
		// -----------------------------------------------------------------

		public static final int Z_OK = 0;
		public static final int Z_STREAM_END = 1;
		public static final int Z_NEED_DICT = 2;
		/**
		 * The error codes are negative and Z_OK is zero, so a negative result marks a failure.
		 */
		public static final int Z_ERRNO = -1;
		public static final int Z_STREAM_ERROR = -2;
		public static final int Z_DATA_ERROR = -3;
		public static final int Z_MEM_ERROR = -4;
		public static final int Z_BUF_ERROR = -5;
		public static final int Z_VERSION_ERROR = -6;

		// -----------------------------------------------------------------
		// Methods
		// -----------------------------------------------------------------

		public static int getAvailIn( long stream ) {
			return Memory.getInt( stream, Reflect.offset( 3328 ) );
		}

		public static int getAvailOut( long stream ) {
			return Memory.getInt( stream, Reflect.offset( 3329 ) );
		}
	}

	public final static class IZipEntry {

		/**
		 * A stored compressed size of 0 falls back to the uncompressed size.
		 */
		public static long getCSize( long ht ) {
			long csize = Memory.getInt( ht, Reflect.offset( 3840 ) );
			if ( csize == 0 ) {
				csize = getSize( ht );
			}
			return csize;
		}

		public static int getMethod( long ht ) {
			// The same field that getCSize reads selects the zip method: 0 when it is zero, else 8
			// (deflated).
			return Memory.getInt( ht, Reflect.offset( 3840 ) ) == 0 ? 0 : 8;
		}

		public static long getSize( long ht ) {
			return Memory.getInt( ht, Reflect.offset( 3841 ) );
		}

		public static long getPos( long ht ) {
			return Memory.getLong( ht, Reflect.offset( 3842 ) );
		}
	}

	// -------------------------------------------------------------
	// j2se stuff
	// -------------------------------------------------------------

	@ThrowCycle
	private static native void fillInStackTrace0( Throwable o );

	@ThrowCycle
	private static Throwable fillInStackTrace( Throwable o ) {
		// The no-backtrace field holding the current VM thread suppresses the trace once; it is
		// then reset, whether or not a trace was filled in, so later calls fill it in.
		if ( Access.throwableGetNoBacktrace( o ) != Threads.getCurrentVMThread() ) {
			fillInStackTrace0( o );
		}
		Access.throwableSetNoBacktrace( o, 0L );
		return o;
	}

	/**
	 * Arrays are copied by allocating a new array of the same class and length and using
	 * System.arraycopy, so primitive and reference arrays are handled alike; other Cloneable
	 * objects are copied natively, and a non-Cloneable object throws.
	 */
	private static Object clone( Object o ) throws CloneNotSupportedException {
		if ( !( o instanceof Cloneable ) ) {
			throw new CloneNotSupportedException( o.getClass().getName() );
		} else if ( Reflect.IClassBlock.isArray( o ) ) {
			int len = Memory.getArrayLength( o );
			Object clone = Allocator.allocArray( o.getClass(), len );
			System.arraycopy( o, 0, clone, 0, len );
			return clone;
		} else {
			return clone0( o );
		}
	}

	private static native Object clone0( Object o );

	// -------------------------------------------------------------
	// j2se stuff
	// -------------------------------------------------------------

	private static native String getConstantString( Class clazz, int index );

	@Internal
	private static void checkParameterTypes( Class[] pc, Object args[] ) {
		// With parameters, args must be non-null and of equal length, and each element must pass
		// isInvocationAssignable. With none, a null or empty args array is accepted.
		if ( pc.length > 0 ) {
			if ( ( args == null ) || ( args.length != pc.length ) ) {
				throw new IllegalArgumentException( "wrong number of arguments" );
			}
			for ( int i = 0; i < pc.length; i++ ) {
				if ( !IClass.isInvocationAssignable( pc[ i ], args[ i ] ) ) {
					throw new IllegalArgumentException( "argument type mismatch" );
				}
			}
		} else if ( ( args != null ) && ( args.length != 0 ) ) {
			throw new IllegalArgumentException( "wrong number of arguments" );
		}
	}

	private static Object invoke0( Method meth, Object obj, Object args[] ) {
		// Static methods skip the receiver checks; instance methods need a non-null receiver of
		// the declaring class, and a wrong receiver is reported through its string form.
		if ( !Modifier.isStatic( meth.getModifiers() ) ) {
			if ( obj == null ) {
				throw new NullPointerException();
			}

			if ( !meth.getDeclaringClass().isInstance( obj ) ) {
				throw new IllegalArgumentException( "" + obj );
			}
		}

		// Arguments are checked before the native call, so a mismatch throws
		// IllegalArgumentException and the method is not run.
		checkParameterTypes( meth.getParameterTypes(), args );
		return invokeMethod( meth, obj, args );
	}

	private static Object newInstance0( Constructor constr, Object args[] ) {
		// Arguments are checked before allocation, so a mismatch allocates nothing; the
		// constructor then runs on the fresh object, and that object is returned in place of
		// invokeMethod's result.
		checkParameterTypes( constr.getParameterTypes(), args );
		Object obj = Allocator.allocObject( constr.getDeclaringClass() );
		invokeMethod( constr, obj, args );
		return obj;
	}

	@Internal
	private static native Object invokeMethod( Object o, Object obj, Object args[] );
}
