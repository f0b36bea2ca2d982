// Stand-in for the IDE platform's EditorFactory: makes documents and editors (here: in-memory ones with no UI).
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;

public class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactory();

  public static EditorFactory getInstance() {
    return INSTANCE;
  }

  public Document createDocument(CharSequence text) {
    StringBuilder content = new StringBuilder(text);
    return new Document() {
      @Override
      public void insertString(int offset, CharSequence s) {
        content.insert(offset, s);
      }

      @Override
      public String getText() {
        return content.toString();
      }

      @Override
      public void replaceString(int startOffset, int endOffset, CharSequence s) {
        content.replace(startOffset, endOffset, s.toString());
      }
    };
  }

  public Editor createViewer(Document document, Project project, EditorKind kind) {
    return new Editor() {
      @Override
      public Document getDocument() {
        return document;
      }

      @Override
      public CaretModel getCaretModel() {
        return null;
      }

      @Override
      public Project getProject() {
        return project;
      }
    };
  }

  public void releaseEditor(Editor editor) {
  }
}
