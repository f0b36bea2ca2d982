// Stand-in for the IDE platform's VfsUtil: helpers over virtual files, working on the local file system.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Helpers that resolve every file through the local file system; refresh flags are ignored, and
 * the markDirty methods do nothing here, where the IDE would reload files from disk.
 */
public class VfsUtil extends VfsUtilCore {
  public static VirtualFile findRelativeFile(VirtualFile base, String... names) {
    VirtualFile file = base;
    for (String name : names) {
      if (file == null) return null;
      file = name.equals("..") ? file.getParent() : file.findChild(name);
    }
    return file;
  }

  /** A path relative to base, parts split at '/'; "." and empty parts are skipped. */
  public static VirtualFile findRelativeFile(String uri, VirtualFile base) {
    if (base == null || uri == null) return null;
    return findRelativeFile(base, java.util.Arrays.stream(uri.split("/")).filter(s -> !s.isEmpty() && !s.equals(".")).toArray(String[]::new));
  }

  /**
   * refreshIfNeeded is ignored, unlike the IDE, which refreshes to find a file it does not yet
   * know.
   */
  public static VirtualFile findFileByIoFile(File file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByIoFile(file);
  }

  public static VirtualFile findFile(java.nio.file.Path path, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
  }

  public static VirtualFile findFileByURL(URL url) {
    return "file".equals(url.getProtocol()) ? LocalFileSystem.getInstance().findFileByPath(url.getPath()) : null;
  }

  public static URL convertToURL(String vfsUrl) {
    try {
      String protocol = VirtualFileManager.extractProtocol(vfsUrl);
      return new URL(protocol == null ? "file" : protocol, "", VirtualFileManager.extractPath(vfsUrl));
    }
    catch (MalformedURLException e) {
      return null;
    }
  }

  public static void saveText(VirtualFile file, String text) throws IOException {
    Files.writeString(virtualToIoFile(file).toPath(), text, StandardCharsets.UTF_8);
  }

  public static VirtualFile createDirectories(String directoryPath) throws IOException {
    Files.createDirectories(new File(directoryPath).toPath());
    return LocalFileSystem.getInstance().findFileByPath(directoryPath);
  }

  /**
   * Visits the file and, for a folder, everything under it; stops once the processor says false.
   */
  public static boolean processFilesRecursively(VirtualFile root, com.intellij.util.Processor<? super VirtualFile> processor) {
    if (!processor.process(root)) return false;
    if (root.isDirectory()) {
      for (VirtualFile child : root.getChildren()) {
        if (!processFilesRecursively(child, processor)) return false;
      }
    }
    return true;
  }

  /**
   * Makes a new empty file name.ext in the folder, or name1.ext, name2.ext ... when that one exists.
   */
  public static VirtualFile createChildSequent(Object requestor, VirtualFile dir, String name, String extension) throws IOException {
    String suffix = extension.isEmpty() ? "" : "." + extension;
    String fileName = name + suffix;
    for (int i = 1; dir.findChild(fileName) != null; i++) fileName = name + i + suffix;
    return dir.createChildData(requestor, fileName);
  }

  public static void markDirty(boolean recursive, boolean reloadChildren, VirtualFile... files) {
  }

  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
  }
}
