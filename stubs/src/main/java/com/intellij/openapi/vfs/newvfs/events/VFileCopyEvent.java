// Stand-in for the IDE platform's VFileCopyEvent: a file copied into a folder under a new name.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class VFileCopyEvent extends VFileEvent {
  private final VirtualFile myFile;
  private final VirtualFile myNewParent;
  private final String myNewChildName;

  public VFileCopyEvent(Object requestor, VirtualFile original, VirtualFile newParent, String newChildName) {
    super(requestor);
    myFile = original;
    myNewParent = newParent;
    myNewChildName = newChildName;
  }

  /** The original file. */
  @Override
  public VirtualFile getFile() {
    return myFile;
  }

  @Override
  public String getPath() {
    return myNewParent.getPath() + "/" + myNewChildName;
  }

  public VirtualFile getNewParent() {
    return myNewParent;
  }

  public String getNewChildName() {
    return myNewChildName;
  }

  public VirtualFile findCreatedFile() {
    return myNewParent.findChild(myNewChildName);
  }

  @Override
  public VirtualFileSystem getFileSystem() {
    return myFile.getFileSystem();
  }
}
