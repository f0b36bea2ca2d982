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
  /** Visits root and what lies below it depth-first; the filter (null: all) decides what is entered. */
  public static boolean iterateChildrenRecursively(@NotNull VirtualFile root, VirtualFileFilter filter,
                                                   @NotNull com.intellij.openapi.roots.ContentIterator iterator) {
    if (filter != null && !filter.accept(root)) return true;
    if (!iterator.processFile(root)) return false;
    if (root.isDirectory()) {
      for (VirtualFile child : root.getChildren()) {
        if (!iterateChildrenRecursively(child, filter, iterator)) return false;
      }
    }
    return true;
  }

  public static @NotNull String pathToUrl(@NotNull String path) {
    return "file://" + path.replace('\\', '/');
  }

  /** The path of file below ancestor, with '/' between the names; null when ancestor does not hold it. */
  public static @org.jetbrains.annotations.Nullable String getRelativePath(@NotNull VirtualFile file, @NotNull VirtualFile ancestor) {
    return getRelativePath(file, ancestor, '/');
  }

  public static @org.jetbrains.annotations.Nullable String getRelativePath(@NotNull VirtualFile file, @NotNull VirtualFile ancestor, char separator) {
    if (!isAncestor(ancestor, file, false)) return null;
    String rel = file.getPath().substring(ancestor.getPath().length());
    if (rel.startsWith("/")) rel = rel.substring(1);
    return rel.replace('/', separator);
  }
}
