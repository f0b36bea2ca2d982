// Stand-in for the IDE platform's EditorWindow: one group of editor tabs.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.HashSet;
import java.util.Set;

public class EditorWindow {
  private final Set<VirtualFile> myPinned = new HashSet<>();

  public void setFilePinned(VirtualFile file, boolean pinned) {
    if (pinned) myPinned.add(file);
    else myPinned.remove(file);
  }

  public boolean isFilePinned(VirtualFile file) {
    return myPinned.contains(file);
  }

  /** Closes the file's tab in this window; there are no tabs here. */
  public void closeFile(@org.jetbrains.annotations.NotNull com.intellij.openapi.vfs.VirtualFile file) {
  }
}
