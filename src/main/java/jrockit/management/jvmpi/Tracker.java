/*
 * Forwards allocation, call and return sites to native hooks. Each hook is gated by a static flag,
 * so nothing crosses into native code while the matching flag is false.
 */
package jrockit.management.jvmpi;

import jrockit.annotations.Internal;

public class Tracker {

  /**
   * Gates allocSite; false by default.
   */
  private static boolean allocs;
  
  /**
   * Gates both CallSite and ReturnSite.
   */
  private static boolean entryexit;

  @Internal
  private static native void nativeAllocSite(Object site);

  @Internal
  private static void allocSite(Object site){
    if(allocs)
      nativeAllocSite(site);
  }


  @Internal
  private static native void nativeCallSite(long site);

  @Internal
  public static void CallSite(long site){
    if(entryexit)
      nativeCallSite(site);
  }

  @Internal
  private static native void nativeReturnSite(long site);

  @Internal
  public static void ReturnSite(long site){
    if(entryexit)
      nativeReturnSite(site);
  }

}
