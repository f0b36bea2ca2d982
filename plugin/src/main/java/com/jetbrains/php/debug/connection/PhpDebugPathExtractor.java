package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a file path or URL as the debugger engine names it into a plain remote file path.
 */
public interface PhpDebugPathExtractor {
  @NotNull
  String extractPath(@NotNull String remoteFilePath);
}
