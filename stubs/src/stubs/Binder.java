/*
 * Stand-in for the VM's binding of natives: rewrites each class under jrockit/ as it loads, so
 * that every static native method with a stand-in calls the static method of the same name and
 * descriptor in the class "stubs." + the same name. Natives without a stand-in stay native.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class Binder implements ClassFileTransformer {

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
      ProtectionDomain domain, byte[] bytes) {
    if (className == null || !className.startsWith("jrockit/")) {
      return null;
    }
    try {
      Set<String> standIns = standIns("stubs/" + className);
      if (standIns.isEmpty()) {
        return null;
      }
      ClassReader reader = new ClassReader(bytes);
      ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
      reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature,
            String[] exceptions) {
          boolean bound = (access & Opcodes.ACC_NATIVE) != 0 && (access & Opcodes.ACC_STATIC) != 0
              && standIns.contains(name + desc);
          if (!bound) {
            return super.visitMethod(access, name, desc, signature, exceptions);
          }
          MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc, signature,
              exceptions);
          return new MethodVisitor(Opcodes.ASM9, mv) {
            @Override
            public void visitEnd() {
              mv.visitCode();
              int slot = 0;
              for (Type arg : Type.getArgumentTypes(desc)) {
                mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                slot += arg.getSize();
              }
              mv.visitMethodInsn(Opcodes.INVOKESTATIC, "stubs/" + className, name, desc, false);
              mv.visitInsn(Type.getReturnType(desc).getOpcode(Opcodes.IRETURN));
              mv.visitMaxs(0, 0);
              mv.visitEnd();
            }
          };
        }
      }, 0);
      return writer.toByteArray();
    } catch (Throwable t) {
      t.printStackTrace();
      return null;
    }
  }

  /** Name and descriptor of each static method of the stand-in class, read without loading it. */
  private static Set<String> standIns(String standIn) throws IOException {
    Set<String> methods = new HashSet<>();
    try (InputStream in = ClassLoader.getSystemResourceAsStream(standIn + ".class")) {
      if (in != null) {
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
          @Override
          public MethodVisitor visitMethod(int access, String name, String desc, String signature,
              String[] exceptions) {
            if ((access & Opcodes.ACC_STATIC) != 0) {
              methods.add(name + desc);
            }
            return null;
          }
        }, ClassReader.SKIP_CODE);
      }
    }
    return methods;
  }
}
