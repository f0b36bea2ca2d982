// Stand-in for the IDE platform's debugger XSourcePosition: a place in a source file (line and offset are 0-based).
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface XSourcePosition {
  int getLine();

  int getOffset();

  @NotNull VirtualFile getFile();
}
