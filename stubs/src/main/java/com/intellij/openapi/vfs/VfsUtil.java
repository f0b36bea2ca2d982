// Stand-in for the IDE platform's VfsUtil: marks files as needing a refresh; nothing is cached here to mark.
package com.intellij.openapi.vfs;

public class VfsUtil extends VfsUtilCore {
  public static void markDirty(boolean recursive, boolean reloadChildren, VirtualFile... files) {
  }
}
