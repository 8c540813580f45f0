/*
 * Searches every subdirectory of a root whose name starts with a given prefix for entries with an
 * exact file name. It returns the canonical path of the match with the smallest last-modified
 * time, or null when nothing matches or a step fails.
 */
package jrockit.io;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileUtils {

   /**
    * The private constructor keeps this static helper from being instantiated.
    */
   private FileUtils() {

   }

   public static String findSharedFile (String rootDirectoryPath,
		String dirPrefix2Match, final String file) {
      File oldestFile = null;
      long oldestFileTime = 0;
      File rootDirectoryForSF = new File(rootDirectoryPath);

	  File[] subdirs = rootDirectoryForSF.listFiles(new FilenameFilter() {
		 public boolean accept(File dir, String name) {
			if (name.startsWith(dirPrefix2Match)) {
			   return true;
			}
			return false;
		 }
      });

	  // listFiles returns null when the root is not a directory or cannot be read.
	  if (null == subdirs) {
         return null;
	  }

	  FilenameFilter fileFilter = new FilenameFilter() {
		 public boolean accept(File f, String name) {
			if (name.equals(file)) {
			   return true;
			}
			return false;
		 }
	  };

     // pick the oldest matching file across all matching subdirectories
     for (int i = 0; i<subdirs.length ;i++) {
		File f[] = subdirs[i].listFiles(fileFilter);
		if (null != f) {
			for (int j = 0; j < f.length; j++) {
				File fileToCheck= f[j];
				long fileToCheckTime= fileToCheck.lastModified();
				if (null == oldestFile) {
					 oldestFile = fileToCheck;
					 oldestFileTime = fileToCheckTime;
				} else if (fileToCheckTime < oldestFileTime) {
					oldestFile = fileToCheck;
					oldestFileTime = fileToCheckTime;
				}
			}
		}
	 }

     try {
		// A canonical-path failure also yields null, so callers cannot tell it apart from no
		// match.
		return (null!=oldestFile) ? oldestFile.getCanonicalPath() : null;
     } catch (IOException io) {
	return null;
     }
   }
}
