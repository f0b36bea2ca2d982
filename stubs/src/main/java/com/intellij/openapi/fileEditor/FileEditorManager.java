// Stand-in for the IDE platform's FileEditorManager: the open editor tabs (here: none).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManager {
  private static final FileEditorManager INSTANCE = new com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl();

  public static FileEditorManager getInstance(Project project) {
    return INSTANCE;
  }

  /** The project whose tabs these are; this one manager serves every project, so none. */
  public Project getProject() {
    return null;
  }

  /** The editor of the selected tab; there are none here. */
  public com.intellij.openapi.editor.Editor getSelectedTextEditor() {
    return null;
  }

  public FileEditor getSelectedEditor(VirtualFile file) {
    return null;
  }

  /** Opens the file in an editor tab; there are no editors here, so nothing opens. */
  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    return new FileEditor[0];
  }

  /** Closes the editors of the file (none are open here). */
  public void closeFile(com.intellij.openapi.vfs.VirtualFile file) {
  }

  /** The files of the selected tabs; there are no tabs here. */
  public VirtualFile[] getSelectedFiles() {
    return VirtualFile.EMPTY_ARRAY;
  }

  public VirtualFile[] getOpenFiles() {
    return VirtualFile.EMPTY_ARRAY;
  }

  public FileEditor[] getAllEditors(VirtualFile file) {
    return new FileEditor[0];
  }

  public void addTopComponent(FileEditor editor, javax.swing.JComponent component) {
  }

  public void removeTopComponent(FileEditor editor, javax.swing.JComponent component) {
  }

  /** Opens the file at the descriptor's place; there is no editor to give back here. */
  public com.intellij.openapi.editor.Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    return null;
  }
}
