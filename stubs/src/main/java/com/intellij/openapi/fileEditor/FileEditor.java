// Stand-in for the IDE platform's FileEditor: an editor tab of a file.
package com.intellij.openapi.fileEditor;

public interface FileEditor extends com.intellij.openapi.Disposable {
  @Override
  default void dispose() {
  }

  default com.intellij.openapi.vfs.VirtualFile getFile() {
    return null;
  }

  default <T> T getUserData(com.intellij.openapi.util.Key<T> key) {
    return null;
  }

  default <T> void putUserData(com.intellij.openapi.util.Key<T> key, T value) {
  }

  default void setState(FileEditorState state) {
  }

  /**
   * This stub gives null; the platform makes each editor supply its own component.
   */
  default javax.swing.JComponent getComponent() {
    return null;
  }

  default javax.swing.JComponent getPreferredFocusedComponent() {
    return null;
  }
}
