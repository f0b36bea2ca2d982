// Stand-in for the IDE platform's VirtualFileCopyEvent: a file made as a copy of another.
package com.intellij.openapi.vfs;

public class VirtualFileCopyEvent extends VirtualFileEvent {
  private final VirtualFile myOriginalFile;

  public VirtualFileCopyEvent(Object requestor, VirtualFile original, VirtualFile created) {
    super(requestor, created, created.getParent());
    myOriginalFile = original;
  }

  public VirtualFile getOriginalFile() {
    return myOriginalFile;
  }
}
