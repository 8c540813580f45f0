/*
 * Checks that findSharedFile returns the earliest-modified match across prefixed directories, and
 * null otherwise.
 */
package jrockit.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

  @TempDir
  Path root;

  /**
   * Creates root/dir/name with dir as its contents and sets its modification time in milliseconds.
   */
  private Path file(String dir, String name, long modified) throws IOException {
    Path f = Files.createDirectories(root.resolve(dir)).resolve(name);
    Files.writeString(f, dir);
    f.toFile().setLastModified(modified);
    return f;
  }

  @Test
  void findsTheOldestMatchAmongPrefixedDirectories() throws IOException {
    // Only shared-a and shared-b qualify: shared-c holds another name, private lacks the prefix
    // though it is older, and shared-file is a plain file; shared-b at 2e9 ms beats 3e9.
    file("shared-a", "lib.jsa", 3_000_000_000L);
    Path oldest = file("shared-b", "lib.jsa", 2_000_000_000L);
    file("shared-c", "other.jsa", 1_000_000_000L);
    file("private", "lib.jsa", 1_000_000_000L);
    Files.writeString(root.resolve("shared-file"), "a plain file matching the prefix");

    // The result is compared as a canonical path.
    assertEquals(oldest.toFile().getCanonicalPath(),
        FileUtils.findSharedFile(root.toString(), "shared-", "lib.jsa"));
  }

  @Test
  void givesNullForAMissingRootOrNoMatch() throws IOException {
    file("shared-a", "other.jsa", 1_000_000_000L);
    assertNull(FileUtils.findSharedFile(root.toString(), "shared-", "lib.jsa"));
    assertNull(FileUtils.findSharedFile(new File(root.toFile(), "missing").getPath(), "shared-",
        "lib.jsa"));
  }
}
