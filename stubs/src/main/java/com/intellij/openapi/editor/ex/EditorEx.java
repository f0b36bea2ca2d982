// Stand-in for the IDE platform's EditorEx: an editor with the extra details the platform's own views use.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;

public interface EditorEx extends Editor {
  default VirtualFile getVirtualFile() {
    return null;
  }

  default void setViewer(boolean isViewer) {
  }
}
