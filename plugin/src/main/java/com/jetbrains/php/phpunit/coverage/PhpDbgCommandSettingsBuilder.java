/*
 * Locates the phpdbg binary in the same directory as an interpreter's php executable, or fails
 * with an ExecutionException that names that directory.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.execution.ExecutionException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the phpdbg binary that collects coverage for a local interpreter: it sits beside the
 * interpreter's php executable.
 */
public final class PhpDbgCommandSettingsBuilder {
  private PhpDbgCommandSettingsBuilder() {
  }

  @NotNull
  public static String findPhpDbg(@NotNull PhpInterpreter interpreter) throws ExecutionException {
    String php = interpreter.getPathToPhpExecutable();
    File dir = php == null ? null : new File(php).getParentFile();
    if (dir != null) {
      // The plain name is tried before the Windows one, so /usr/bin/php yields /usr/bin/phpdbg. A
      // null php path, or one with no parent directory, skips the search and reports an empty
      // directory.
      for (String name : new String[]{"phpdbg", "phpdbg.exe"}) {
        File phpdbg = new File(dir, name);
        if (phpdbg.isFile()) {
          return phpdbg.getPath();
        }
      }
    }
    throw new ExecutionException(PhpBundle.message("phpunit.coverage.phpdbg.not.found", dir == null ? "" : dir.getPath()));
  }
}
