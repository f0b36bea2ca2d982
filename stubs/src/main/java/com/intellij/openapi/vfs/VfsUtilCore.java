// Stand-in for the IDE platform's VfsUtilCore: between virtual files and java.io files.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public class VfsUtilCore {
  /** Whether ancestor is file itself (unless strict) or one of its parents. */
  public static boolean isAncestor(@NotNull VirtualFile ancestor, @NotNull VirtualFile file, boolean strict) {
    VirtualFile current = strict ? file.getParent() : file;
    while (current != null) {
      if (current.equals(ancestor)) return true;
      current = current.getParent();
    }
    return false;
  }

  public static @NotNull File virtualToIoFile(@NotNull VirtualFile file) {
    return new File(file.getPath());
  }

  public static VirtualFile @NotNull [] toVirtualFileArray(@NotNull java.util.Collection<? extends VirtualFile> files) {
    return files.toArray(new VirtualFile[0]);
  }

  /** The virtual file system URL of a local path: "file://" and the path with forward slashes. */
  public static @NotNull String pathToUrl(@NotNull String path) {
    return "file://" + path.replace('\\', '/');
  }

  /** Whether the file is one of the roots or lies under one. */
  public static boolean isUnder(@NotNull VirtualFile file, @org.jetbrains.annotations.Nullable java.util.Set<VirtualFile> roots) {
    if (roots == null || roots.isEmpty()) return false;
    for (VirtualFile parent = file; parent != null; parent = parent.getParent()) {
      if (roots.contains(parent)) return true;
    }
    return false;
  }
}
