// Stand-in for the IDE platform's FileEditorManager: the open editor tabs (here: the text editor of the file last opened).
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

  private com.intellij.openapi.editor.Editor mySelected;

  /** The editor of the selected tab: the file last opened; null before any. */
  public com.intellij.openapi.editor.Editor getSelectedTextEditor() {
    return mySelected;
  }

  public FileEditor getSelectedEditor(VirtualFile file) {
    return null;
  }

  /** Opens the file in an editor tab, which becomes the selected one (no file editors are made here). */
  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    com.intellij.openapi.editor.Document document = FileDocumentManager.getInstance().getDocument(file);
    if (document != null) mySelected = com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(document, getProject(), null);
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
