// Stand-in for the IDE platform's LocalFileProvider: a file system whose files map back to files on the local disk.
package com.intellij.openapi.vfs;

public interface LocalFileProvider {
  VirtualFile getLocalVirtualFileFor(VirtualFile entryVFile);

  VirtualFile findLocalVirtualFileByPath(String path);
}
