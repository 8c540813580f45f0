/*
 * Non-instantiable holder of a native class-definition method, plus an empty Placeholder type that
 * AccessTest stores per class loader.
 */
package jrockit.vm;

import java.security.ProtectionDomain;

public final class Classes {

	private Classes() {
		// Utility class
	}

	public static native Class defineClass(ClassLoader loader, String name,
			byte[] b, int off, int len, ProtectionDomain domain, String source);

	public static final class Placeholder {
	}
}
