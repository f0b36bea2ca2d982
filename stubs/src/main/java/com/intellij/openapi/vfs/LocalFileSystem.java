// Stand-in for the IDE platform's LocalFileSystem: files on this machine (none are indexed here,
// so none is found).
package com.intellij.openapi.vfs;

import java.io.File;

public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFileByIoFile(File file) {
    return null;
  }
}
