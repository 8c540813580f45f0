/*
 * Stand-in for the JDK-side helper that jrockit.vm.Access.Lang loads by name: the VM's own JDK
 * held it. Patched into java.base; Access creates it without running a constructor.
 */
package java.lang;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import jrockit.vm.Access;
import sun.reflect.ConstantPool;

final class LangAccessImpl extends Access.Lang {

  public char[] stringCodingDefaultDecode(String cs, byte[] bytes, int offset, int len)
      throws UnsupportedEncodingException {
    return new String(bytes, offset, len, cs).toCharArray();
  }

  public byte[] stringCodingDefaultEncode(String cs, char[] chars, int offset, int len)
      throws UnsupportedEncodingException {
    return new String(chars, offset, len).getBytes(cs);
  }

  public char[] stringCodingDefaultDecode(byte[] bytes, int offset, int len) {
    return new String(bytes, offset, len, Charset.defaultCharset()).toCharArray();
  }

  public byte[] stringCodingDefaultEncode(char[] chars, int offset, int len) {
    return new String(chars, offset, len).getBytes(Charset.defaultCharset());
  }

  public String stringNew(char[] chars, int offset, int len) {
    return new String(chars, offset, len);
  }

  public ConstantPool getConstantPool(Class cls) {
    return new ConstantPool(cls);
  }
}
