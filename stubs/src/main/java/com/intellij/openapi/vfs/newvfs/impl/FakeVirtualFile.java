// Stand-in for the IDE platform's FakeVirtualFile: a named child of a real file that does not exist on disk.
package com.intellij.openapi.vfs.newvfs.impl;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.IOException;

public class FakeVirtualFile extends VirtualFile {
  private final VirtualFile myParent;
  private final String myName;

  public FakeVirtualFile(VirtualFile parent, String name) {
    myParent = parent;
    myName = name;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getPath() {
    return myParent.getPath() + "/" + myName;
  }

  @Override
  public VirtualFileSystem getFileSystem() {
    return myParent.getFileSystem();
  }

  @Override
  public VirtualFile getParent() {
    return myParent;
  }

  @Override
  public VirtualFile[] getChildren() {
    return null;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isValid() {
    return false;
  }

  @Override
  public byte[] contentsToByteArray() throws IOException {
    throw new IOException("no content: " + getPath());
  }

  /** Sets the user data only while it still holds the old value. */
  public <T> boolean replace(Key<T> key, T oldValue, T newValue) {
    if (getUserData(key) != oldValue) return false;
    putUserData(key, newValue);
    return true;
  }
}
