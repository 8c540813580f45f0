/*
 * Holds the VM's entry points for raising exceptions: natives drive the throw and the move to a
 * handler, and private helpers turn VM handles for classes or strings into standard Java
 * exceptions with readable messages.
 */
package jrockit.vm;

import java.io.PrintWriter;
import java.io.StringWriter;

import jrockit.annotations.Internal;
import jrockit.annotations.ThrowCycle;

@Internal
public final class ExceptionHandler {
    private ExceptionHandler() {}
    
    @ThrowCycle
    private static native void throwPendingType();

    @ThrowCycle
    private static native Throwable enterExceptionHandler();
    
    @ThrowCycle
    public static native void throwException(Throwable t);
    
    @ThrowCycle
    private static native void gotoHandler();

    @ThrowCycle
    private static native void
      throwMissingCDPReference(long cp, int i, long context); 

    /**
     * The message names the class found from the from class-block handle.
     */
    @ThrowCycle
    private static void throwClassCastException(long from, long to) {
	throw new ClassCastException(
	    Reflect.IClassBlock.getClass(from).getName());
    }
    
    @ThrowCycle
    private static void throwIncompatibleClassChangeError(long id) {
	throw new IncompatibleClassChangeError(
	  Reflect.IClass.get(id).getName());
    }

    @ThrowCycle
    private static void throwIllegalAccess(long message) {
	// The message is the VM string identified by this handle.
	throw new IllegalAccessError(Strings.getString(message));
    }

    /**
     * The message is just the index in decimal, so index -1 gives the message -1.
     */
    @ThrowCycle
    private static void throwArrayIndexOutOfBoundsException(int i) {
	throw new ArrayIndexOutOfBoundsException("" + i);
    }

    @ThrowCycle
    private static void throwClassCastToArrayException() {
	throw new ClassCastException("Class cannot be casted to array");
    }
    
    @ThrowCycle
    private static void throwInstantiationError(long id) {
	throw new InstantiationError(Reflect.IClass.get(id).getName());
    }

    @ThrowCycle
    private static void throwFinalFieldAssignedError() {
	throw new IncompatibleClassChangeError(
	    "Tried to assign final field");
    }
    /**
     * Renders the full stack trace, causes included, into a String instead of printing it.
     */
    private static String toString(Throwable t) {
	StringWriter w = new StringWriter();
	t.printStackTrace(new PrintWriter(w));
	return w.toString();
    }
}
