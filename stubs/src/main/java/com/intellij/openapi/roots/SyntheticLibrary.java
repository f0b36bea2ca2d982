// Stand-in for the IDE platform's SyntheticLibrary: files a plugin adds to a project as a library (not a module's).
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

public abstract class SyntheticLibrary {
  public abstract Collection<VirtualFile> getSourceRoots();
}
