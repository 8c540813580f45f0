/*
 * Checks the Access bridges: string internals, charset encoding and decoding with named and
 * default charsets, constant pools, ThreadInfo built from raw values, and per-object storage for
 * throwables, classes and class loaders, including null or zero when nothing was stored.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UnsupportedEncodingException;
import java.lang.management.ThreadInfo;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

class AccessTest {

  @Test
  void langStringsCharsetsAndConstantPools() throws Exception {
    Access.Lang lang = Access.lang();
    String s = "h\u00e9llo";
    assertArrayEquals(s.toCharArray(), lang.stringGetChars(s));
    // The char array equals the string's contents and the offset is 0.
    assertEquals(0, lang.stringGetOffset(s));
    char[] chars = s.toCharArray();
    assertArrayEquals(s.getBytes("UTF-16BE"), lang.stringCodingDefaultEncode("UTF-16BE", chars, 0, 5));
    // In UTF-8 the bytes of "héllo" are h at 0, é at 1 and 2, and l at 3, so offset 1 with length
    // 3 decodes to "él".
    assertArrayEquals("\u00e9l".toCharArray(),
        lang.stringCodingDefaultDecode("UTF-8", s.getBytes("UTF-8"), 1, 3));
    // Overloads without a charset name use the platform default.
    assertArrayEquals(s.getBytes(Charset.defaultCharset()), lang.stringCodingDefaultEncode(chars, 0, 5));
    assertArrayEquals(chars, lang.stringCodingDefaultDecode(s.getBytes(Charset.defaultCharset()), 0,
        s.getBytes(Charset.defaultCharset()).length));
    assertThrows(UnsupportedEncodingException.class,
        () -> lang.stringCodingDefaultEncode("no-such-charset", chars, 0, 1));
    assertThrows(UnsupportedEncodingException.class,
        () -> lang.stringCodingDefaultDecode("no-such-charset", new byte[1], 0, 1));
    assertEquals(s, lang.stringNew(chars));
    // stringNew takes offset then count: chars 2 and 3 of h, é, l, l, o give "ll".
    assertEquals("ll", lang.stringNew(chars, 2, 2));
    assertSame(String.class, lang.getConstantPool(String.class).getOwner());
    // lang() hands back the same instance on every call.
    assertSame(lang, Access.lang());
  }

  @Test
  void langManagementThreadInfo() {
    StackTraceElement[] stack = new Throwable().getStackTrace();
    // Arguments map as id, name, state, blocked time, lock name, owner name, blocked count, waited
    // time, waited count, two unchecked values, in-native flag and stack.
    ThreadInfo info = Access.langManagement().newThreadInfo(42, "worker", Thread.State.BLOCKED, 7,
        "java.lang.Object@1b", "owner", 3, 11, 5, 0, 0, true, stack);
    assertEquals(42, info.getThreadId());
    assertEquals("worker", info.getThreadName());
    assertEquals(Thread.State.BLOCKED, info.getThreadState());
    assertEquals(7, info.getBlockedTime());
    assertEquals(3, info.getBlockedCount());
    assertEquals(11, info.getWaitedTime());
    assertEquals(5, info.getWaitedCount());
    assertEquals("java.lang.Object@1b", info.getLockName());
    assertEquals("owner", info.getLockOwnerName());
    assertTrue(info.isInNative());
    assertArrayEquals(stack, info.getStackTrace());
  }

  @Test
  void perObjectValuesAreKeptForEachObject() {
    Throwable a = new Throwable();
    Throwable b = new Throwable();
    Access.throwableSetNoBacktrace(a, 1);
    assertEquals(1, Access.throwableGetNoBacktrace(a));
    // A throwable never set reads 0.
    assertEquals(0, Access.throwableGetNoBacktrace(b));
    SoftReference<Object> ref = new SoftReference<>(new Object());
    Access.setClassObjectStreamClassRef(String.class, ref);
    assertSame(ref, Access.getClassObjectStreamClassRef(String.class));
    // Unset keys read as null, both per class and per loader.
    assertNull(Access.getClassObjectStreamClassRef(Integer.class));
    Classes.Placeholder p = new Classes.Placeholder();
    ClassLoader loader = getClass().getClassLoader();
    Access.setPlaceholder(loader, p);
    assertSame(p, Access.getPlaceholder(loader));
    assertNull(Access.getPlaceholder(ClassLoader.getPlatformClassLoader()));
  }
}
