// Stand-in for the IDE platform's EditorTextField: a one-line code editor field; holds its text in a Document that tells listeners of changes, shows nothing.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;

public class EditorTextField extends JPanel {
  private final Document myDocument;
  private final Project myProject;
  private final FileType myFileType;

  public EditorTextField() {
    this("");
  }

  public EditorTextField(@NotNull String text) {
    this(text, null, null);
  }

  public EditorTextField(@NotNull String text, @Nullable Project project, @Nullable FileType fileType) {
    myDocument = EditorFactory.getInstance().createDocument(text);
    myProject = project;
    myFileType = fileType;
  }

  /** A field that edits the given document (e.g. a code fragment's), so what is typed is in it. */
  public EditorTextField(@NotNull Document document, @Nullable Project project, @Nullable FileType fileType) {
    myDocument = document;
    myProject = project;
    myFileType = fileType;
  }

  public @NotNull String getText() {
    return myDocument.getText();
  }

  public void setText(String text) {
    myDocument.setText(text == null ? "" : text);
  }

  public Document getDocument() {
    return myDocument;
  }

  public void addDocumentListener(DocumentListener listener) {
    myDocument.addDocumentListener(listener);
  }

  public void removeDocumentListener(DocumentListener listener) {
    myDocument.removeDocumentListener(listener);
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  public @Nullable FileType getFileType() {
    return myFileType;
  }

  /** No editor is ever opened here. */
  public @Nullable Editor getEditor() {
    return null;
  }

  public void setPreferredWidth(int width) {
  }
}
