// Stand-in for the IDE platform's VfsUtil: helpers over virtual files, working on the local file system.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VfsUtil extends VfsUtilCore {
  public static VirtualFile findRelativeFile(VirtualFile base, String... names) {
    VirtualFile file = base;
    for (String name : names) {
      if (file == null) return null;
      file = name.equals("..") ? file.getParent() : file.findChild(name);
    }
    return file;
  }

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

  public static void markDirty(boolean recursive, boolean reloadChildren, VirtualFile... files) {
  }

  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
  }
}
