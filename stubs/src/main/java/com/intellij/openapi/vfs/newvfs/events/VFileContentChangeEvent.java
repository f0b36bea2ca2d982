// Stand-in for the IDE platform's VFileContentChangeEvent: the content of a file changed.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class VFileContentChangeEvent extends VFileEvent {
  private final VirtualFile myFile;

  /**
   * Unlike the platform class, takes and keeps no modification stamps.
   */
  public VFileContentChangeEvent(Object requestor, VirtualFile file) {
    super(requestor);
    myFile = file;
  }

  @Override
  public String getPath() {
    return myFile.getPath();
  }

  @Override
  public VirtualFile getFile() {
    return myFile;
  }

  @Override
  public VirtualFileSystem getFileSystem() {
    return myFile.getFileSystem();
  }
}
