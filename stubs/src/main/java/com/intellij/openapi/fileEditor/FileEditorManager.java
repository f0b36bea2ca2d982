// Stand-in for the IDE platform's FileEditorManager: the files open in a project's editor tabs, the last opened one selected
// (besides the text editor the host opens on a file while a quick fix runs, a file opens in the editors that the registered
// fileEditorProviders that accept it make); opening one is told on the project's message bus.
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

  /** A text editor on the file of the selected tab; null where no tab is open. */
  public com.intellij.openapi.editor.Editor getSelectedTextEditor() {
    VirtualFile[] selected = getSelectedFiles();
    com.intellij.openapi.editor.Document document = selected.length == 0 ? null : FileDocumentManager.getInstance().getDocument(selected[0]);
    return document == null ? null : com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(document, myProject, null);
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

  /** The text editor open on the file, else the first editor a provider made for it, if any. */
  public FileEditor getSelectedEditor(VirtualFile file) {
    FileEditor[] made = getAllEditors(file);
    return myOpen.containsKey(file) || made.length == 0 ? myOpen.get(file) : made[0];
  }

  /** The editors that the registered providers made for each open file. */
  private final java.util.Map<VirtualFile, FileEditor[]> myEditors = new java.util.HashMap<>();

  /** Opens the file in a tab, in the editors of the registered providers that accept it, and selects it. */
  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    boolean opened;
    synchronized (myOpenFiles) {
      opened = !myOpenFiles.remove(file);
      myOpenFiles.add(file);
    }
    if (opened && myProject != null) {
      java.util.List<FileEditor> editors = new java.util.ArrayList<>();
      ClassLoader loader = FileEditorManager.class.getClassLoader();
      for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "fileEditorProvider")) {
        FileEditorProvider provider = (FileEditorProvider)com.intellij.ide.plugins.ExampleHost.create(
          "fileEditorProvider", entry.getAttribute("implementation"), "", loader).instanceOrFail();
        if (provider.accept(myProject, file)) editors.add(provider.createEditor(myProject, file));
      }
      synchronized (myOpenFiles) {
        myEditors.put(file, editors.toArray(new FileEditor[0]));
      }
      myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file);
    }
    return getAllEditors(file);
  }

  /** Closes the tab of the file. */
  public void closeFile(com.intellij.openapi.vfs.VirtualFile file) {
    synchronized (myOpenFiles) {
      myOpenFiles.remove(file);
      myEditors.remove(file);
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
    synchronized (myOpenFiles) {
      return myEditors.getOrDefault(file, new FileEditor[0]);
    }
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
