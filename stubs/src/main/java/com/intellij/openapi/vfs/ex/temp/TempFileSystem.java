// Stand-in for the IDE platform's TempFileSystem: the in-memory file system of tests (holds no files here).
package com.intellij.openapi.vfs.ex.temp;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.nio.file.Path;

public class TempFileSystem extends VirtualFileSystem {
  private static final TempFileSystem INSTANCE = new TempFileSystem();

  public static TempFileSystem getInstance() {
    return INSTANCE;
  }

  @Override
  public String getProtocol() {
    return "temp";
  }

  @Override
  public VirtualFile findFileByPath(String path) {
    return null;
  }

  public VirtualFile refreshAndFindFileByNioFile(Path path) {
    return findFileByPath(path.toString());
  }
}
