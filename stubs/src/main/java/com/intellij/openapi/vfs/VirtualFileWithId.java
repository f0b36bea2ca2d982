// Stand-in for the IDE platform's VirtualFileWithId: a virtual file with a numeric id in the file system's records.
package com.intellij.openapi.vfs;

public interface VirtualFileWithId {
  int getId();
}
