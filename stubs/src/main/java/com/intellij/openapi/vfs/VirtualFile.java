// Stand-in for the IDE platform's VirtualFile: a file or folder as the IDE sees it.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the files here: each instance keeps its user data in its own map, and deletes, writes
 * and new children go straight to disk through the file's path.
 */
public abstract class VirtualFile implements UserDataHolder {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];
  public static final String PROP_NAME = "name";
  private final Map<Key<?>, Object> myUserData = new ConcurrentHashMap<>();

  public abstract String getName();

  public abstract String getPath();

  public abstract VirtualFileSystem getFileSystem();

  public abstract VirtualFile getParent();

  public abstract VirtualFile[] getChildren();

  public abstract boolean isDirectory();

  public abstract byte[] contentsToByteArray() throws IOException;

  public boolean isValid() {
    return true;
  }

  public boolean exists() {
    return isValid();
  }

  /**
   * Always true here, unlike the IDE, which reports whether the file can actually be written.
   */
  public boolean isWritable() {
    return true;
  }

  public boolean isInLocalFileSystem() {
    return false;
  }

  public String getUrl() {
    return getFileSystem().getProtocol() + "://" + getPath();
  }

  public boolean isCaseSensitive() {
    return true;
  }

  public String getPresentableUrl() {
    return getPath();
  }

  public String getCanonicalPath() {
    return getPath();
  }

  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public String getNameWithoutExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public com.intellij.openapi.fileTypes.FileType getFileType() {
    return com.intellij.openapi.fileTypes.FileTypeRegistry.getInstance().getFileTypeByFileName(getName());
  }

  public String getPresentableName() {
    return getName();
  }

  public java.nio.file.Path toNioPath() {
    return java.nio.file.Path.of(getPath());
  }

  /**
   * Deletes the file on disk (local files only).
   */
  public void delete(Object requestor) throws IOException {
    java.nio.file.Files.deleteIfExists(toNioPath());
  }

  /** Moves the file into the folder (local files only). */
  public void move(Object requestor, VirtualFile newParent) throws IOException {
    throw new IOException("Cannot move " + getPath());
  }

  /** Gives the file a new name in its folder (local files only). */
  public void rename(Object requestor, String newName) throws IOException {
    throw new IOException("Cannot rename " + getPath());
  }

  /**
   * Replaces the file's content on disk (local files only).
   */
  public void setBinaryContent(byte[] content) throws IOException {
    java.nio.file.Files.write(toNioPath(), content);
  }

  /**
   * Makes an empty file in this folder on disk and returns it.
   */
  public VirtualFile createChildData(Object requestor, String name) throws IOException {
    java.nio.file.Files.createFile(toNioPath().resolve(name));
    refresh(false, false);
    VirtualFile child = findChild(name);
    if (child == null) throw new IOException("Cannot create " + name);
    return child;
  }

  /** The child of that name, made empty on disk first when it is missing. */
  public VirtualFile findOrCreateChildData(Object requestor, String name) throws IOException {
    VirtualFile child = findChild(name);
    return child != null ? child : createChildData(requestor, name);
  }

  /**
   * Makes a folder in this folder on disk and returns it.
   */
  public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
    java.nio.file.Files.createDirectory(toNioPath().resolve(name));
    refresh(false, false);
    VirtualFile child = findChild(name);
    if (child == null) throw new IOException("Cannot create " + name);
    return child;
  }

  public CharSequence getNameSequence() {
    return getName();
  }

  /**
   * Does nothing here, where the IDE would reload the file's state from disk.
   */
  public void refresh(boolean asynchronous, boolean recursive) {
  }

  /** Refreshes, then runs the callback (if any). */
  public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
    refresh(asynchronous, recursive);
    if (postRunnable != null) postRunnable.run();
  }

  /** Writes the file's content on disk. */
  public java.io.OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
    return java.nio.file.Files.newOutputStream(toNioPath());
  }

  public VirtualFile findChild(String name) {
    VirtualFile[] children = getChildren();
    if (children == null) return null;
    for (VirtualFile child : children) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }

  public VirtualFile findFileByRelativePath(String relativePath) {
    VirtualFile file = this;
    for (String name : relativePath.split("/")) {
      if (name.isEmpty() || name.equals(".")) continue;
      file = name.equals("..") ? file.getParent() : file.findChild(name);
      if (file == null) return null;
    }
    return file;
  }

  public InputStream getInputStream() throws IOException {
    return new ByteArrayInputStream(contentsToByteArray());
  }

  public long getLength() {
    try {
      return contentsToByteArray().length;
    }
    catch (IOException e) {
      return 0;
    }
  }

  /**
   * Fixed at 0 here, unlike the IDE's stamps, which change with the file; local files override it.
   */
  public long getTimeStamp() {
    return 0;
  }

  public long getModificationStamp() {
    return 0;
  }

  /**
   * Always UTF-8 here, whatever encoding the IDE would detect or have configured.
   */
  public Charset getCharset() {
    return StandardCharsets.UTF_8;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getUserData(Key<T> key) {
    return (T)myUserData.get(key);
  }

  @Override
  public <T> void putUserData(Key<T> key, T value) {
    if (value == null) myUserData.remove(key);
    else myUserData.put(key, value);
  }

  @Override
  public String toString() {
    return "VirtualFile: " + getPresentableUrl();
  }

}
