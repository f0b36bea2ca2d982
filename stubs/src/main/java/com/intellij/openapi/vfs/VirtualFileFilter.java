// Stand-in for the IDE platform's VirtualFileFilter: which files a walk enters.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface VirtualFileFilter {
  boolean accept(@NotNull VirtualFile file);

  VirtualFileFilter ALL = file -> true;
}
