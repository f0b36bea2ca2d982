// Stand-in for the IDE platform's OpenFileDescriptor: a place in a file to open: a file not open yet opens (see
// FileEditorManager; a text file that no registered provider's editor shows in a text editor), and the caret of the file's open
// text editor goes there.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

public class OpenFileDescriptor implements Navigatable {
  private final Project myProject;
  private final VirtualFile myFile;
  private final int myOffset;

  public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
    myProject = project;
    myFile = file;
    myOffset = offset;
  }

  public OpenFileDescriptor(Project project, VirtualFile file) {
    this(project, file, -1);
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public int getOffset() {
    return myOffset;
  }

  @Override
  public void navigate(boolean requestFocus) {
    // Where the file is open in an editor, its caret goes to the place.
    FileEditorManager manager = FileEditorManager.getInstance(myProject);
    if (manager.getSelectedEditor(myFile) == null) {
      com.intellij.openapi.editor.Document document = manager.openFile(myFile, requestFocus).length > 0 ? null
                                                      : FileDocumentManager.getInstance().getDocument(myFile);
      if (document != null) manager.setOpenEditor(myFile, com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(document, myProject, null));
    }
    if (FileEditorManager.getInstance(myProject).getSelectedEditor(myFile) instanceof TextEditor editor && myOffset >= 0) {
      editor.getEditor().getCaretModel().moveToOffset(myOffset);
    }
  }

  @Override
  public boolean canNavigate() {
    return myFile.isValid();
  }

  public Project getProject() {
    return myProject;
  }
}
