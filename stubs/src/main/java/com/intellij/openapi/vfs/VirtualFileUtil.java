// Stand-in for the IDE platform's VirtualFileUtil: reads a file's text (as UTF-8).
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class VirtualFileUtil {
  private VirtualFileUtil() {
  }

  public static String readText(VirtualFile file) throws IOException {
    return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
  }
}
