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

  /** The nearest of the file's folders (itself included) of that name, or null. */
  public static VirtualFile findContainingDirectory(@NotNull VirtualFile file, @NotNull CharSequence name) {
    for (VirtualFile dir = file; dir != null; dir = dir.getParent()) {
      if (dir.isDirectory() && dir.getName().contentEquals(name)) return dir;
    }
    return null;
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


  /** The path part of a url such as file:///a/b (after the "://"). */
  public static @NotNull String urlToPath(String url) {
    if (url == null) return "";
    int i = url.indexOf("://");
    return i < 0 ? url : url.substring(i + 3);
  }

  /** A set of files that drops any file lying under another one of the set. */
  public static class DistinctVFilesRootsCollection extends java.util.AbstractCollection<VirtualFile> {
    private final java.util.List<VirtualFile> myRoots = new java.util.ArrayList<>();

    public DistinctVFilesRootsCollection() {
    }

    public DistinctVFilesRootsCollection(VirtualFile @NotNull [] roots) {
      for (VirtualFile root : roots) add(root);
    }

    @Override
    public boolean add(VirtualFile file) {
      for (VirtualFile root : myRoots) {
        if (isAncestor(root, file, false)) return false;
      }
      myRoots.removeIf(root -> isAncestor(file, root, false));
      return myRoots.add(file);
    }

    @Override
    public java.util.Iterator<VirtualFile> iterator() {
      return myRoots.iterator();
    }

    @Override
    public int size() {
      return myRoots.size();
    }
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

  /** The path from src to dst, going up with ".." where needed; null when they share no root. */
  public static String findRelativePath(@NotNull VirtualFile src, @NotNull VirtualFile dst, char separator) {
    java.nio.file.Path from = java.nio.file.Path.of(src.isDirectory() ? src.getPath() : src.getParent().getPath());
    java.nio.file.Path to = java.nio.file.Path.of(dst.getPath());
    if (from.getRoot() == null ? to.getRoot() != null : !from.getRoot().equals(to.getRoot())) return null;
    return from.relativize(to).toString().replace(File.separatorChar, separator);
  }

  /** The file's text in its charset, without a byte-order mark. */
  public static @NotNull String loadText(@NotNull VirtualFile file) throws java.io.IOException {
    String text = new String(file.contentsToByteArray(), file.getCharset());
    return text.startsWith("\uFEFF") ? text.substring(1) : text;
  }

  /** Whether the file's path is the given path (separators and "." parts aside). */
  public static boolean pathEqualsTo(VirtualFile file, String path) {
    return file != null && path != null &&
           com.intellij.openapi.util.io.FileUtil.toCanonicalPath(file.getPath()).equals(com.intellij.openapi.util.io.FileUtil.toCanonicalPath(path));
  }

  public static boolean isEqualOrAncestor(@NotNull String ancestorUrl, @NotNull String fileUrl) {
    return com.intellij.openapi.util.io.FileUtil.isAncestor(ancestorUrl, fileUrl, false);
  }

  /** Whether the file is one of the roots or lies under one. */
  public static boolean isUnder(@NotNull VirtualFile file, java.util.Set<? extends VirtualFile> roots) {
    if (roots == null || roots.isEmpty()) return false;
    for (VirtualFile current = file; current != null; current = current.getParent()) {
      if (roots.contains(current)) return true;
    }
    return false;
  }

  /** Visits the file and, where the visitor lets it, everything under it, depth first. */
  public static VirtualFileVisitor.Result visitChildrenRecursively(@NotNull VirtualFile file, @NotNull VirtualFileVisitor<?> visitor) {
    VirtualFileVisitor.Result result = visitor.visitFileEx(file);
    if (!result.skipChildren && file.isDirectory()) {
      VirtualFile[] children = file.getChildren();
      if (children != null) {
        for (VirtualFile child : children) visitChildrenRecursively(child, visitor);
      }
      visitor.afterChildrenVisited(file);
    }
    return result;
  }
}
