/*
 * Gives VM code direct reach into java.lang internals through helper singletons and static
 * natives. Lang and LangManagement each hold one instance, made by allocating a named
 * implementation class while the nested class initializes, and lang() and langManagement() return
 * it. That named class must extend the nested type for the cast to pass, and it implements the
 * abstract string coding, string creation, constant pool and ThreadInfo methods. The static
 * natives read and write hidden fields of strings, throwables, classes and class loaders.
 */
package jrockit.vm;

import java.io.UnsupportedEncodingException;
import java.lang.management.ThreadInfo;
import java.lang.ref.SoftReference;
import java.security.PrivilegedExceptionAction;

import sun.reflect.ConstantPool;

public class Access {
    protected Access() {}
    
    // general helper
    protected static Object createHelper(final String className) {
       try {
           return
            java.security.AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        return Allocator.allocObject(Class.forName(className));
		    }
	        }
	    );
	} catch (Exception e) {
	    throw new Error(className);
	}
    }

    public static Lang lang() {
        return Lang.get();
    }
    
    /**
     * This class provides direct access to java.lang and related packages.
     */
    public abstract static class Lang extends Access {
        protected Lang() {}
        
        // utility
        private final static Lang langAccess = 
            (Lang)Access.createHelper("java.lang.LangAccessImpl");
        public static Lang get() { return langAccess; }

        /**
         * String access
         */
        public final char[] stringGetChars(String s) {
            // Returns the native getStringValue result; callers combine it with stringGetOffset to
            // find where the string's characters start in that array.
            return getStringValue(s);
        }
        public final int stringGetOffset(String s) {
            return getStringOffset(s);
        }
        public abstract char[] stringCodingDefaultDecode(
                String cs, byte[] bytes,int offset, int len)
            throws UnsupportedEncodingException ;
        public abstract byte[] stringCodingDefaultEncode(
                String cs, char[] chars, int offset, int len)
            throws UnsupportedEncodingException ;
        public abstract char[] stringCodingDefaultDecode(byte[] bytes, int offset, int len);
        public abstract byte[] stringCodingDefaultEncode(char[] chars, int offset, int len);
        
        public abstract String stringNew(char[] chars, int offset, int len);
        /**
         * Uses the whole array as the range; a null array throws NullPointerException from
         * chars.length before the abstract overload runs.
         */
        public final String stringNew(char[] chars) {
            return stringNew(chars,0,chars.length);
        }

        public abstract ConstantPool getConstantPool(Class cls);
    }

    public static LangManagement langManagement() {
        return LangManagement.get();
    }
    
    public static native char[] getStringValue(String s);
    public static native int getStringOffset(String s);
    public static native long throwableGetNoBacktrace(Throwable t);
    public static native void throwableSetNoBacktrace(Throwable t, long z);
    public static native SoftReference getClassObjectStreamClassRef(Class c);
    public static native void setClassObjectStreamClassRef(Class c, SoftReference r);
    public static native Classes.Placeholder getPlaceholder(ClassLoader c);
    public static native void setPlaceholder(ClassLoader c, Classes.Placeholder p);

    public abstract static class LangManagement extends Access {
        protected LangManagement() {}
        
        // utility
        private final static LangManagement langManagementAccess = 
            (LangManagement)Access.createHelper("java.lang.management.LangManagementAccessImpl");
        /**
         * Same single-instance scheme as Lang, created from the management implementation class
         * when this class initializes.
         */
        public static LangManagement get() { return langManagementAccess; }
        
        /**
         * ThreadAccess
         */
        public abstract ThreadInfo newThreadInfo(
                long id, 
                String name,
                Thread.State state,
                long wbt, 
                String lk, 
                String lko, 
                long bc,
                long wt,
                long wc,
                long cpu, 
                long ucpu,
                boolean isNat, 
                StackTraceElement[] stack 
        );


    }

}
