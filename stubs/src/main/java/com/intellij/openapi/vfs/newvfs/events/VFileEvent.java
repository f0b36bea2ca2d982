// Stand-in for the IDE platform's VFileEvent: one change of the virtual file system.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public abstract class VFileEvent {
  private final Object myRequestor;

  protected VFileEvent(Object requestor) {
    myRequestor = requestor;
  }

  public Object getRequestor() {
    return myRequestor;
  }

  /** The path the event is about. */
  public abstract String getPath();

  /** The file the event is about; null when it does not exist (yet). */
  public abstract VirtualFile getFile();

  public abstract VirtualFileSystem getFileSystem();

  public boolean isFromRefresh() {
    return false;
  }
}
