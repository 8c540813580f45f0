/*
 * Declares only static native methods, named for printing values, seeding and drawing random
 * numbers, stack and method dumps, JNI marshalling and object-space checks. The class holds no
 * state and its private constructor blocks instantiation, so every call goes straight to the
 * native side.
 */
package jrockit.vm;

/**
 * Native debugging and test helpers.
 */
public final class NativeFluff {

    private NativeFluff() {
        //Utility class
    }

    public final static native void nowWaitAMinute2(Object arg1, Object arg2);

    public final static native void printInt(int val);

    public final static native void printIntHex(int val);

    public final static native void printLong(long val);

    public final static native void printFloat(float val);

    public final static native void printDouble(double val);

    /**
     * printString has byte[], char[] and String overloads, so a bare null argument is ambiguous
     * and will not compile without a cast.
     */
    public final static native void printString(byte[] val);

    public final static native void printString(char[] val);

    public final static native void printString(String val);

    /**
     * Takes Object instead of String, so the static type of the argument does not decide which
     * printing overload runs.
     */
    public final static native void printString2(Object val);

    public final static native void printObject(Object val);

    public final static native void printlnObject(Object val);

    public final static native void nowWaitAMinute();

    public final static native void setRandomSeed(int seed);

    public final static native int nextRandomInt();

    public final static native void printStackTrace();

    public final static native void jniMarshal();

    public final static native void jniMarshalLong();

    public final static native void jniMarshalFloat();

    public final static native void jniMarshalDouble();

    public final static native void crash();

    public final static native boolean isObjectInObjectSpace(Object obj);

    public final static native boolean isObjectSound(Object obj);

    public final static native void disassembleMethod();

    public final static native void rollForwardMe();

    public final static native void stopRollForwardingMe();

    /**
     * The boolean is passed to the native side unchanged.
     */
    public final static native void forceCompleteTypeGraphRebuild(boolean incremental);
}
