/*
 * Declares native transition, trampoline, marker and code-generation entry points, most of them
 * private, plus a few Java helpers. The two type checks turn a failed assignability test on
 * type-block handles into a ClassCastException or an IncompatibleClassChangeError carrying the
 * source class name. callProfilerHelper counts calls per call site in a raw native memory table.
 */
package jrockit.vm;

import jrockit.annotations.Internal;
import jrockit.annotations.ThrowCycle;

@Internal
public final class RNI {

	private RNI() {
		// Utility class
	}

	public final static native void transitToJava(long retSlot);

	public final static native void transitToJavaFromDbgEvent(long retSlot);

	public final static native void transitToJava_pd(long retSlot);

	public final static native void transitFromJava_pd(long retSlot);

	public final static native void stackBang();

	// ----- generated stubs/trampolines -----
	private final static native void virtualTrampoline();

	private final static native void fixedTrampoline();

	private final static native void virtualStub();

	private final static native void c2java(long unused, long unused2,
			long arg4, long arg5, long arg6);

	// markers
	@ThrowCycle
	private final static native void contextMarker();

	@ThrowCycle
	private final static native void callMarker();

	@ThrowCycle
	private final static native void debuggerEvent();

	// ----- code generators etc. -----
	private final native static void initializeClass(long cPtr);

	private final static native long generateVirtualCode(Object aMethodBlock,
			long code, long entryPoint);

	private final static native long generateFixedCode(long aMethodBlock);

	private final native static void jvmpiMethodEnter(Object handle, int sp);

	private final static native void jvmpiMethodExit(int sp);

	static final native void jvmtiVMObjectAlloc(Object aVMObject);

	// ----- helpers -----
	private final static void typeCheck(long sourceTypeBlock,
			long targetTypeBlock) {
		// isAssignable takes the target block first and the source block second; on failure the
		// message is the source class name.
		if (!Reflect.IClassBlock
				.isAssignable(targetTypeBlock, sourceTypeBlock)) {
			throw new ClassCastException(Reflect.IClassBlock
					.getClass(sourceTypeBlock).getName());
		}
	}

	/**
	 * Same test as typeCheck, but a failure throws IncompatibleClassChangeError instead of
	 * ClassCastException.
	 */
	private final static void typeCheckSpecial(long sourceTypeBlock,
			long targetTypeBlock) {
		if (!Reflect.IClassBlock
				.isAssignable(targetTypeBlock, sourceTypeBlock)) {
			throw new IncompatibleClassChangeError(Reflect.IClassBlock
					.getClass(sourceTypeBlock).getName());
		}
	}

	private native static void bridgeCall();

	private native static String getConstantString(long ref, int type);

	private static void callProfilerHelper(int currentCallSite, long countBuf,
			int arraySize) {
		// The table at countBuf holds arraySize int site ids, then arraySize int counts, then one
		// int overflow counter. For example, with arraySize 4 the ids lie at bytes 0-15, the
		// counts at 16-31 and the overflow counter at 32.
		int currentIndex = 0;
		long callSiteBuf = countBuf;
		long callCountBuf = callSiteBuf + (arraySize * Memory.BYTES_INT);
		long overflowBuf = callCountBuf + (arraySize * Memory.BYTES_INT);

		// currentIndex is a byte offset, so it steps one int at a time up to arraySize ints.
		while (currentIndex < (arraySize * Memory.BYTES_INT)) {
			// A slot holding 0 counts as empty, so the first free slot takes this site with count
			// 1. Slots fill from the front.
			if (Memory.getInt(callSiteBuf, currentIndex) == 0) {
				Memory.setInt(callSiteBuf, currentIndex, currentCallSite);
				Memory.setInt(callCountBuf, currentIndex, 1);
				return;
			} else if (Memory.getInt(callSiteBuf, currentIndex) == currentCallSite) {
				Memory
						.setInt(
								callCountBuf,
								currentIndex,
								Memory
										.getInt(callCountBuf,
												currentIndex)
										+ 1);
				return;
			}
			currentIndex += Memory.BYTES_INT;
		}

		// Reached only when all arraySize slots hold other sites; the call is then added to the
		// single overflow counter.
		int value = Memory.getInt(overflowBuf, 0);
		value++;
		Memory.setInt(overflowBuf, 0, value);
	}
}
