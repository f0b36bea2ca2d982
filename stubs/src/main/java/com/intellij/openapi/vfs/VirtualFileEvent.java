// Stand-in for the IDE platform's VirtualFileEvent: a change of a file (created, deleted, changed).
package com.intellij.openapi.vfs;

import java.util.EventObject;

public class VirtualFileEvent extends EventObject {
  private final VirtualFile myFile;
  private final VirtualFile myParent;
  private final Object myRequestor;

  public VirtualFileEvent(Object requestor, VirtualFile file, VirtualFile parent) {
    super(file);
    myRequestor = requestor;
    myFile = file;
    myParent = parent;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public String getFileName() {
    return myFile.getName();
  }

  public VirtualFile getParent() {
    return myParent;
  }

  public Object getRequestor() {
    return myRequestor;
  }
}
