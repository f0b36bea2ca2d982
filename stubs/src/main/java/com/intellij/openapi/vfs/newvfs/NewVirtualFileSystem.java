// Stand-in for the IDE platform's NewVirtualFileSystem: a file system that answers for files by path: attributes, children, content.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.util.io.FileAttributes;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class NewVirtualFileSystem extends VirtualFileSystem {
  public abstract VirtualFile findFileByPathIfCached(String path);

  /**
   * This stub returns the path unchanged, while the platform's default replaces each '/' with the
   * system's file separator, so on Windows "C:/a/b" comes back as "C:\a\b" there but stays
   * "C:/a/b" here.
   */
  public String extractPresentableUrl(String path) {
    return path;
  }

  protected String normalize(String path) {
    return path;
  }

  protected abstract String extractRootPath(String path);

  public abstract int getRank();

  public abstract VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile newParent, String copyName) throws IOException;

  public abstract VirtualFile createChildDirectory(Object requestor, VirtualFile parent, String dir) throws IOException;

  public abstract VirtualFile createChildFile(Object requestor, VirtualFile parent, String file) throws IOException;

  public abstract void deleteFile(Object requestor, VirtualFile file) throws IOException;

  public abstract void moveFile(Object requestor, VirtualFile file, VirtualFile newParent) throws IOException;

  public abstract void renameFile(Object requestor, VirtualFile file, String newName) throws IOException;

  public abstract FileAttributes getAttributes(VirtualFile file);

  public abstract boolean exists(VirtualFile file);

  public abstract String[] list(VirtualFile file);

  public abstract boolean isDirectory(VirtualFile file);

  public abstract boolean isWritable(VirtualFile file);

  /** File systems without links keep the default. */
  public boolean isSymLink(VirtualFile file) {
    return false;
  }

  public boolean isCaseSensitive() {
    return true;
  }

  public abstract long getTimeStamp(VirtualFile file);

  public abstract long getLength(VirtualFile file);

  public abstract void setTimeStamp(VirtualFile file, long timeStamp) throws IOException;

  public abstract void setWritable(VirtualFile file, boolean writableFlag) throws IOException;

  public abstract byte[] contentsToByteArray(VirtualFile file) throws IOException;

  public abstract InputStream getInputStream(VirtualFile file) throws IOException;

  public abstract OutputStream getOutputStream(VirtualFile file, Object requestor, long modStamp, long timeStamp) throws IOException;
}
