// Stand-in for the IDE platform's VirtualFileFilter: picks files.
package com.intellij.openapi.vfs;

@FunctionalInterface
public interface VirtualFileFilter {
  VirtualFileFilter ALL = file -> true;
  VirtualFileFilter NONE = file -> false;

  boolean accept(VirtualFile file);
}
