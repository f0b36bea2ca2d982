// Stand-in for the IDE platform's debugger XSourcePosition: a place in a source file (line and offset are 0-based).
package com.intellij.xdebugger;

import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;

public interface XSourcePosition {
  int getLine();

  int getOffset();

  @NotNull VirtualFile getFile();

  /** Something that opens the file at this position. */
  default @NotNull Navigatable createNavigatable(@NotNull Project project) {
    return PsiNavigationSupport.getInstance().createNavigatable(project, getFile(), getOffset());
  }
}
