// Stand-in for the IDE platform's StandardFileSystems: the file systems every IDE has.
package com.intellij.openapi.vfs;

public final class StandardFileSystems {
  public static final String FILE_PROTOCOL = "file";

  private StandardFileSystems() {
  }

  public static VirtualFileSystem local() {
    return LocalFileSystem.getInstance();
  }
}
