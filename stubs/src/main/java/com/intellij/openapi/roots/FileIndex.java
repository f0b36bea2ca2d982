// Stand-in for the IDE platform's FileIndex: tells whether a file lies in a project's (test) sources.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileIndex {
  boolean isInSourceContent(VirtualFile file);

  boolean isInTestSourceContent(VirtualFile file);
}
