package com.bea.jvm;

import java.security.BasicPermission;

/**
 * The permission to use the JVM management API, such as "createInstance".
 */
public final class ManagementPermission extends BasicPermission {
	private static final long serialVersionUID = 1L;

	/**
	 * The name follows BasicPermission rules, so a trailing "*" acts as a wildcard.
	 */
	public ManagementPermission(String name) {
		super(name);
	}
}
