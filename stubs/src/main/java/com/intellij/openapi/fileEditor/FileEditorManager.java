// Stand-in for the IDE platform's FileEditorManager: the open editor tabs (here: the text editor that the host opens on
// the file it works in, as the user's is open in the IDE, else none).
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

  /** The editor of the selected tab: the one last opened or selected, if still open. */
  public com.intellij.openapi.editor.Editor getSelectedTextEditor() {
    TextEditor selected = mySelected == null ? null : myOpen.get(mySelected);
    return selected == null ? null : selected.getEditor();
  }

  private VirtualFile mySelected;

  /** The text editors open on files: the host opens one on the file that a quick fix runs in. */
  private final java.util.Map<VirtualFile, TextEditor> myOpen = new java.util.HashMap<>();

  /** The host opens (editor given) or closes (null) the text editor of a file. */
  public void setOpenEditor(VirtualFile file, com.intellij.openapi.editor.Editor editor) {
    if (editor == null) {
      myOpen.remove(file);
      if (file.equals(mySelected)) mySelected = null;
    }
    else {
      myOpen.put(file, new TextEditor() {
        @Override
        public com.intellij.openapi.editor.Editor getEditor() {
          return editor;
        }

        @Override
        public VirtualFile getFile() {
          return file;
        }
      });
      mySelected = file;
    }
  }

  /** The text editor open on the file, if any. */
  public FileEditor getSelectedEditor(VirtualFile file) {
    return myOpen.get(file);
  }

  /** Opens the file in an editor tab (a new text editor on its document unless one is open) and selects it. */
  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    if (!myOpen.containsKey(file)) {
      com.intellij.openapi.editor.Document document = FileDocumentManager.getInstance().getDocument(file);
      if (document == null) return new FileEditor[0];
      setOpenEditor(file, com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(document, null, null));
    }
    mySelected = file;
    return new FileEditor[]{myOpen.get(file)};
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
