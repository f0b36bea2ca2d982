// Stand-in for the IDE platform's TextEditorProvider: the default text editor of a file (here: an in-memory viewer of an empty document).
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class TextEditorProvider {
  private static final TextEditorProvider INSTANCE = new TextEditorProvider();

  public static TextEditorProvider getInstance() {
    return INSTANCE;
  }

  public FileEditor createEditor(Project project, VirtualFile file) {
    EditorFactory factory = EditorFactory.getInstance();
    Editor editor = factory.createViewer(factory.createDocument(""), project, EditorKind.MAIN_EDITOR);
    return new TextEditor() {
      @Override
      public Editor getEditor() {
        return editor;
      }

      @Override
      public VirtualFile getFile() {
        return file;
      }
    };
  }

  /**
   * Each call here makes a new wrapper, while the platform keeps one TextEditor per editor and
   * returns that same one.
   */
  public TextEditor getTextEditor(Editor editor) {
    return () -> editor;
  }
}
