// Stand-in for the IDE platform's RefreshQueue: refreshes files and then runs a follow-up; nothing is cached here, so it only runs the follow-up.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

public class RefreshQueue {
  private static final RefreshQueue INSTANCE = new RefreshQueue();

  public static RefreshQueue getInstance() {
    return INSTANCE;
  }

  public void refresh(boolean async, boolean recursive, Runnable finishRunnable, VirtualFile... files) {
    if (finishRunnable != null) finishRunnable.run();
  }

  public void refresh(boolean async, boolean recursive, Runnable finishRunnable, java.util.Collection<? extends VirtualFile> files) {
    if (finishRunnable != null) finishRunnable.run();
  }
}
