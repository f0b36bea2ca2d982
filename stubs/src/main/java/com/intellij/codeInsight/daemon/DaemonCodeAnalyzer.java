// Stand-in for the IDE platform's DaemonCodeAnalyzer: background highlighting. A restart asks for a file's highlighting
// to run again: the example host's highlighting pass (its "inspect") takes the request and runs once more (a restart
// of all files: nothing runs).
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class DaemonCodeAnalyzer {
  private static final DaemonCodeAnalyzer INSTANCE = new DaemonCodeAnalyzer();

  public static DaemonCodeAnalyzer getInstance(Project project) {
    return INSTANCE;
  }

  private final java.util.Set<Object> myRestarted = java.util.concurrent.ConcurrentHashMap.newKeySet();

  public void restart(PsiFile file) {
    myRestarted.add(file.getViewProvider().getVirtualFile());
  }

  public void restart() {
  }

  /** Whether the file's highlighting was restarted since the last call (the request is taken). */
  public boolean takeRestart(PsiFile file) {
    return myRestarted.remove(file.getViewProvider().getVirtualFile());
  }

  /** Restarts highlighting of all files; the reason is only for logs. */
  public void restart(Object reason) {
    restart();
  }

  public void restart(com.intellij.psi.PsiFile file, Object reason) {
    restart(file);
  }
}
