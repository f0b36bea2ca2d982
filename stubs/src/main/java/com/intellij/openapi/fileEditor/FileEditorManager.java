// Stand-in for the IDE platform's FileEditorManager: the files open in a project's editor tabs, the last opened one selected,
// opening one told on the project's message bus; the text editor that the host opens on the file it works in, as the user's
// is open in the IDE.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManager {
  private static final java.util.Map<Project, FileEditorManager> ourManagers = new java.util.WeakHashMap<>();
  private final Project myProject;
  private final java.util.List<VirtualFile> myOpenFiles = new java.util.ArrayList<>();

  protected FileEditorManager() {
    this(null);
  }

  protected FileEditorManager(Project project) {
    myProject = project;
  }

  public static FileEditorManager getInstance(Project project) {
    synchronized (ourManagers) {
      return ourManagers.computeIfAbsent(project, com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl::new);
    }
  }

  /** The project whose tabs these are. */
  public Project getProject() {
    return myProject;
  }

  /** The editor of the selected tab; there are none here. */
  public com.intellij.openapi.editor.Editor getSelectedTextEditor() {
    return null;
  }

  /** The text editors open on files: the host opens one on the file that a quick fix runs in. */
  private final java.util.Map<VirtualFile, TextEditor> myOpen = new java.util.HashMap<>();

  /** The host opens (editor given) or closes (null) the text editor of a file. */
  public void setOpenEditor(VirtualFile file, com.intellij.openapi.editor.Editor editor) {
    if (editor == null) {
      myOpen.remove(file);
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
    }
  }

  /** The text editor open on the file, if any. */
  public FileEditor getSelectedEditor(VirtualFile file) {
    return myOpen.get(file);
  }

  /** Opens the file in a tab and selects it; no editor is made here. */
  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    boolean opened;
    synchronized (myOpenFiles) {
      opened = !myOpenFiles.remove(file);
      myOpenFiles.add(file);
    }
    if (opened && myProject != null) {
      myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file);
    }
    return new FileEditor[0];
  }

  /** Closes the tab of the file. */
  public void closeFile(com.intellij.openapi.vfs.VirtualFile file) {
    synchronized (myOpenFiles) {
      myOpenFiles.remove(file);
    }
  }

  /** The file of the selected tab: the last one opened. */
  public VirtualFile[] getSelectedFiles() {
    synchronized (myOpenFiles) {
      return myOpenFiles.isEmpty() ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{myOpenFiles.get(myOpenFiles.size() - 1)};
    }
  }

  public VirtualFile[] getOpenFiles() {
    synchronized (myOpenFiles) {
      return myOpenFiles.toArray(VirtualFile.EMPTY_ARRAY);
    }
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
