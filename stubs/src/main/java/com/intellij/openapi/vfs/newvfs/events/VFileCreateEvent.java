// Stand-in for the IDE platform's VFileCreateEvent: a file or folder created in a folder.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class VFileCreateEvent extends VFileEvent {
  private final VirtualFile myParent;
  private final String myChildName;
  private final boolean myDirectory;

  public VFileCreateEvent(Object requestor, VirtualFile parent, String childName, boolean isDirectory) {
    super(requestor);
    myParent = parent;
    myChildName = childName;
    myDirectory = isDirectory;
  }

  public VirtualFile getParent() {
    return myParent;
  }

  public String getChildName() {
    return myChildName;
  }

  public boolean isDirectory() {
    return myDirectory;
  }

  @Override
  public String getPath() {
    return myParent.getPath() + "/" + myChildName;
  }

  @Override
  public VirtualFile getFile() {
    return myParent.findChild(myChildName);
  }

  @Override
  public VirtualFileSystem getFileSystem() {
    return myParent.getFileSystem();
  }
}
