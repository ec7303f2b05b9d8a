package com.bea.jvm;

import bea.jmapi.JVMImpl;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

/**
 * <p>
 *  Factory for accessing {@link JVM} objects.
 * </p>
 */
public class JVMFactory {

	/**
	 * Created once by getJVM and guarded by the class lock that getJVM holds.
	 */
	private static JVM jvm;

	/**
	 *  Retrieves the JVM object for the current JVM instance,
	 *  creating it on first use.
	 *
	 *  @return the JVM instance
	 *  @throws NotAvailableException if the JVM implementation cannot be
	 *   created
	 */
	public synchronized static JVM getJVM() throws NotAvailableException {

		// If creation throws, jvm stays null and the next call tries again.
		if (jvm == null) {
			jvm = createJVM();
		}
		return jvm;

	}
	
	@SuppressWarnings("unchecked")
	private static JVM createJVM() {

		try {

			// Built inside doPrivileged so permission checks during construction use this class's
			// permissions rather than the caller's.
			return (JVM) AccessController.doPrivileged(new PrivilegedExceptionAction(){

					public Object run() throws Exception {
						return new JVMImpl();
					}
				}
				);

		} catch (SecurityException e) {

			throw e;

		} catch (Exception e) {

			throw new NotAvailableException("JVM implementation "+e);

		}

	}


}
