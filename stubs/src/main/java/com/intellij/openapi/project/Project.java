// Stand-in for the IDE platform's Project: an open project.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

public interface Project {
  boolean isDefault();

  boolean isDisposed();

  default VirtualFile getBaseDir() {
    return null;
  }
}
