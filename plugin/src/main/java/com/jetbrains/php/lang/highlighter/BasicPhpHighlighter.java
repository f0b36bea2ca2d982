/*
 * An editor highlighter for PHP-based files that layers further highlighters over a
 * BasicPhpFileSyntaxHighlighter base. Subclasses choose the file type, and getHighlighter turns
 * that choice into the syntax highlighter registered for it.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.util.LayeredLexerEditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public abstract class BasicPhpHighlighter extends LayeredLexerEditorHighlighter {

  public BasicPhpHighlighter(BasicPhpFileSyntaxHighlighter highlighter, @NotNull EditorColorsScheme colors) {
    super(highlighter, colors);
  }

  /**
   * This hook decides which file type's registered highlighter getHighlighter returns.
   */
  protected abstract FileType getFileType(Project project, VirtualFile virtualFile);

  @NotNull
  protected SyntaxHighlighter getHighlighter(Project project, VirtualFile virtualFile) {
    FileType fileType = this.getFileType(project, virtualFile);
    SyntaxHighlighter syntaxHighlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(fileType, project, virtualFile);
    // The non-null check is an assert, so it is enforced only when the JVM runs with assertions
    // enabled.
    assert syntaxHighlighter != null;

    return syntaxHighlighter;
  }
}
