package jrockit.vm;

import java.lang.reflect.Field;

public final class Reflect {

	private Reflect() {
		// Utility class
	}

	/**
	 * The byte offset, or the size, of a field of a VM structure, by id.
	 */
	public static native int offset(int id);

	/**
	 * This takes a Field, unlike offset, which takes a numeric id.
	 */
	public static native long getFieldOffset(Field f);

	/**
	 * Classes are named by long ids here; the tests pass these ids to Allocator in place of Class
	 * objects.
	 */
	public static final class IClass {

		private IClass() {
		}

		public static native long getID(Class c);

		public static native Class get(long id);

		public static native ClassLoader getClassLoader(long id);

		public static native boolean isSamePackage(long id1, long id2);

		public static native long getIName(long id);

		public static native boolean hasFinalizer(long id);

		/**
		 * Whether src's array type may be stored into dest's without a check per element.
		 */
		public static native boolean isAssignable(Object dest, Object src);

		public static native long getStatVars(Class c);

		public static native void ensureInitialized(Class c);

		/**
		 * For an array class, the size of one element.
		 */
		public static native int getInstanceSize(Class c);
	}

	public static final class IClassBlock {

		private IClassBlock() {
		}

		/**
		 * getCB turns a class id into a class block, the handle that Allocator.allocSlowCase
		 * takes.
		 */
		public static native long getCB(long id);

		public static native Class getClass(long cb);

		/**
		 * This takes class handles as longs, unlike IClass.isAssignable, which takes objects.
		 */
		public static native boolean isAssignable(long target, long source);
	}
}
