// Stand-in for the IDE platform's EditorHighlighterFactory: makes the editor highlighter of a file (here one that colours nothing).
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class EditorHighlighterFactory {
  private static final EditorHighlighterFactory INSTANCE = new EditorHighlighterFactory();

  public static EditorHighlighterFactory getInstance() {
    return INSTANCE;
  }

  public EditorHighlighter createEditorHighlighter(Project project, VirtualFile file) {
    // Ignores its arguments and gives a highlighter that colours nothing, unlike the platform,
    // which colours by the file's type.
    return new EditorHighlighter() {
    };
  }

  public EditorHighlighter createEditorHighlighter(Project project, com.intellij.openapi.fileTypes.FileType fileType) {
    return new EditorHighlighter() {
    };
  }

  public EditorHighlighter createEditorHighlighter(com.intellij.openapi.fileTypes.SyntaxHighlighter highlighter,
                                                   com.intellij.openapi.editor.colors.EditorColorsScheme scheme) {
    return new EditorHighlighter() {
    };
  }

  public EditorHighlighter createEditorHighlighter(VirtualFile file, com.intellij.openapi.editor.colors.EditorColorsScheme scheme,
                                                   Project project) {
    return createEditorHighlighter(project, file);
  }
}
