package jrockit.reflect;

import jrockit.vm.Reflect;

/** 
 * Utility class for arranging access to class members.
 */
public class MemberAccess {
  /**
   * Checks if two classes are in the same package.
   *
   * @param c1 The first class.
   * @param c2 The second class.
   * @return true if the classes are in the same package, false otherwise.
   */
  private static boolean isSameClassPackage(Class c1, Class c2) {
    // Resolves both classes to their VM IDs and compares those with the ID-based overload.
    return isSameClassPackage(Reflect.IClass.getID(c1), 
            Reflect.IClass.getID(c2));
  }
  
  /**
   * Checks if two classes are in the same package.
   *
   * @param cid1 The ID number of the first class.
   * @param cid2 The ID number of the second class.
   * @return True if the classes are in the same package, false otherwise.
   */
  private static boolean isSameClassPackage(long cid1, long cid2) {
    // Classes loaded by different loaders are never treated as the same package, even when the
    // package names match, so the loader check runs before the name comparison.
    if (Reflect.IClass.getClassLoader(cid1) != 
         Reflect.IClass.getClassLoader(cid2)) {
      return false;
    } 
    return Reflect.IClass.isSamePackage(cid1,cid2);
    
  }
}
