/*
 * A profile entry whose member is returned as a reflective Method.
 */
package com.bea.jvm;

import java.lang.reflect.Method;

public interface MethodProfileEntry extends RunnableMemberProfileEntry {

	public Method getMethod();
}
