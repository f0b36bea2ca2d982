package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a file location reported by a debugger (for example a file:// URL) into a plain path.
 */
public interface PhpDebugPathExtractor {
  @NotNull
  String extractPath(@NotNull String remoteFilePath);
}
