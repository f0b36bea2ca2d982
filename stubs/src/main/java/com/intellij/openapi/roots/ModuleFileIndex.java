// Stand-in for the IDE platform's ModuleFileIndex: tells whether a file lies in a module's content.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public interface ModuleFileIndex {
  boolean isInContent(VirtualFile file);
}
