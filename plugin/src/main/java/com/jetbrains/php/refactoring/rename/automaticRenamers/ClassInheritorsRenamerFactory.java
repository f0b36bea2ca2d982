package com.jetbrains.php.refactoring.rename.automaticRenamers;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers shared by the renamers that follow a class rename.
 */
public final class ClassInheritorsRenamerFactory {
  private ClassInheritorsRenamerFactory() {
  }

  /** True when the text contains any of the file names, e.g. a comment that mentions "Foo.php". */
  public static boolean containsFileNames(@NotNull Collection<String> fileNames, @NotNull String text) {
    for (String fileName : fileNames) {
      if (text.contains(fileName)) return true;
    }
    return false;
  }
}
