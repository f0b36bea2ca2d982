package com.intellij.docker.remote.run.runtime;

import org.jetbrains.annotations.NotNull;

/**
 * Host paths as the Docker engine wants them: with forward slashes, and a Windows drive written as
 * a leading folder, so "C:\Users\me" becomes "/c/Users/me".
 */
final class UnixPathUtil {
  private UnixPathUtil() {
  }

  static @NotNull String toUnixPath(@NotNull String path) {
    String result = path.replace('\\', '/');
    if (result.length() >= 2 && result.charAt(1) == ':' && Character.isLetter(result.charAt(0))) {
      result = "/" + Character.toLowerCase(result.charAt(0)) + result.substring(2);
    }
    return result;
  }
}
